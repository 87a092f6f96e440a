package branobex.connector;

import branobex.tools.GeneralException;

/**
 * What the host offers a connector; the host hands it in.
 */
public interface ConnectorServices {

    /**
     * Returns the clear text of a value the host stored encrypted.
     */
    String decrypt(String value) throws GeneralException;
}

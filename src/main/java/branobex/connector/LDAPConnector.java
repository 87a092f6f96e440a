package branobex.connector;

import branobex.object.Application;

/**
 * The connector of LDAP directories.
 */
public class LDAPConnector extends AbstractConnector {

    public LDAPConnector(Application application) {
        super(application);
    }
}

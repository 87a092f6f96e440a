package branobex.connector.activedirectory;

/**
 * Helpers for Active Directory names.
 */
public class ADUtil {

    private ADUtil() {
    }

    /**
     * Removes the spaces around the separators of a DN and at its ends, so
     * "DC = example , DC=com" becomes "DC=example,DC=com"; spaces inside a value stay.
     */
    public static String removeSpacesFromDN(String dn) {
        return (dn == null) ? null : dn.replaceAll("\\s*([,=])\\s*", "$1").trim();
    }
}

package branobex.connector;

import branobex.object.Application;

/**
 * The LDAP connector of Active Directory domains.
 */
public class ADLDAPConnector extends LDAPConnector {

    public ADLDAPConnector(Application application) {
        super(application);
    }
}

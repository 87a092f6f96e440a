/*
 * Checks how DomainConfig reads an Active Directory domain's settings from a map, trimming and
 * normalizing DN, names, user and port, and how it decrypts the password through the connector's
 * services. The connector helper installs a decrypter that accepts only values starting with enc:
 * and strips that prefix, throwing GeneralException for anything else. Missing map entries fall
 * back to defaults such as port 389 and simple authentication.
 */
package branobex.connector.activedirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.tools.GeneralException;

/**
 * Domain settings through an Active Directory connector whose services the host handed in.
 */
public class DomainConfigTest {

    private static ADLDAPConnector connector() {
        ADLDAPConnector connector = new ADLDAPConnector(new Application());
        // Lambda used as the connector services; substring(4) drops the four characters of enc:,
        // so enc:s3cret gives s3cret.
        connector.setConnectorServices(value -> {
            if (!value.startsWith("enc:")) {
                throw new GeneralException("not an encrypted value");
            }
            return value.substring(4);
        });
        return connector;
    }

    @Test
    public void aDomainIsReadFromItsMap() throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        // Spaced, mixed-case values check that the DN and forest name come back trimmed and
        // lower-cased, and the user trimmed.
        data.put("domainDN", "DC = Example , DC=Com");
        data.put("forestName", " Example.COM ");
        data.put("user", " admin@example.com ");
        data.put("password", "enc:s3cret");
        data.put("useSSL", "true");
        data.put("servers", Arrays.asList(" dc1.example.com ", "dc2.example.com"));
        data.put("port", " 636 ");
        data.put("authenticationType", "strong");
        data.put("authorizationType", "kerberos");
        data.put("domainIterateSearchFilter", "(objectClass=user)");
        DomainConfig config = new DomainConfig(data, connector());
        assertEquals("dc=example,dc=com", config.getDomainDN());
        assertEquals("example.com", config.getForestName());
        assertEquals("admin@example.com", config.getUser());
        // getPassword keeps the stored encrypted form; only getDecryptedPassword goes through the
        // services.
        assertEquals("enc:s3cret", config.getPassword());
        assertEquals("s3cret", config.getDecryptedPassword());
        assertTrue(config.getUseSSL());
        assertEquals(Arrays.asList("dc1.example.com", "dc2.example.com"), config.getServerList());
        // Port stays a string, trimmed of spaces.
        assertEquals("636", config.getPort());
        assertEquals("strong", config.getAuthenticationType());
        assertEquals("kerberos", config.getAuthType());
        assertEquals("(objectClass=user)", config.getDomainIterateSearchFilter());
    }

    @Test
    public void defaultsHoldWhereTheMapIsSilent() throws Exception {
        DomainConfig config = new DomainConfig(new HashMap<String, Object>(), connector());
        assertEquals("389", config.getPort());
        assertEquals("simple", config.getAuthType());
        assertEquals("simple", config.getAuthenticationType());
        assertNull(config.getServerList());
        // toString shows null for every unset part.
        assertEquals("null/null - null auth=simple", config.toString());
    }

    @Test
    public void onlyTheSpacesAroundSeparatorsGo() {
        // Spaces inside a value, as in Sales Team, stay; case is kept here, unlike getDomainDN.
        assertEquals("OU=Sales Team,DC=example,DC=com", ADUtil.removeSpacesFromDN(" OU = Sales Team ,DC= example, DC =com "));
    }

    @Test
    public void aFailedDecryptIsAConnectorException() {
        try {
            // A value without enc: makes the decrypter throw, and setPassword must wrap that in a
            // ConnectorException that keeps the cause.
            new DomainConfig(connector()).setPassword("plain");
            fail("the decrypt failure was lost");
        } catch (ConnectorException expected) {
            assertTrue(expected.getCause() instanceof GeneralException);
        }
    }
}

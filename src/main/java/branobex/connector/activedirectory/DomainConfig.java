package branobex.connector.activedirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Util;

/**
 * DomainConfig is a normalized way to describe a single domain.
 * <br/>
 * It contains attributes pertaining to just one domain
 *
 */
public class DomainConfig
{

    String _domainDN;

    String _netBIOS;

    List<String> _serverList;

    String _user;

    String _password;

    String _decryptedPassword;

    boolean _useSSL;

    String _port;
    
    String _authType;

    String _domainIterateSearchFilter;
    
    String _useGroupMembershipPreloading;

    String _forestName;

    boolean _useServerless;

    String _authenticationType;

    LDAPConnector _connectorInstance;

    /**
     * Get the decrypted password
     * @exclude
     * @return The decrypted password
     */
    @SensitiveTraceReturn
    public String getDecryptedPassword() {
        return _decryptedPassword;
    }

    /**
     * Set the decrypted password
     * @exclude
     * @param password The password to set
     */
    public void setDecryptedPassword(String password) {
        this._decryptedPassword = password;
    }

    /**
     * Construct a domain config from a map
     * @param data The map
     * @param connectorInstance The connector instance
     * @throws ConnectorException
     *
     */
    @SuppressWarnings("unchecked")
    DomainConfig(Map data, ADLDAPConnector connectorInstance) throws ConnectorException
    {
        // Must run first: it sets the connector instance that setPassword needs for decryption,
        // and it fills in the defaults that absent or null keys leave untouched (port 389, both
        // auth types "simple").
        this(connectorInstance);

        // The DN is normalized (spaces removed, lowercased) so that values differing only in case
        // or spacing compare equal.
        if ( null != data.get("domainDN") )
            this.setDomainDN(ADUtil.removeSpacesFromDN(
                    Util.otoa(data.get("domainDN"))).
                    toLowerCase());

        if ( null != data.get("domainNetBiosName") )
            this.setNetBIOS(Util.otoa(data.get("domainNetBiosName")));

        // The forest name is lowercased and trimmed like the DN. The user is only trimmed below,
        // and the password is kept exactly as given.
        if ( null != data.get("forestName") )
            this.setForestName(
                Util.otoa(data.get("forestName")).toLowerCase().trim());

        if ( null != data.get("user") )
            this.setUser(Util.otoa(data.get("user")).trim());

        if ( null != data.get("password") )
            this.setPassword(Util.otoa(data.get("password")));

        if ( null != data.get("useSSL") )
            this.setUseSSL(Util.otob(data.get("useSSL")));

        // "authenticationType" feeds the authenticationType field, while "authorizationType"
        // further down feeds the separate authType field. The two keys are not interchangeable.
        if ( null != data.get("authenticationType") )
            this.setAuthenticationType(Util.otoa(data.get("authenticationType")));
        
        // Each server entry is trimmed into a new list. When the key is missing, the server list
        // stays null rather than empty.
        if ( null != data.get("servers") )
        {
            List tempServerlist = new ArrayList();
            for (String server : Util.safeIterable(
                Util.otol(data.get("servers"))) )
                tempServerlist.add(server.trim());

            this.setServerList(tempServerlist);
        }

        // The port stays "389" even when useSSL is true, unless a port is given explicitly.
        if ( null != data.get("port") )
            this.setPort(
                    Util.otoa(data.get("port")).trim());

        if ( null != data.get("authorizationType") )
            this.setAuthType(
                    Util.otoa(data.get("authorizationType")));
        
        if ( null != data.get("domainIterateSearchFilter") )
            this.setDomainIterateSearchFilter(
                Util.otoa((data.get("domainIterateSearchFilter"))));
        
        // Kept as the raw string, not parsed to a boolean. Serverless is never read from the map
        // and can only be set through its setter.
        if ( null != data.get("useGroupMembershipPreloading") )
            this._useGroupMembershipPreloading = 
                Util.otoa((data.get("useGroupMembershipPreloading")));

    }

    /**
     * Construct a domain config with default values
     * @param connectorInstance The connector instance
     */
    public DomainConfig(ADLDAPConnector connectorInstance)
    {
        _domainDN = null;

        _netBIOS = null;

        _serverList = null;

        _user = null;

        _password = null;

        _decryptedPassword = null;

        _useSSL = false;

        _port = "389";
        
        _authType = "simple";

        _domainIterateSearchFilter = null;
        
        _useGroupMembershipPreloading = null;

        _forestName = null;

        _useServerless = false;

        _authenticationType = null;

        _connectorInstance = connectorInstance;
        
        // Sets the authenticationType default; the map-based constructor may override it later.
        this.setAuthenticationType("simple");
    }

    /**
     * Getter for forestName
     * @return The forest name
     */
    public String getForestName()
    {
        return _forestName;
    }

    /**
     * Setter for the forest name
     * @param forestName the forest name
     */
    public void setForestName(String forestName)
    {
        _forestName  = forestName;
    }

    /**
    * @return the domainDN
    */
    public String getDomainDN() {
        return _domainDN;
    }

    /**
     * @param domainDN the domainDN to set
     */
    public void setDomainDN(String domainDN) {
        _domainDN = domainDN;
    }

    /**
    * @return the netBIOS
    */
    public String getNetBIOS() {
        return _netBIOS;
    }

    /**
     * @param netBIOS the netBIOS to set
     */
    public void setNetBIOS(String netBIOS) {
        _netBIOS = netBIOS;
    }

    /**
    * @return the serverList
    */
    public List<String> getServerList()
    {
        // Returns the stored list itself, which is null when no servers were configured.
        return _serverList;
    }

    /**
    * @param serverList the serverList to set
     */
    public void setServerList(List<String> serverList)
    {
        _serverList = serverList;
    }

    /**
    * @return the user
    */
    public String getUser() {
        return _user;
    }

    /**
    * @param user the user to set
    */
    public void setUser(String user) {
        _user = user;
    }

    /**
     * @return the password
     */
    @SensitiveTraceReturn
    public String getPassword() {
        return _password;
    }

    /**
     * @param password the password to set
     * @throws ConnectorException
     */
    public void setPassword(String password) throws ConnectorException {
        // The password field holds the encrypted value, and the plain text goes to the decrypted
        // field. A null password leaves any earlier decrypted value in place.
        _password = password;
        if (_password != null) {
            try {
                // Requires a non-null connector instance, which only the constructors set.
                _decryptedPassword =
                    this._connectorInstance.getConnectorServices().decrypt(_password);
            } catch (Exception e) {
                // Any failure from the decrypt call is wrapped, so callers only need to handle
                // ConnectorException.
                throw new ConnectorException(e);
            }
        }
    }

    /**
     * @return the authenticationType
     */
    public String getAuthenticationType() {
        return _authenticationType;
    }
    /**
     * @param authType the authenticationType to set
     */
    public void setAuthenticationType(String authType) {
        _authenticationType = authType;
    }

    
    /**
     * @return the useSSL
     */
    public boolean getUseSSL() {
        return _useSSL;
    }

    /**
     * @param useSSL the useSSL to set
     */
    public void setUseSSL(boolean useSSL) {
        _useSSL = useSSL;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return _port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(String port) {
        _port = port;
    }

    /**
     * @return the authType
     */
    public String getAuthType()
    {
        return _authType;
    }

    /**
    * @param authType the authType to set
    */
    public void setAuthType(String authType)
    {
        _authType = authType;
    }

    /**
     * Getter for the domainIterateSearchFilter
     * @return The search filter
     */
    public String getDomainIterateSearchFilter()
    {
        return _domainIterateSearchFilter;
    }

    /**
     * Setter for domainIterateSearchFilter
     * @param domainIterateSearchFilter The filter
     */
    public void setDomainIterateSearchFilter(String domainIterateSearchFilter)
    {
        this._domainIterateSearchFilter = domainIterateSearchFilter;
    }

    public String getUseGroupMembershipPreloading()
    {
        return _useGroupMembershipPreloading;
    }

    public void setUseGroupMembershipPreloading(String useGroupMembershipPreloading)
    {
        this._useGroupMembershipPreloading = useGroupMembershipPreloading;
    }

    /**
     * Getter for serverless attribute
     * @return true if serverless authentication
     */
    public boolean getUseServerless()
    {
        return _useServerless;
    }

    /**
     * Setter for serverless attribute
     * @param useServerless serverless flag
     */
    public void setUseServerless(boolean useServerless)
    {
        _useServerless = useServerless;
    }
    
    /**
     * @return A string representation of this object
     * @exclude
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Passwords are left out of this text. Unset fields print as "null", e.g. "null/dc=x -
        // null auth=simple".
        return this.getForestName() + "/" + this.getDomainDN() +
            " - " + this.getUser() + " auth=" + this.getAuthenticationType();
    }
}

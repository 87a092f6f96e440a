package branobex.connector;

import branobex.object.Application;

/**
 * The base of the connectors that reach their native system through an IQService, found at
 * the IQServiceHost and IQServicePort settings.
 */
public abstract class AbstractIQserviceConnector extends AbstractConnector {

    public AbstractIQserviceConnector(Application application) {
        super(application);
    }

    /**
     * A client of the IQService named by the application's settings.
     */
    protected RPCService getService() throws ConnectorException {
        String host = getRequiredStringAttribute("IQServiceHost");
        int port = getIntAttribute("IQServicePort");
        if (port <= 0) {
            throw new ConnectorException("The setting [IQServicePort] is required.");
        }
        return new RPCService(host, port);
    }

    /**
     * The account the IQService itself is called with.
     */
    public IQServiceInfo getIQServiceInfoInstance() {
        return new IQServiceInfo(getStringAttribute("IQServiceUser"), getStringAttribute("IQServicePassword"));
    }

    /**
     * The IQService's own user and password.
     */
    public static class IQServiceInfo {

        private String _user;

        private String _password;

        public IQServiceInfo(String user, String password) {
            _user = user;
            _password = password;
        }

        public String getIQServiceUser() {
            return _user;
        }

        public String getIQServicePassword() {
            return _password;
        }
    }
}

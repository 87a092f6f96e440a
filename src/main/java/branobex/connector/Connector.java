/*
 * Declares what a host calls on a connector: its type, default schemas, attributes and features, a
 * configuration test, reading one object or iterating an object type, provisioning a plan, and
 * authenticating a user. AbstractConnector implements each operation by throwing a
 * ConnectorException, so a concrete connector overrides only what it offers.
 */
package branobex.connector;

import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * The operations a host calls on a connector.
 */
public interface Connector {

    /**
     * These are the object type names that AbstractConnector.isAccount and isGroup compare with a
     * schema's object type.
     */
    String TYPE_ACCOUNT = "account";

    String TYPE_GROUP = "group";

    String getConnectorType();

    List<Schema> getDefaultSchemas();

    List<AttributeDefinition> getDefaultAttributes();

    List<Application.Feature> getSupportedFeatures();

    void testConfiguration() throws ConnectionFailedException, ConnectorException;

    ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException;

    CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException;

    ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException;

    ResourceObject authenticate(String userName, String password)
            throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException;

    /**
     * The host hands its services in here; AbstractConnector needs them before it can decrypt a
     * present setting.
     */
    void setConnectorServices(ConnectorServices services);
}

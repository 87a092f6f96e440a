/*
 * Holds an Application and the host's ConnectorServices, and reads settings from the application's
 * attribute map as strings, required strings, decrypted secrets, booleans and ints. It also looks
 * up schemas by object type and falls back from schema config to application settings.
 * defaultTransformObject turns a native map into a ResourceObject by coercing values through
 * CollectorServices. Every Connector operation here throws a ConnectorException that names
 * getConnectorType(), so a subclass overrides only what it supports. setConnectorServices must be
 * called before a present encrypted setting is read, or getEncryptedAttribute throws.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * The base of the connectors: reads the application's settings and schemas. An operation a
 * connector does not offer ends in a ConnectorException that says so.
 */
public abstract class AbstractConnector implements Connector {

    /**
     * The attribute under which the permissions held directly on an object travel.
     */
    public static final String ATTR_DIRECT_PERMISSIONS = "directPermissions";

    /**
     * Set once by the constructor; every setting and schema accessor reads through it.
     */
    private Application _application;

    /**
     * Null until setConnectorServices is called; only getEncryptedAttribute depends on it.
     */
    private ConnectorServices _connectorServices;

    public AbstractConnector(Application application) {
        _application = application;
    }

    public Application getApplication() {
        return _application;
    }

    public Attributes<String, Object> getAttributes() {
        return _application.getAttributes();
    }

    public ConnectorServices getConnectorServices() {
        return _connectorServices;
    }

    public void setConnectorServices(ConnectorServices services) {
        _connectorServices = services;
    }

    public String getStringAttribute(String name) {
        return Util.otoa(getAttributes().get(name));
    }

    public String getRequiredStringAttribute(String name) throws ConnectorException {
        String value = getStringAttribute(name);
        // An empty value counts as missing, the same as an absent one.
        if (value == null || value.length() == 0) {
            throw new ConnectorException("The setting [" + name + "] is required.");
        }
        return value;
    }

    /**
     * The clear text of an encrypted setting, decrypted through the host's services; null when
     * the setting is absent.
     */
    public String getEncryptedAttribute(String name) throws ConnectorException {
        // An absent setting returns null before the services are checked, so a connector with no
        // services can still read optional secrets that are not set.
        String value = getStringAttribute(name);
        if (value == null) {
            return null;
        }
        if (_connectorServices == null) {
            throw new ConnectorException("No connector services to decrypt [" + name + "].");
        }
        try {
            return _connectorServices.decrypt(value);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
    }

    public String getRequiredEncryptedAttribute(String name) throws ConnectorException {
        String value = getEncryptedAttribute(name);
        // A setting that is present but decrypts to an empty string is rejected here too.
        if (value == null || value.length() == 0) {
            throw new ConnectorException("The setting [" + name + "] is required.");
        }
        return value;
    }

    public boolean getBooleanAttribute(String name) {
        return Util.getBoolean(getAttributes(), name);
    }

    /**
     * The setting as a number; 0 when it is absent or not a number.
     */
    public int getIntAttribute(String name) {
        Object value = getAttributes().get(name);
        // intValue truncates and narrows, so 3.9 gives 3 and a Long beyond the int range wraps.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed first, so " 8080 " gives 8080, while "abc" falls to the catch and
            // gives 0.
            return (value == null) ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Schema getSchema(String objectType) throws SchemaNotDefinedException {
        Schema schema = _application.getSchema(objectType);
        if (schema == null) {
            throw new SchemaNotDefinedException("No schema is defined for object type [" + objectType + "].");
        }
        return schema;
    }

    /**
     * The schema's own value of the setting, else the application's.
     *
     * @throws ConnectorException when neither holds one
     */
    public Object getRequiredSchemaConfig(Schema schema, String name) throws ConnectorException {
        // The schema's own config is checked first, so it overrides the application: a schema
        // value of 100 wins over an application value of 50.
        Object value = schema.getConfig().get(name);
        if (value == null) {
            value = getAttributes().get(name);
        }
        if (value == null) {
            throw new ConnectorException("The setting [" + name + "] is required for schema ["
                    + schema.getObjectType() + "].");
        }
        return value;
    }

    public boolean isAccount(Schema schema) {
        // Compares the schema's object type with Connector.TYPE_ACCOUNT, "account"; isGroup below
        // does the same with "group".
        return TYPE_ACCOUNT.equals(schema.getObjectType());
    }

    public boolean isGroup(Schema schema) {
        return TYPE_GROUP.equals(schema.getObjectType());
    }

    /**
     * Builds an object from a native map: identity and display name from the schema's
     * attributes, then each value the map holds, coerced to its definition. With schemaOnly,
     * values the schema does not define are left out, but direct permissions are kept.
     */
    public ResourceObject defaultTransformObject(Schema schema, Map<String, Object> map, boolean schemaOnly) {
        String identity = Util.otoa(map.get(schema.getIdentityAttribute()));
        String displayName = Util.otoa(map.get(schema.getDisplayAttribute()));
        ResourceObject obj = new ResourceObject(identity, displayName, schema.getObjectType());
        // The position found in this list is used as an index into schema.getAttributes(), so the
        // lookup relies on both lists being in the same order.
        List<String> names = schema.getAttributeInternalOrNames();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            int index = names.indexOf(name);
            if (index >= 0) {
                AttributeDefinition def = schema.getAttributes().get(index);
                // String and secret attributes become their string form; a multi-valued definition
                // then wraps a single value, so "a" becomes ["a"] and an existing collection is
                // copied into a new list.
                value = CollectorServices.coerceValue(def, value);
                if (def.isMultiValued()) {
                    value = CollectorServices.buildList(value);
                }
            } else if (schemaOnly && !ATTR_DIRECT_PERMISSIONS.equals(name)) {
                continue;
            }
            // Null values are never put, so the object holds no entry for an attribute the map
            // left empty.
            if (value != null) {
                obj.put(name, value);
            }
        }
        return obj;
    }

    /**
     * Marks the result for a retry when the failure's text holds one of the retryable errors.
     *
     * @return true when the result was marked
     */
    public boolean shouldRetry(Exception e, List<String> retryableErrors, ProvisioningResult result) {
        // A null exception or message returns false and leaves the result untouched. Matching is
        // by substring: the message "Server busy, try later" with the retryable error "busy" sets
        // STATUS_RETRY and stops at that first match.
        String message = (e == null) ? null : e.getMessage();
        if (message != null && retryableErrors != null) {
            for (String error : retryableErrors) {
                if (message.contains(error)) {
                    result.setStatus(ProvisioningResult.STATUS_RETRY);
                    return true;
                }
            }
        }
        return false;
    }

    public String getConnectorType() {
        // This is the simple class name, for example "ADLDAPConnector", and it prefixes each
        // unsupported-operation message below.
        return getClass().getSimpleName();
    }

    public List<Schema> getDefaultSchemas() {
        // A new empty list is returned on each call, so a caller that changes it shares nothing
        // with later calls.
        return new ArrayList<Schema>();
    }

    public List<AttributeDefinition> getDefaultAttributes() {
        return new ArrayList<AttributeDefinition>();
    }

    public List<Application.Feature> getSupportedFeatures() {
        return new ArrayList<Application.Feature>();
    }

    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        // A subclass that does not override this method reports, for example, "LDAPConnector does
        // not support testing the configuration."
        throw new ConnectorException(getConnectorType() + " does not support testing the configuration.");
    }

    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        throw new ConnectorException(getConnectorType() + " does not support reading objects.");
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
                                                            Map<String, Object> options) throws ConnectorException {
        throw new ConnectorException(getConnectorType() + " does not support iterating objects.");
    }

    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
        throw new ConnectorException(getConnectorType() + " does not support provisioning.");
    }

    public ResourceObject authenticate(String userName, String password)
            throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException {
        throw new ConnectorException(getConnectorType() + " does not support authentication.");
    }
}

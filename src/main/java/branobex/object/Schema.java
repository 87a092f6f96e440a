/*
 * Describes one object type of an application: its type and native type names, its identity and
 * display attributes, an ordered list of attribute definitions, and a map of the schema's own
 * settings. Definitions are appended in call order. The getters hand out the live list and map, so
 * a caller that changes them changes the schema.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes of one object type of an application, with the schema's own settings.
 */
public class Schema {

    private String _objectType;

    private String _nativeObjectType;

    private String _identityAttribute;

    private String _displayAttribute;

    /**
     * Kept in insertion order and not checked for duplicates, so adding the same name twice lists
     * it twice.
     */
    private List<AttributeDefinition> _attributes = new ArrayList<AttributeDefinition>();

    /**
     * Settings of this schema; a connector reads them before the application's.
     */
    private Map<String, Object> _config = new HashMap<String, Object>();

    public Schema(String objectType, String nativeObjectType) {
        _objectType = objectType;
        _nativeObjectType = nativeObjectType;
    }

    public String getObjectType() {
        return _objectType;
    }

    public String getIdentityAttribute() {
        return _identityAttribute;
    }

    public void setIdentityAttribute(String identityAttribute) {
        _identityAttribute = identityAttribute;
    }

    public String getDisplayAttribute() {
        return _displayAttribute;
    }

    public void setDisplayAttribute(String displayAttribute) {
        _displayAttribute = displayAttribute;
    }

    public void addAttributeDefinition(AttributeDefinition definition) {
        _attributes.add(definition);
    }

    /**
     * Wraps the three values in a new AttributeDefinition and appends it like any other.
     */
    public void addAttributeDefinition(String name, String type, String description) {
        addAttributeDefinition(new AttributeDefinition(name, type, description));
    }

    public List<AttributeDefinition> getAttributes() {
        return _attributes;
    }

    /**
     * Builds a fresh list on each call, one entry per definition in insertion order, holding
     * whatever getInternalOrName returns for that definition.
     */
    public List<String> getAttributeInternalOrNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition def : _attributes) {
            names.add(def.getInternalOrName());
        }
        return names;
    }

    /**
     * The names the native side knows the attributes by.
     */
    public List<String> getAttributeInternalNames() {
        // Delegates to getAttributeInternalOrNames, so it yields the same names in the same order.
        return getAttributeInternalOrNames();
    }

    public Map<String, Object> getConfig() {
        return _config;
    }
}

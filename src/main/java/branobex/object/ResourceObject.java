/*
 * Holds a native object's identity, display name, type and an insertion-ordered attribute map, and
 * writes them out in toXml. AbstractConnector.defaultTransformObject fills the map through put.
 * toXml then walks it in that order, writing collections as nested List elements and any other
 * value as a value attribute.
 */
package branobex.object;

import java.util.Collection;
import java.util.Map;

import branobex.tools.GeneralException;

/**
 * An object read from a native system: its identity, display name, type and attributes.
 */
public class ResourceObject {

    private String _identity;

    private String _displayName;

    private String _objectType;

    private Attributes<String, Object> _attributes = new Attributes<String, Object>();

    public ResourceObject(String identity, String displayName, String objectType) {
        _identity = identity;
        _displayName = displayName;
        _objectType = objectType;
    }

    public String getIdentity() {
        return _identity;
    }

    public Attributes<String, Object> getAttributes() {
        return _attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        // A null map is replaced with an empty one, so put and toXml never meet a null map.
        _attributes = (attributes == null) ? new Attributes<String, Object>() : attributes;
    }

    public void put(String name, Object value) {
        _attributes.put(name, value);
    }

    /**
     * The object as XML: identity, display name and type, then each attribute as an entry whose
     * lists hold a String, or a Permission, per value.
     */
    public String toXml() throws GeneralException {
        StringBuilder sb = new StringBuilder();
        sb.append("<ResourceObject");
        attribute(sb, "identity", _identity);
        attribute(sb, "displayName", _displayName);
        attribute(sb, "objectType", _objectType);
        sb.append(">\n  <Attributes>\n    <Map>\n");
        for (Map.Entry<String, Object> entry : _attributes.entrySet()) {
            Object value = entry.getValue();
            sb.append("      <entry");
            attribute(sb, "key", entry.getKey());
            // Any collection, including the lists built by CollectorServices.buildList, becomes a
            // List element. A Permission item gives rights and target attributes; any other item
            // is written through String.valueOf, so a null item appears as "null".
            if (value instanceof Collection) {
                sb.append(">\n        <value>\n          <List>\n");
                for (Object item : (Collection<?>) value) {
                    sb.append("            ");
                    if (item instanceof Permission) {
                        Permission permission = (Permission) item;
                        sb.append("<Permission");
                        attribute(sb, "rights", permission.getRights());
                        attribute(sb, "target", permission.getTarget());
                        sb.append("/>\n");
                    } else {
                        sb.append("<String>").append(escape(String.valueOf(item))).append("</String>\n");
                    }
                }
                sb.append("          </List>\n        </value>\n      </entry>\n");
            } else {
                // A null value leaves out the value attribute, so only the key is written.
                attribute(sb, "value", value == null ? null : value.toString());
                sb.append("/>\n");
            }
        }
        sb.append("    </Map>\n  </Attributes>\n</ResourceObject>");
        return sb.toString();
    }

    private static void attribute(StringBuilder sb, String name, String value) {
        // A null value leaves the whole XML attribute out, so an object with no display name gets
        // no displayName attribute.
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}

package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.GeneralException;

/**
 * The changes to make on an application: one request per account or group, each with the
 * attribute values it sets, adds or removes.
 */
public class ProvisioningPlan {

    /**
     * What a request does to its object.
     */
    public enum ObjectOperation {
        Create, Modify, Delete
    }

    /**
     * What an attribute request does to the attribute's values.
     */
    public enum Operation {
        Set, Add, Remove
    }

    private List<AbstractRequest> _requests = new ArrayList<AbstractRequest>();

    public void add(AbstractRequest request) {
        _requests.add(request);
    }

    public List<AbstractRequest> getAllRequests() {
        return _requests;
    }

    public String toXml() throws GeneralException {
        StringBuilder sb = new StringBuilder("<ProvisioningPlan>\n");
        for (AbstractRequest request : _requests) {
            sb.append("  <").append(request.getClass().getSimpleName()).append(" op=\"").append(request.getOp())
                    .append("\" nativeIdentity=\"").append(request.getNativeIdentity()).append("\">\n");
            for (AttributeRequest attr : request.getAttributeRequests()) {
                sb.append("    <AttributeRequest name=\"").append(attr._name).append("\" op=\"").append(attr._op)
                        .append("\" value=\"").append(attr._value).append("\"/>\n");
            }
            sb.append("  </").append(request.getClass().getSimpleName()).append(">\n");
        }
        return sb.append("</ProvisioningPlan>").toString();
    }

    /**
     * A change to one object of the application.
     */
    public abstract static class AbstractRequest {

        /**
         * The schema's object type, sent with the request so the native side knows it.
         */
        private String _type;

        private ObjectOperation _op;

        private String _nativeIdentity;

        private List<AttributeRequest> _attributeRequests = new ArrayList<AttributeRequest>();

        private transient ProvisioningResult _result;

        protected AbstractRequest(String type, ObjectOperation op, String nativeIdentity) {
            _type = type;
            _op = op;
            _nativeIdentity = nativeIdentity;
        }

        public ObjectOperation getOp() {
            return _op;
        }

        public String getNativeIdentity() {
            return _nativeIdentity;
        }

        public boolean isAccountRequest() {
            return "account".equals(_type);
        }

        public List<AttributeRequest> getAttributeRequests() {
            return _attributeRequests;
        }

        public void add(AttributeRequest request) {
            _attributeRequests.add(request);
        }

        public ProvisioningResult getResult() {
            return _result;
        }

        public void setResult(ProvisioningResult result) {
            _result = result;
        }
    }

    /**
     * A change to an account.
     */
    public static class AccountRequest extends AbstractRequest {
        public AccountRequest(ObjectOperation op, String nativeIdentity) {
            super("account", op, nativeIdentity);
        }
    }

    /**
     * A change to a group.
     */
    public static class ObjectRequest extends AbstractRequest {
        public ObjectRequest(ObjectOperation op, String nativeIdentity) {
            super("group", op, nativeIdentity);
        }
    }

    /**
     * A value to set, add or remove on one attribute.
     */
    public static class AttributeRequest {

        private String _name;

        private Operation _op;

        private Object _value;

        public AttributeRequest(String name, Operation op, Object value) {
            _name = name;
            _op = op;
            _value = value;
        }
    }
}

/*
 * Connects the identity platform to a remote RPC service named by RPC_SERVICE: it packs the
 * application's configuration into requests sent through an RPCService and turns the replies into
 * ResourceObjects or provisioning results. getObject and ProjectServerIterator both build an
 * "Application" map from getAttributes. That map carries the encoded password, an objectType
 * chosen from the schema, the schema's attribute names and a retPermission flag taken from the
 * DIRECT_PERMISSIONS feature. Replies become objects through buildObject, which splits permission
 * strings into target and rights. Iteration is paged by a request id echoed back until the reply
 * reports completion, and close asks the remote side to terminate that request. provision sends
 * each request of a plan on its own and records a result on it.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Deprecated connector built on AbstractIQserviceConnector, whose inherited getService,
 * getAttributes, getSchema and defaultTransformObject do the transport, configuration and mapping
 * work used throughout.
 */
@Deprecated
public class ProjectServer extends AbstractIQserviceConnector {

    /**
     * Set once in the static block; every debug call is guarded by isDebugEnabled so the message
     * strings are only built when debug logging is on.
     */
    private static Log _log;

    public static final String CONFIG_URL = "url";

    public static final String CONFIG_IQSERVICEPORT = "IQServicePort";

    public static final String CONFIG_IQSERVICEHOST = "IQServiceHost";

    public static final String ATTR_ACCOUNT_NAME = "AccountName";

    public static final String ATTR_PREFERRED_NAME = "PreferredName";

    public static final String ATTR_GROUP_NAME = "Name";

    public static final String ATTR_ID = "ID";

    // Active Directory entitlements
    public static final String ATTR_AD_SAMACCOUNTNAME = "sAMAccountName";

    public static final String CONNECTOR_TYPE = "Microsoft Project Server";

    public static final String CONFIG_PAGESIZE = "pageSize";

    /**
     * A single comma-separated string; the concatenation yields names separated by ", ", with a
     * doubled space before DisplayTitle.
     */
    public static final String DEFAULT_PROFILE_ATTRIBUTES = "AboutMe, AccountName," +
                                                           " DisplayTitle, FirstName, " +
                                                           "LastName, PreferredName, " +
                                                           "Path, UserName, UserProfile_GUID" ;
    /**
     * The concatenation leaves two spaces before Sid, so a split on commas alone keeps leading
     * spaces.
     */
    public static final String DEFAULT_GROUP_ATTRIBUTES = "IsDomainGroup, IsSiteAdmin, " +
            " Sid, Notes, Description, OwnerID, OwnerIsUser";

    /**
     * On our side we require a name for the rpc service to handle our request.
     * The name for this instance is PSConnector, make sure to match it in your IIQService.
     */
    private static final String RPC_SERVICE = "PSConnector";

    /**
     * Doubles as the configuration key for the login in getDefaultAttributes and as the objectType
     * value sent for account schemas.
     */
    public static final String CONFIG_NATIVE_USER = "user";

    /**
     * Sent as the objectType for group schemas, and used as the schema name looked up for group
     * creation.
     */
    public static final String CONFIG_NATIVE_GROUP = "group";

    /**
     * buildObject reads the literal "Disabled", which has the same value.
     */
    public static final String ATTR_DISABLED = "Disabled";

    static {
        _log = LogFactory.getLog(ProjectServer.class);
    }

    public ProjectServer(Application app ) {
        super( app );
    }

    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Returns an empty list, so no schemas are predefined by this connector.
     */
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemas = new ArrayList<Schema>();

        return schemas;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition(CONFIG_NATIVE_USER, "string", "", true, "i:0#.w|Domain\\Administrator"));
        config.add(new AttributeDefinition("password", "secret", "", true, ""));
        config.add(new AttributeDefinition(CONFIG_URL, "string", "", true, ""));
        config.add(new AttributeDefinition(CONFIG_PAGESIZE, "string", "", false, "500"));
        return config;
    }

    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = new ArrayList<Application.Feature>();

        return features;
    }

    /**
     * Each service handed out has "password" and any name matching "*password*" registered as
     * encrypted attributes, so every caller below gets that handling without repeating it.
     */
    @Override
    protected RPCService getService() throws ConnectorException {
        RPCService service = super.getService();
        service.addEncryptedAttribute("password");
        service.addEncryptedAttribute("*password*");
        return service;
    }

    /**
     * Group is tested before account, so a schema that is both is sent as group; a schema that is
     * neither leaves objectType as whatever getAttributes already held, if anything.
     */
    private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs) {
        if (isGroup(schema)) {
            attrs.put("objectType", CONFIG_NATIVE_GROUP);
        } else if (isAccount(schema)) {
            attrs.put("objectType", CONFIG_NATIVE_USER);
        }
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        Schema schema = getSchema(objectType);
        ResourceObject object = null;

        try {
            if ( _log.isDebugEnabled() ) {
                _log.debug("Start getObject");
            }
            RPCService service = getService();
            // Works on a copy so that encoding the password and adding objectType do not alter the
            // application's own attribute map.
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            addObjectTypeMapping(schema, App);

            Map<String, Object> Data = new HashMap<String, Object>();
            App.put("schemaAttributes", schema.getAttributeInternalNames());

            // The password travels encoded by RPCService.encode; when absent, nothing is added.
            if ( App.get("password") != null ) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }

            Data.put("NativeIdentity", identity);
            if ( _log.isDebugEnabled() ) {
                _log.debug("NativeIdentity: " +identity);
            }

            // A substring test on the feature string: any feature text containing
            // DIRECT_PERMISSIONS turns retPermission on.
            if ( getApplication().getFeaturesString().contains("DIRECT_PERMISSIONS") ) {
                App.put("retPermission", true);
            } else {
                App.put("retPermission", false);
            }

            Data.put("Application", App);
            if ( _log.isDebugEnabled() ) {
                _log.debug("Before call to IQService");
            }
            RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);
            RpcResponse response = service.execute(request);
            if ( _log.isDebugEnabled() ) {
                _log.debug("After call to IQService");
            }
            // When the reply carries no result attributes, object stays null and null is returned;
            // when attributes exist but lack "object", the identity is reported as not found.
            Map attrs = response.getResultAttributes();
            if (attrs != null) {
                if ( _log.isDebugEnabled() ) {
                    _log.debug("Get object attribute count: " +attrs.size());
                }
                Map<String, Object> map = (Map<String, Object>) attrs.get("object");
                if (map == null) {
                    throw new ObjectNotFoundException(identity);
                }
                object = buildObject(schema, map);
            }
        } catch (GeneralException e) {
            // Matching is case-insensitive. A message containing "user cannot be found" or "group
            // cannot be found" becomes ObjectNotFoundException, and any other GeneralException is
            // wrapped in ConnectorException.
            if (e.getMessage().toUpperCase().contains("USER CANNOT BE FOUND") ||
                    e.getMessage().toUpperCase().contains("GROUP CANNOT BE FOUND")) {
                throw new ObjectNotFoundException(identity);
            }
            throw new ConnectorException(e);
        }
        if ( _log.isDebugEnabled() ) {
            _log.debug("End getObject");
        }
        return object;
    }

    /**
     * Splits each permission string at its first ']' into a target (up to and including the
     * bracket) and rights (the rest). For example, "[Lists]Read, Write" gives target "[Lists]" and
     * rights "Read, Write". A string without ']' gives indexOf -1, so the target is "" and the
     * rights are the whole string. The map passed in is changed in place.
     */
    private ResourceObject buildObject(Schema schema, Map<String, Object> map) {
        if ( _log.isDebugEnabled() ) {
            _log.debug("Start buildObject");
        }
        if ( _log.isDebugEnabled() ) {
            _log.debug("start getting permission");
        }
        List<String> lstPerm = (List<String>) map.get("Permissions");
        List<Permission> permList = new ArrayList<Permission>();
        if ( lstPerm != null && lstPerm.size() > 0 ) {
            if ( _log.isDebugEnabled() ) {
                _log.debug("permission count: " + lstPerm.size());
            }
            for (String perm : lstPerm) {
                Permission permission = new Permission();
                int len = perm.indexOf(']');
                String target = perm.substring(0, len + 1);
                String Rights = perm.substring(len + 1, perm.length());
                permission.setTarget(target);
                permission.setRights(Rights);
                permList.add(permission);
            }
        }

        // directPermissions is added only when at least one permission was parsed, so objects
        // without permissions carry no such key.
        if ( Util.size(permList)> 0 ) {
            map.put("directPermissions",permList);
        }

        // Transform the map object into a ResourceObject
        ResourceObject obj = defaultTransformObject(schema, map, true);
        // Check if the account is disabled

        if ( _log.isDebugEnabled() ) {
            _log.debug("Checking account status");
        }
        // Only a true Disabled value sets IIQDisabled; false or missing leaves the attribute
        // unset.
        if (Util.getBoolean(map, "Disabled")) {
            obj.put("IIQDisabled", Boolean.TRUE);
        }
        if ( _log.isDebugEnabled() ) {
            _log.debug("End buildObject");
        }
        return obj;
    }

    /**
     * No remote call happens here; the iterator only obtains its service, and the first block is
     * fetched on the first hasNext.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        Schema schema = getSchema(objectType);
        CloseableIterator<ResourceObject> iterator = new ProjectServerIterator(schema, filter, options);

        return iterator;
    }

    /**
     * Pages through remote results: hasNext pulls blocks on demand through getNextBlock and holds
     * one element in _nextObject, which next turns into a ResourceObject.
     */
    protected class ProjectServerIterator extends AbstractObjectIterator<ResourceObject> {
        Map<String, Object> _options;

        int _pageSize;

        int _numberProcessed;

        private boolean _complete;

        /**
         * Iterator over the current block; it is replaced each time a new block is fetched.
         */
        private Iterator<Map> _objects;

        /**
         * Element taken by the latest hasNext; next builds from it without advancing.
         */
        private Map _nextObject;

        private RPCService _service;

        /**
         * Messages collected from replies, logged as one warning when iteration ends.
         */
        private List<String> _messages;

        /**
         * Null on the first request; afterwards holds the id returned by the last reply so the
         * remote side continues the same result set.
         */
        private String _requestId;

        private List<String> _errors;

        /**
         * Constructor
         *
         * @param schema
         * @param filter
         * @param options
         * @throws ConnectorException
         */
        public ProjectServerIterator(Schema schema, Filter filter, Map<String, Object> options)
                throws ConnectorException {
            super( schema );
            _options = options;
            _complete = false;
            _requestId = null;

            // A configured value of 0 or less is replaced by 100.
            _pageSize = getIntAttribute( CONFIG_PAGESIZE );
            if (_pageSize < 1) {
                _pageSize = 100;
            }

            init();
        }

        /**
         * One service is kept for all pages and for the terminate call in close.
         */
        private void init() throws ConnectorException {
            _service = getService();
        }

        private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs) {
            if (isGroup(schema)) {
                attrs.put("objectType", CONFIG_NATIVE_GROUP);
            } else if (isAccount(schema)) {
                attrs.put("objectType", CONFIG_NATIVE_USER);
            }
        }

        /**
         * Rebuilds the Application map on every call, the same way getObject does. The first call
         * sends no request id, and later calls send the one from the previous reply. The reply is
         * checked for errors before its id and completion flag are stored, so a failing reply
         * leaves the previous state. Returns null when the reply has no objectList.
         */
        private List<Map> getNextBlock() throws GeneralException {
            List<Map> objects = null;
            if ( _log.isDebugEnabled() ) {
                _log.debug("Start getNextBlock");
            }
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());

            if ( getApplication().getFeaturesString().contains("DIRECT_PERMISSIONS") ) {
                App.put("retPermission", true);
            } else {
                App.put("retPermission", false);
            }

            addObjectTypeMapping(_schema, App);

            Map<String, Object> Data = new HashMap<String, Object>();
            if ( App.get("password") != null ) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }
            App.put("schemaAttributes", _schema.getAttributeInternalNames());
            Data.put("Application", App);
            RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);
            if (_requestId != null) {
                request.setRequestId(_requestId);
            }
            RpcResponse response = _service.execute(request);
            if (response != null) {
                processResponse(response);
                _requestId = response.getRequestId();
                _complete = response.isComplete();
                Map attrs = response.getResultAttributes();
                if (attrs != null) {
                    objects = (List<Map>) attrs.get("objectList");
                }
            } else {
                throw new GeneralException("NULL Response returned from the remote rpc.");
            }

            return objects;
        }

        /**
         * Only consulted when the reply reports errors: a non-empty error list throws, and
         * otherwise any messages are kept in _messages for the final warning.
         */
        private void processResponse(RpcResponse response) throws GeneralException {
            if (response.hasErrors()) {
                List errors = response.getErrors();
                if (errors != null && errors.size() > 0) {
                    String str = Util.listToCsv(errors);
                    throw new GeneralException("Error(s) reported back from the IIQService." + str);
                }
                List messages = response.getMessages();
                if (messages != null && messages.size() > 0) {
                    if (_messages == null) {
                        _messages = new ArrayList<String>();
                    }
                    _messages.addAll(messages);
                }
            }
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = false;
            try {
                if (_objects == null || !_objects.hasNext()) {
                    List<Map> objects = null;
                    if (!_complete) {
                        objects = getNextBlock();
                    }
                    if (objects != null) {
                        _objects = objects.iterator();
                    } else {
                        _objects = null;
                    }
                }
                if (_objects != null && _objects.hasNext()) {
                    _nextObject = _objects.next();
                    if (_nextObject != null) {
                        hasNext = true;
                    }
                } else {
                    _log.debug("COMPLETE.");
                }
                if (!hasNext) {
                    // See if we have errors
                    processErrorsAndWarnings();
                }
            } catch (GeneralException e) {
                // hasNext cannot declare checked exceptions, so a GeneralException from fetching
                // or error processing surfaces as a RuntimeException.
                throw new RuntimeException(e);
            }
            return hasNext;
        }

        /**
         * Errors take precedence and throw; otherwise all collected messages are logged together
         * as a single warning.
         */
        private void processErrorsAndWarnings() throws GeneralException {
            if (_errors != null && _errors.size() > 0) {
                String str = Util.listToCsv(_errors);
                throw new GeneralException("Error(s) reported back from the IIQService." + str);
            }
            if (_messages != null && _messages.size() > 0) {
                String str = Util.listToCsv(_messages);
                _log.warn(str);
            }

        }

        @Override
        public ResourceObject next() {
            if (_nextObject == null) {
                throw new NoSuchElementException("No more matching elements");
            }
            return buildObject(_schema, _nextObject);
        }

        /**
         * Same mapping as the outer buildObject, but it delegates each permission string to
         * parsePer.
         */
        private ResourceObject buildObject(Schema schema, Map<String, Object> map) {
            if ( _log.isDebugEnabled() ) {
                _log.debug("Start buildObject");
            }
            if ( _log.isDebugEnabled() ) {
                _log.debug("Start geting permission");
            }
            List<String> lstPerm = (List<String>) map.get("Permissions");
            List<Permission> permList = new ArrayList<Permission>();
            if ( lstPerm != null && lstPerm.size() > 0 ){
                if ( _log.isDebugEnabled() ) {
                    _log.debug("permission count: " + lstPerm.size());
                }
                for ( String perm : lstPerm) {
                    Permission permission = parsePer(perm);
                    permList.add(permission);
                }
            }

            if ( Util.size(permList)> 0 ) {
                map.put("directPermissions",permList);
            }

            ResourceObject obj = defaultTransformObject(schema, map, true);
            if ( _log.isDebugEnabled() ) {
                _log.debug("Account status checking");
            }
            if (Util.getBoolean(map, "Disabled")) {
                obj.put("IIQDisabled", Boolean.TRUE);
            }
            if ( _log.isDebugEnabled() ) {
                _log.debug("End buildObject");
            }
            return obj;
        }

        /**
         * Same split at the first ']' as the outer buildObject. For example, "[Site]Full Control"
         * gives target "[Site]" and rights "Full Control", and a string with no ']' gives an empty
         * target.
         */
        protected Permission parsePer(String str) {
            if ( _log.isDebugEnabled() ) {
                _log.debug("Start parsePer");
                _log.debug("Permission string: " + str);
            }
            Permission objPer = new Permission();
            int len = str.indexOf(']');
            String target = str.substring(0, len + 1);
            String Rights = str.substring(len + 1, str.length());
            objPer.setTarget(target);
            if ( _log.isDebugEnabled() ) {
                _log.debug("target: " + target);
            }
            objPer.setRights(Rights);
            if ( _log.isDebugEnabled() ) {
                _log.debug("Rights: " + Rights);
                _log.debug("End parsePer");
            }
            return objPer;
        }

        @Override
        public void close() {
            if (_service != null) {
                Map<String, Object> Data = new HashMap<String, Object>();
                Data.put("IQServiceUser", getIQServiceInfoInstance().getIQServiceUser());
                Data.put("IQServicePassword", getIQServiceInfoInstance().getIQServicePassword());
                RpcRequest request = new RpcRequest(RPC_SERVICE, "TerminateRequest", Data);
                try {
                _service.execute(request);
                } catch (GeneralException e) {
                }
                _service.close();
            }
        }
    }

    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            if ( _log.isDebugEnabled() ) {
                _log.debug("Start testConfiguration");
            }
            RPCService service = getService();
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());

            Map<String, Object> Data = new HashMap<String, Object>();
            if ( App.get("password") != null ) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }

            Data.put("Application", App);
            if ( _log.isDebugEnabled() ) {
                _log.debug("Before IQService call");
            }
            RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
            RpcResponse response = service.execute(request);
            if ( _log.isDebugEnabled() ) {
                _log.debug("After IQService call");
            }
            processResponse(response);
        } catch (GeneralException ex) {
            throw new ConnectorException(ex);
        }
        if ( _log.isDebugEnabled() ) {
            _log.debug("End testConfiguration");
        }
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        if ( _log.isDebugEnabled() ) {
            _log.debug("Start provisioning");
        }
        if (plan != null) {
            try {
                if ( _log.isDebugEnabled() ) {
                    _log.debug("Provisioning plan: " + plan.toXml());
                }
                List<ProvisioningPlan.AbstractRequest> accounts = plan.getAllRequests();
                if (Util.size(accounts) > 0) {

                    for (ProvisioningPlan.AbstractRequest account : accounts) {
                        try {
                            result = handleObjectRequest(account);

                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("\nException occured in handling AbstractRequest. ", e);
                            }
                            result = new ProvisioningResult();
                            result.addError(e.getMessage());
                            shouldRetry(e, null, result);
                            account.setResult(result);
                            continue;
                        }
                        result.setStatus("committed");
                        account.setResult(result);
                    }
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("\nException occured in handling Request. ", e);
                }
                result.addError(e.getMessage());
                result.setStatus("failed");
                throw new ConnectorException(e);
            }
            if ( _log.isDebugEnabled() ) {
                _log.debug("Provisioning completed.");
            }
        }
        return null;
    }

    /**
     * Only Create operations add objectType and schema attribute names. Account requests use the
     * "account" schema, and all others use the "group" schema. The whole request is sent under
     * "Request". Result attributes are read before processResponse, so an error reply still throws
     * before any object is built. On Create, the returned object is mapped and set on the result.
     * Only the first reply message becomes a warning.
     */
    private ProvisioningResult handleObjectRequest(ProvisioningPlan.AbstractRequest accountReq) throws Exception {
        if ( _log.isDebugEnabled() ) {
            _log.debug("Start handleObjectRequest");
        }
        ProvisioningResult provResult = new ProvisioningResult();

        Map attrs = null;
        Map<String, Object> App = new HashMap<String, Object>(getAttributes());

        Map<String, Object> Data = new HashMap<String, Object>();
        if ( App.get("password") != null ) {
            String encodedValue = RPCService.encode(App.get("password").toString());
            App.put("password", encodedValue);
        }

        if ( accountReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create)) {
            Schema schema = null;
            if ( accountReq.isAccountRequest() ) {
                schema = getSchema("account");
                App.put("objectType", CONFIG_NATIVE_USER);
            } else {
                schema = getSchema(CONFIG_NATIVE_GROUP);
                App.put("objectType", CONFIG_NATIVE_GROUP);
            }
            App.put("schemaAttributes", schema.getAttributeInternalNames());
        }
        Data.put("Application", App);
        Data.put("Request", accountReq);
        RPCService service = getService();
        if ( _log.isDebugEnabled() ) {
            _log.debug("Before IQService call");
        }
        RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);
        RpcResponse response = service.execute(request);
        if ( _log.isDebugEnabled() ) {
            _log.debug("After IQService call");
        }
        attrs = response.getResultAttributes();
        processResponse(response);

        if ( accountReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create)) {
            if ( _log.isDebugEnabled() ) {
                _log.debug("get object attribute after create");
            }
            if ( attrs != null ) {
                Map<String, Object> map = (Map<String, Object>) attrs.get("object");
                if (map != null) {
                    if ( _log.isDebugEnabled() ) {
                        _log.debug("attribute count: " + map.size());
                    }
                    ResourceObject obj = null;
                    if ( accountReq.isAccountRequest()) {
                        obj = buildObject(getSchema("account"), map);
                    } else {
                        obj = buildObject(getSchema(CONFIG_NATIVE_GROUP), map);
                    }
                    if ( _log.isDebugEnabled() ) {
                        _log.debug("Set object to resultset");
                    }
                    provResult.setObject(obj);
                }
            }
        }
        if ( response.getMessages() != null && response.getMessages().size() > 0 ) {
            provResult.addWarning((String) response.getMessages().get(0));
        }
        if ( _log.isDebugEnabled() ) {
            _log.debug("End handleObjectRequest");
        }
        return provResult;
    }

    /**
     * Throws when the reply reports errors and lists at least one, joining them as comma-separated
     * text after the fixed prefix.
     */
    private void processResponse(RpcResponse response) throws GeneralException {
        if (response.hasErrors()) {
            List errors = response.getErrors();
            if (errors != null && errors.size() > 0) {
                String str = Util.listToCsv(errors);
                throw new GeneralException("Error(s) reported back from the IIQService." + str);
            }
            List messages = response.getMessages();
            if (messages != null && messages.size() > 0) {
                messages.addAll(messages);
            }
        }
    }

}

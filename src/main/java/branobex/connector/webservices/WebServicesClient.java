/*
 * Wraps an HTTP client so callers can send GET, POST, PUT, PATCH and DELETE requests and have each
 * response status checked. configure reads the base url, credentials and timeout from an argument
 * map, derives the HTTPS flag and port from the url, and sets up an ApacheHttpClient. configure
 * must run, directly or through the map constructor, before any request method, because every
 * request goes through _client. Each execute method sends the payload either as a JSON string or
 * as a form map, depending on Content-Type, and reads the body. validateResponse then accepts or
 * rejects the status and may throw ConnectorException through throwHttpException. The body and
 * headers of the last response stay readable on the shared client until the next request.
 */
package branobex.connector.webservices;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.ApacheHttpClient;
import connector.common.http.client.HttpClient;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;

/**
 * WebServices client implemented with plain HttpClient.
 *
 */
public class WebServicesClient {

    /**
     * Keys looked up in the map given to configure; values are read through toString, so
     * non-String values such as an Integer timeout are accepted.
     */
    public static final String ARG_URL = "url"; // Base url
    public static final String ARG_USERNAME = "username"; // username
    public static final String ARG_PASSWORD = "password"; // password
    /**
     * The timeout is handed to the client as a string and is not parsed or range-checked here.
     */
    public static final String ARG_TIMEOUT = "timeoutInSeconds";
    private static final Log LOG = LogFactory.getLog(WebServicesClient.class);


    /*
     * Base url to be used when no request url is given.
     */
    protected String _baseUrl;

    /**
     * Created in configure and shared by every request and by getResponseBody and
     * getResponseHeaders, so calling any of them before configure dereferences null.
     */
    protected HttpClient _client;

    /**
     * Replaced by a new empty buffer on each configure call.
     */
    protected StringBuffer _builder;

    /**
     * Leaves _client and _baseUrl unset, so configure must be called before any request.
     */
    public WebServicesClient() {
    }

    /**
     * A null map skips configuration silently here, whereas configure itself throws on null.
     */
    public WebServicesClient(Map args) throws Exception {
        if (args != null) {
            configure(args);
        }
    }

    /**
     * Calling this again replaces the client, discarding the body and headers of any earlier
     * response.
     */
    public void configure(Map args) throws Exception {
        if (args == null) {
            throw new Exception("Missing argumenets");
        }

        _baseUrl = getString(args, ARG_URL);

        // Only the url is required; username, password and timeout may be null and are passed to
        // the client as null.
        if(_baseUrl == null) {
            throw new Exception("Missing base URL");
        }

        _builder = new StringBuffer();

        _client = new ApacheHttpClient();

        // Configuration parameters should be provided in args
        String username = getString(args, ARG_USERNAME),
                password = getString(args, ARG_PASSWORD),
                timeoutInSeconds = getString(args, ARG_TIMEOUT);

        _client.setup(checkHttpsUrl(_baseUrl), getPort(_baseUrl),
                username, password, timeoutInSeconds, args);
    }

    /**
     * Returns null when the map or the key is missing, otherwise the value's toString, so an
     * Integer 30 becomes "30".
     */
    private String getString(Map map, String name) {
        String value = null;

        if ( map != null ) {
            Object o = map.get(name);
            if ( o != null )
                value = o.toString();
        }

        return value;
    }

    /**
     * Only an all-lowercase or all-uppercase scheme counts, so a url starting "Https" is treated
     * as plain HTTP.
     */
    private boolean checkHttpsUrl(String url) {
        return (url.startsWith("https") || url.startsWith("HTTPS"));
    }

    private int getPort(String url) throws MalformedURLException {
        URL checkurl = new URL(url);
        int port = checkurl.getPort();

        if (port < 0) {
            if (checkHttpsUrl(url)) {
                port = 443;
            } else
                port = 80;
        }

        LOG.debug("Port " + port);

        return port;
    }

    /**
     * First decides whether the status is acceptable. Only when it is does it scan for configured
     * error codes and body messages; an unacceptable status goes straight to throwHttpException.
     */
    private void validateResponse(Integer status,
                                  List<String> allowedStatusList,
                                  Map<String, List<?>> possibleHttpErrors)
            throws ConnectorException {
        boolean success = false;
        String responseStatusStr = null;

        if (status != null) {
            responseStatusStr = status.toString().trim();
        }
        
        /* Check if the given status list can have wildcard '*'. If not null check the response matches the status code else
        * check between 200 and 299
        */
        if (!Util.isEmpty(allowedStatusList)) {
            // An entry containing '*' matches by the text before the first '*', so "2*" accepts
            // 200 to 299 and "20*" accepts 201 but not 210; text after the '*' is ignored. An
            // entry without '*' must equal the status exactly, for example "204".
            for (String allowedStatus : allowedStatusList) {
                int index = allowedStatus.indexOf("*");
                if (index != -1) {
                    String pattern = allowedStatus.substring(0, index);
                    if (responseStatusStr.startsWith(pattern)) {
                        success = true;
                        break;
                    }
                } else {
                    if (responseStatusStr.equals(allowedStatus)) {
                        success = true;
                        break;
                    }
                }
            } 
        } else {
            // With no allowed list, only 200 to 299 inclusive count as success.
            if (status >= 200 && status <= 299) {
                success = true;
            }
        } 

        // These checks run only on an accepted status, so a caller can treat a 200 response
        // carrying error content as a failure.
        if (success && !Util.isEmpty(possibleHttpErrors)) {
            // contains compares the list against the Integer status, so the list must hold Integer
            // values; a String "200" would never match.
            List errorCodes = possibleHttpErrors.get("errorCodes");
            if (!Util.isEmpty(errorCodes) && errorCodes.contains(status)) {
                LOG.debug("==> Status code " + status + " encountered in error code list: " + errorCodes);
                throwHttpException(status);
            }   
            // Each message is a plain substring search over the body; the first message found
            // becomes the exception text.
            List errorMsgs = possibleHttpErrors.get("errorMessages");
            String responseBody = _client.getBody();
            if (!Util.isEmpty(errorMsgs)) {
                for (String errorMsg : (List<String>) errorMsgs) {
                    if (responseBody.contains(errorMsg)) {
                        LOG.debug("==> Error message '" + errorMsg + "' found in body.");
                        throw new ConnectorException(errorMsg);
                    }
                }
            }
        } else if (!success) {
            throwHttpException(status);
        }
    }

    // get method
    public String executeGet(Map headers,
            List<String> allowedStatusList) throws Exception {
        // Passing a null url makes the fuller overload fall back to the base url.
        return executeGet(null,headers, allowedStatusList);
    }
    public String executeGet(String url, Map headers,
                             List<String> allowedStatusList) throws Exception {

        return executeGet(url, headers, allowedStatusList, null);
    }

    public String executeGet(String url, Map headers,
                             List<String> allowedStatusList,
                             Map<String, List<?>> possibleHttpErrors) throws Exception {
        String response = null;
        // Only GET falls back to _baseUrl when url is null or empty; the other methods pass url to
        // the client unchanged.
        Integer responseStatus = _client.get(Util.isNullOrEmpty(url) ? _baseUrl : url, headers);
        // The body is read before validation, and it stays on the client, so getResponseBody still
        // returns it after validation throws.
        response = _client.getBody();
        validateResponse(responseStatus, allowedStatusList, possibleHttpErrors);
        return response;
    }

    // post method
    public String executePost(String url, Object payload, Map headers,
                              List<String> allowedStatusList) throws Exception {
        // Defaults parsePayload to true, so the payload goes through Util.preparePayloadJson.
        return executePost(url, payload, headers, allowedStatusList, true, null);
    }

    public String executePost(String url, Object payload, Map headers,
                              List<String> allowedStatusList, Map<String, List<?>> possibleHttpErrors) throws Exception {
        return executePost(url, payload, headers, allowedStatusList, true, possibleHttpErrors);
    }

    public String executePost(String url, Object payload, List<String> allowedStatusList) throws Exception {
        return executePost(url, payload, null, allowedStatusList, true, null);
    }

    public String executePost(String url, Object payload, Map headers,
                              List<String> allowedStatusList, boolean parsePayload) throws Exception {
        return executePost(url, payload, headers, allowedStatusList, parsePayload, null);
    }

    /**
     * Routing depends on headers. Null headers go to the header-less private overload, a
     * form-urlencoded Content-Type goes to executeURLEncodedPost, and anything else is sent as a
     * string body. The key must be exactly "Content-Type", though its value is compared ignoring
     * case.
     */
    public String executePost(String url, Object payload, Map headers,
                              List<String> allowedStatusList, boolean parsePayload, Map<String, List<?>> possibleHttpErrors) throws Exception {
        Integer responseStatus;
        String response = null;
        String reqJsonPayload = null;

        // Requests without header information
        if (headers == null) {
            return executePost(url, payload, allowedStatusList, parsePayload, possibleHttpErrors);
        }
        // If the Content-Type Header is x-www-form-urlencoded
        else if ("application/x-www-form-urlencoded"
                .equalsIgnoreCase((String) headers.get("Content-Type"))) {
            return executeURLEncodedPost(url, payload, headers,
                    allowedStatusList, parsePayload, possibleHttpErrors);
        }
        // For all the other Content-Type Headers mainly JSON
        else {
            // With parsePayload false the payload is sent through Objects.toString, so a null
            // payload stays null rather than becoming "null".
            reqJsonPayload = parsePayloadtoJsonString(payload, parsePayload);

            responseStatus = _client.post(url, reqJsonPayload, headers);
            response = _client.getBody();
            validateResponse(responseStatus, allowedStatusList, possibleHttpErrors);
        }

        return response;
    }

    public String executePost(String url, Object payload,
            List<String> allowedStatusList, boolean parsePayload)
            throws Exception {
        return executePost(url, payload, allowedStatusList, parsePayload, null);
    }

    /**
     * Sends no headers. A Map payload is handed to the client's map overload, and anything else
     * becomes a string body under the same parse rule as the headed form.
     */
    private String executePost(String url, Object payload,
            List<String> allowedStatusList, boolean parsePayload, Map<String, List<?>> possibleHttpErrors)
            throws Exception {

        Integer responseStatus = null;
        String response = null;
        String reqJsonPayload = null;

        if (payload instanceof Map) {
            responseStatus = _client
                    .post(url, (Map) payload);
        } else {
            reqJsonPayload = parsePayloadtoJsonString(payload, parsePayload);
            responseStatus = _client.post(url, reqJsonPayload);
        }

        response = _client.getBody();
        validateResponse(responseStatus, allowedStatusList, possibleHttpErrors);

        return response;
    }

    /**
     * A Map payload is posted as is. Any other payload is first turned into JSON and then parsed
     * into a String map, so its JSON must be a flat object: nested objects or arrays make Gson
     * throw.
     */
    private String executeURLEncodedPost(String url, Object payload, Map headers,
            List<String> allowedStatusList, boolean parsePayload, Map<String, List<?>> possibleHttpErrors)
            throws Exception, ConnectorException {

        Integer responseStatus;
        String response = null;

        // Check for the payload's type
        if (payload instanceof Map) {
            responseStatus = _client.post(url, headers, (Map) payload);
        } else {
            // The payload is JSON String
            String reqJsonPayload = parsePayloadtoJsonString(payload,
                    parsePayload);

            // Convert the JSON String to Map
            Map<String, String> mapPayload = convertJsonStringToMap(
                    reqJsonPayload);

            responseStatus = _client.post(url, headers, mapPayload);
        }

        response = _client.getBody();

        // Validate the Response
        validateResponse(responseStatus, allowedStatusList, possibleHttpErrors);

        return response;
    }

    /**
     * Convert the JSON String to a Map
     * 
     * @param json
     */
    private Map<String, String> convertJsonStringToMap(String json) {
        // The anonymous TypeToken subclass keeps the Map<String, String> type arguments that
        // erasure would otherwise drop.
        Type mapType = new TypeToken<Map<String, String>>() {
        }.getType();

        Map<String, String> retMapPayload = new Gson().fromJson(json,
                mapType);
        return retMapPayload;
    }

    /**
     * Prepare the payload as a JSON String
     * 
     * @param payload
     * @throws Exception
     */
    private String parsePayloadtoJsonString(Object payload, boolean parse) throws Exception {

        // Convert to JSON String(if its not), unless the caller sends the payload as it is
        return parse ? Util.preparePayloadJson(payload) : Objects.toString(payload, null);
    }

    public String executePut(String url, Object payload,
                             List<String> allowedStatusList) throws Exception {
        // Passes an empty map rather than null; the Util.isEmpty check in the full overload sends
        // it down the JSON branch.
        return executePut(url, payload, Collections.emptyMap(), allowedStatusList);
    }

    public String executePut(String url, Object payload, Map headers,
    List<String> allowedStatusList) throws Exception {
        return executePut(url, payload, headers, allowedStatusList, null);
    }

    public String executePut(String url, Object payload, Map headers,
                             List<String> allowedStatusList, Map<String, List<?>> possibleHttpErrors) throws Exception {
        Integer responseStatus;
        String response = null;
        String reqJsonPayload = null;
        
        // Unlike POST, null or empty headers are allowed here and simply take the JSON branch.
        if(!Util.isEmpty(headers) && "application/x-www-form-urlencoded".equalsIgnoreCase((String)headers.get("Content-Type"))) {
            if (payload instanceof Map) {
                responseStatus = _client.put(url,headers, (Map)payload);
            } else {
                reqJsonPayload = parsePayloadtoJsonString(payload);
                Map<String, String> mapPayload = convertJsonStringToMap(reqJsonPayload);
                responseStatus = _client.put(url, headers, mapPayload);
            }
        } else {
            reqJsonPayload = parsePayloadtoJsonString(payload);
            responseStatus = _client.put(url,reqJsonPayload, headers);
        }
       
        response = _client.getBody();
        validateResponse(responseStatus, allowedStatusList, possibleHttpErrors);

        return response;
    }

    public String executePatch(String url, Object payload, List<String> allowedStatusList) throws Exception {
        return executePatch(url, payload, Collections.emptyMap(), allowedStatusList);
    }
    public String executePatch(String url, Object payload, Map headers, List<String> allowedStatusList) throws Exception {
        return executePatch(url, payload, headers, allowedStatusList, null);
    }

    public String executePatch(String url, Object payload, Map headers,
                               List<String> allowedStatusList,
                               Map<String, List<?>> possibleHttpErrors) throws Exception {
        Integer responseStatus;
        String response = null;
        String reqJsonPayload = null;

        if (!Util.isEmpty(headers)
                && "application/x-www-form-urlencoded".equalsIgnoreCase((String) headers.get("Content-Type"))) {
            // Return a map if the payload is another Map, else
            // Convert the JSON String to Map
            Map<String, String> mapPayload = payload instanceof Map ? (Map) payload :
                    convertJsonStringToMap(parsePayloadtoJsonString(payload));
            responseStatus = _client.patch(url, headers, mapPayload);
        } else {
            reqJsonPayload = parsePayloadtoJsonString(payload);
            responseStatus = _client.patch(url, reqJsonPayload, headers);
        }

        response = _client.getBody();
        validateResponse(responseStatus, allowedStatusList, possibleHttpErrors);

        return response;
    }

    /**
     * A String is taken as already-rendered JSON and sent unchanged; everything else, including
     * null, goes through JsonUtil.render.
     */
    private String parsePayloadtoJsonString(Object payload) throws Exception {

        String reqJsonPayload = null;
        if (!(payload instanceof String)) {
            // Convert to JSON String
            reqJsonPayload = JsonUtil.render(payload);
        } else {
            reqJsonPayload = (String) payload;
        }
        return reqJsonPayload;
    }

    public String executeDelete(String url, List<String> allowedStatusList) throws Exception {
        return executeDelete(url, Collections.emptyMap(),allowedStatusList);
    }

    public String executeDelete(String url, Map headers, List<String> allowedStatusList) throws Exception {
        // Sends no payload; the null is still handed to Util.preparePayloadJson in the full
        // overload.
        return executeDelete(url, null, headers, allowedStatusList);
    }

    public String executeDelete(String url, Object payload, Map headers, List<String> allowedStatusList) throws Exception {
        return executeDelete(url, payload, headers, allowedStatusList, null);
    }

    public String executeDelete(String url, Object payload, Map headers,
                                List<String> allowedStatusList, Map<String, List<?>> possibleHttpErrors) throws Exception {
        // DELETE always runs the payload through Util.preparePayloadJson and has no flag to send
        // it unchanged.
        Integer responseStatus = _client.delete(url, headers, Util.preparePayloadJson(payload));

        String response = _client.getBody();
        validateResponse(responseStatus, allowedStatusList, possibleHttpErrors);

        return response;
    }

    /**
     * Reflects only the most recent request on the shared client, so read it before issuing
     * another call.
     */
    public Map<String, String> getResponseHeaders() {
        return _client.getResponseHeaders();
    }

    public String getResponseBody() {
        return _client.getBody();
    }

    /**
     * Always throws. A few statuses get a short label, and any other status uses the response body
     * as detail. For example, 404 gives "404 : Not Found" and 500 with body "oops" gives "500 :
     * oops". The body is logged at debug level only for labelled statuses.
     */
    private void throwHttpException(int status) throws ConnectorException {

        String errorMsg = null;
        String detail = null;

        if (status == 404) { // Not Found
            errorMsg = "Not Found";
        }
        else if (status == 408) { // Request Time Out
            errorMsg = "Request Timeout";
        }
        else if (status == 503) { // Service unavailable
            errorMsg = "Service Unavailable";
        }
        else if (status == 403) {
            errorMsg = "Forbidden";
        }
        else if (status == 401) {
            errorMsg = "Unauthorized";
        }
        else if (status == 400) {
            errorMsg = "Bad Request";
        } else if(status == 201) {
            errorMsg = "Created";
        }

        String body = this._client.getBody();

        if (Util.isNotNullOrEmpty(errorMsg)) {
            detail = itoa(status) + " : " + errorMsg;
            if (LOG.isDebugEnabled()) LOG.debug("Connection failed : " + detail + " : " + body);
        }
        else {
            detail = itoa(status) + " : " + body;
        }

        throw new ConnectorException(detail);
    }

    /**
     * Used here only to format the status in exception text.
     */
    public static String itoa(int i) {
        return Integer.toString(i);
    }
}

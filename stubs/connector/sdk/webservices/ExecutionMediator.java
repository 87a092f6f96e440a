/*
 * Stand-in replacement for the web-services SDK's ExecutionMediator, which no registry serves.
 * processEndpoint reads one page per call: $offset$ in the URL from the paging state, basic
 * authentication, the status judged by the response config, the items under the root path
 * mapped through the attribute mapping, then the two pagination steps this bundle writes
 * ("TERMINATE_IF $response.hasMore$ == FALSE" and "$offset$ = $offset$ + N"); no other step.
 */
package connector.sdk.webservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.paging.PagingConfig;
import connector.sdk.webservices.resource.Resource;

public class ExecutionMediator {

    private static final Pattern TERMINATE_STEP = Pattern.compile("TERMINATE_IF \\$response\\.(\\w+)\\$ == (\\w+)");

    private static final Pattern OFFSET_STEP = Pattern.compile("\\$offset\\$ = \\$offset\\$ \\+ (\\d+)");

    /**
     * The application's attributes are not needed by this replacement: an endpoint carries all
     * it reads.
     */
    public ExecutionMediator(Map<String, Object> attributes) {
    }

    /**
     * Reads the endpoint's next page; an empty list once paging has terminated. The parent
     * resource and options are not used by this replacement.
     */
    @SuppressWarnings("unchecked")
    public List<Resource> processEndpoint(EndpointConfig endpoint, Map<String, Object> parent,
                                          Map<String, Object> options) throws WebServicesSdkException {
        PagingConfig paging = endpoint.getPagingConfig();
        if (paging != null && paging.isTerminate()) {
            return Collections.emptyList();
        }
        String url = endpoint.getRequestConfig().getUrl().toString();
        if (paging != null) {
            url = url.replace("$offset$", String.valueOf(paging.getOffset()));
        }

        int status;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(endpoint.getRequestConfig().getMethod().name());
            if (endpoint.getAuthenticationProvider() != null) {
                connection.setRequestProperty("Authorization", endpoint.getAuthenticationProvider().getAuthorizationHeader());
            }
            connection.setRequestProperty("Accept", "application/json");
            status = connection.getResponseCode();
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            body = (in == null) ? "" : read(in);
        } catch (IOException e) {
            throw new WebServicesSdkException("Unable to call " + url + ": " + e.getMessage(), e);
        }
        checkStatus(endpoint.getResponseConfig(), status, body);

        Map<String, Object> response = new Gson().fromJson(body, Map.class);
        List<Resource> resources = new ArrayList<>();
        ResponseConfig responseConfig = endpoint.getResponseConfig();
        Object items = (responseConfig == null || Util.isEmpty(responseConfig.getRootPath()))
                ? Collections.singletonList(response) : valueAt(response, responseConfig.getRootPath());
        if (items instanceof List) {
            for (Object item : (List<Object>) items) {
                resources.add(toResource((Map<String, Object>) item, responseConfig));
            }
        }

        if (paging != null && paging.getPaginationSteps() != null) {
            for (String step : paging.getPaginationSteps()) {
                Matcher terminate = TERMINATE_STEP.matcher(step.trim());
                Matcher offset = OFFSET_STEP.matcher(step.trim());
                if (terminate.matches()) {
                    Object value = valueAt(response, terminate.group(1));
                    if (terminate.group(2).equalsIgnoreCase(String.valueOf(value))) {
                        paging.setTerminate(true);
                        break;
                    }
                } else if (offset.matches()) {
                    paging.setOffset(paging.getOffset() + Integer.parseInt(offset.group(1)));
                } else {
                    throw new WebServicesSdkException("Unsupported pagination step: " + step, null);
                }
            }
        }
        return resources;
    }

    /**
     * A status outside the success codes (2xx when none are set), one of the possible error
     * codes, or a body holding one of the possible error messages fails the call.
     */
    private static void checkStatus(ResponseConfig config, int status, String body) throws WebServicesSdkException {
        String code = String.valueOf(status);
        boolean success = (config == null || Util.isEmpty(config.getSuccessCodes()))
                ? status >= 200 && status < 300 : config.getSuccessCodes().contains(code);
        if (success && config != null && !Util.isEmpty(config.getPossibleHttpErrorCodes())
                && config.getPossibleHttpErrorCodes().contains(code)) {
            success = false;
        }
        if (success && config != null && !Util.isEmpty(config.getPossibleHttpErrorMessages())) {
            for (String message : config.getPossibleHttpErrorMessages()) {
                if (body.contains(message)) {
                    success = false;
                }
            }
        }
        if (!success) {
            throw new WebServicesSdkException("HTTP " + status, new HttpException(status, "HTTP " + status + ": " + body));
        }
    }

    /** The item's values under the mapping's paths, or the whole item without a mapping. */
    private static Resource toResource(Map<String, Object> item, ResponseConfig config) {
        Resource resource = new Resource();
        Map<String, Object> mapping = (config == null) ? null : config.getAttributeMapping();
        if (Util.isEmpty(mapping)) {
            resource.putAll(item);
            return resource;
        }
        for (Map.Entry<String, Object> entry : mapping.entrySet()) {
            Object value = valueAt(item, String.valueOf(entry.getValue()));
            if (value != null) {
                resource.put(entry.getKey(), value);
            }
        }
        return resource;
    }

    /**
     * The value at a dot path; where the path passes through a list of objects, the values of
     * each are gathered into a list.
     */
    @SuppressWarnings("unchecked")
    private static Object valueAt(Object node, String path) {
        for (String key : path.split("\\.")) {
            if (node instanceof Map) {
                node = ((Map<String, Object>) node).get(key);
            } else if (node instanceof List) {
                List<Object> values = new ArrayList<>();
                for (Object element : (List<Object>) node) {
                    Object value = (element instanceof Map) ? ((Map<String, Object>) element).get(key) : null;
                    if (value != null) {
                        values.add(value);
                    }
                }
                node = values;
            } else {
                return null;
            }
        }
        return node;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}

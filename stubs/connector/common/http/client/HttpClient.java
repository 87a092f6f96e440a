/*
 * Stand-in replacement for the connector.common library's HttpClient, which no registry serves:
 * the calls WebServicesClient makes. Each call returns the HTTP status and keeps the response's
 * body and headers for getBody and getResponseHeaders.
 */
package connector.common.http.client;

import java.util.Map;

public interface HttpClient {

    /** Basic authentication is used when a user is given; the timeout is in seconds. */
    void setup(boolean https, int port, String user, String password, String timeoutInSeconds, Map args)
            throws Exception;

    int get(String url, Map headers) throws Exception;

    /** A JSON body. */
    int post(String url, String json) throws Exception;

    /** A form-urlencoded body. */
    int post(String url, Map payload) throws Exception;

    int post(String url, String json, Map headers) throws Exception;

    int post(String url, Map headers, Map payload) throws Exception;

    int put(String url, String json, Map headers) throws Exception;

    int put(String url, Map headers, Map payload) throws Exception;

    int patch(String url, String json, Map headers) throws Exception;

    int patch(String url, Map headers, Map payload) throws Exception;

    /** A DELETE, with a JSON body when the payload is not null. */
    int delete(String url, Map headers, String payload) throws Exception;

    String getBody();

    Map<String, String> getResponseHeaders();
}

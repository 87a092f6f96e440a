/*
 * Drives WebServicesClient's GET, POST, PUT, PATCH and DELETE calls against an HttpServer started
 * on loopback for the class. The handler stores the method, body, Content-Type and Authorization
 * of the latest request in _last, so a test reads what was sent right after each call; all tests
 * share this one map. The failure helpers expect executePost to throw ConnectorException and
 * return its message, failing the test if the call is accepted. Allowed status lists and
 * possible-error maps are checked by which responses they let through.
 */
package branobex.connector.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import branobex.connector.ConnectorException;

/**
 * WebServicesClient against an HTTP server on loopback that records what arrives. A path
 * /status/N answers with status N; the body returned is the request's own, or else its path.
 */
public class WebServicesClientTest {

    private static HttpServer _server;

    private static String _base;

    private static final Map<String, String> FORM = Collections.singletonMap("Content-Type",
            "application/x-www-form-urlencoded");

    /**
     * Overwritten by every request, so it holds only the most recent one.
     */
    private static Map<String, String> _last = new HashMap<String, String>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose the port; a backlog of 0 asks for the default.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            _last.put("method", exchange.getRequestMethod());
            _last.put("body", new String(body, StandardCharsets.UTF_8));
            _last.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            _last.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            // substring(8) skips the eight characters of /status/, so /status/404 answers 404;
            // every other path answers 200.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // Echoes the method back in a response header so tests can check getResponseHeaders.
            exchange.getResponseHeaders().set("X-Seen", exchange.getRequestMethod());
            // An empty request body, as for GET, is replaced by the path, so the response is never
            // empty.
            if (body.length == 0) {
                body = path.getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        _server.stop(0);
    }

    private static WebServicesClient client() throws Exception {
        Map<String, Object> args = new HashMap<String, Object>();
        // Used as the target whenever a call gets a null url, as executeGet(null, null) shows.
        args.put("url", _base + "/api");
        args.put("username", "svc");
        args.put("password", "pw");
        args.put("timeoutInSeconds", 5);
        return new WebServicesClient(args);
    }

    private static Map<String, Object> payload() {
        // LinkedHashMap keeps name before id, so the JSON text has a fixed order to compare
        // against.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("name", "Ann Lee");
        payload.put("id", "7");
        return payload;
    }

    private static String failure(WebServicesClient client, String url, Object payload, List<String> allowed,
                                  Map<String, List<?>> errors) throws Exception {
        // Empty headers, so the client picks its default content type.
        return failure(client, Collections.emptyMap(), url, payload, allowed, errors);
    }

    private static String failure(WebServicesClient client, Map headers, String url, Object payload,
                                  List<String> allowed, Map<String, List<?>> errors) throws Exception {
        try {
            client.executePost(url, payload, headers, allowed, errors);
        } catch (ConnectorException e) {
            return e.getMessage();
        }
        fail("the response was accepted");
        return null;
    }

    @Test
    public void getAndJsonPostReturnTheirBodies() throws Exception {
        WebServicesClient client = client();
        // A null url falls back to the configured /api, and the echoed path comes back as the
        // body.
        assertEquals("/api", client.executeGet(null, null));
        assertEquals("GET", _last.get("method"));
        // Basic credentials built from the username and password arguments.
        assertEquals("Basic c3ZjOnB3", _last.get("auth"));
        assertEquals("{\"name\":\"Ann Lee\",\"id\":\"7\"}", client.executePost(_base + "/users", payload(),
                Collections.emptyMap(), null));
        assertEquals("application/json; charset=UTF-8", _last.get("type"));
        // Header lookup ignores case: the server sets X-Seen and the test reads X-seen.
        assertEquals("POST", client.getResponseHeaders().get("X-seen"));
    }

    @Test
    public void statusesAreJudgedByTheAllowedList() throws Exception {
        WebServicesClient client = client();
        // 2* lets any 2xx status pass and * any status, even 404.
        assertEquals("x", client.executePost(_base + "/status/201", "x", Collections.emptyMap(), Arrays.asList("2*")));
        assertEquals("x", client.executePost(_base + "/status/404", "x", Collections.emptyMap(), Arrays.asList("*")));
        // Entries match exactly: 200 and 20 don't cover 201, so the call fails with the status and
        // its reason phrase.
        assertEquals("201 : Created", failure(client, _base + "/status/201", "x", Arrays.asList("200", "20"), null));
        // Without an allowed list a 404 is rejected.
        assertEquals("404 : Not Found", failure(client, _base + "/status/404", "x", null, null));
        assertEquals("500 : oops", failure(client, _base + "/status/500", "oops", null, null));
    }

    @Test
    public void possibleErrorsFailAnAllowedStatus() throws Exception {
        WebServicesClient client = client();
        Map<String, List<?>> errors = new HashMap<String, List<?>>();
        errors.put("errorCodes", Arrays.asList(409, 200));
        // 200 passes the status check but is listed in errorCodes, so the call still fails; codes
        // can be given as integers.
        assertEquals("200 : {}", failure(client, _base + "/users", "{}", null, errors));
        // A null header map behaves like an empty one.
        assertEquals("200 : {}", failure(client, null, _base + "/users", "{}", null, errors));
        // With the form content type the JSON payload goes out as a=1, and the message shows that
        // echoed body.
        assertEquals("200 : a=1", failure(client, FORM, _base + "/token", "{\"a\":\"1\"}", null, errors));
        errors.put("errorCodes", Arrays.asList("200"));
        errors.put("errorMessages", Arrays.asList("LOCKED", "DENIED"));
        // Codes can also be strings; with errorMessages given, the message is the listed text that
        // the body contains.
        assertEquals("DENIED", failure(client, _base + "/users", "{\"result\":\"DENIED\"}", null, errors));
    }

    @Test
    public void formPutPatchAndDeleteSendTheirBodies() throws Exception {
        WebServicesClient client = client();
        client.executePost(_base + "/token", "{\"grant\":\"client credentials\"}", FORM, null);
        // The form content type turns the JSON object into URL-encoded pairs, the space becoming
        // +.
        assertEquals("grant=client+credentials", _last.get("body"));
        assertEquals("{\"id\":7}", client.executePut(_base + "/users/7", "{\"id\":7}", null, null));
        assertEquals("PUT", _last.get("method"));
        client.executePatch(_base + "/users/7", payload(), null);
        assertEquals("PATCH", _last.get("method"));
        assertEquals("{\"name\":\"Ann Lee\",\"id\":\"7\"}", _last.get("body"));
        // DELETE carries a body here too.
        client.executeDelete(_base + "/users/7", "{\"force\":true}", Collections.emptyMap(), null);
        assertEquals("DELETE", _last.get("method"));
        assertEquals("{\"force\":true}", _last.get("body"));
    }
}

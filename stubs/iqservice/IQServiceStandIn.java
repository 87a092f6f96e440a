/*
 * Stand-in for the IQService, the Windows service through which the ProjectServer connector
 * reaches Microsoft Project Server; neither is rebuilt. It answers the PSConnector methods
 * (testConfiguration, getObject, iterateObjects, provision, TerminateRequest) on a TCP port, one
 * JSON request per line and one JSON response per line, from a JSON store of users (keyed by
 * AccountName) and groups (keyed by Name) held in memory. It undoes RPCService's wire encryption
 * ({enc} + Base64) and the Base64 password encoding, and refuses a password that is not the
 * store's.
 *
 *   java iqservice.IQServiceStandIn <port> <store.json>
 */
package iqservice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;

/**
 * Every connection runs on its own daemon thread over one shared store, so a user or group created
 * or changed on one connection is visible to the others. Nothing is written back to the store
 * file, so all changes are lost when the process ends.
 */
public class IQServiceStandIn {

    private static final Gson GSON = new Gson();

    private final Map<String, Object> store;

    private final ServerSocket server;

    public static void main(String[] args) throws IOException {
        IQServiceStandIn service = new IQServiceStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("IQService stand-in listening on port " + service.getPort());
        service.serve();
    }

    /** Binds the port on loopback (0 picks a free one) and loads the store. */
    @SuppressWarnings("unchecked")
    public IQServiceStandIn(int port, String storePath) throws IOException {
        try (Reader reader = new FileReader(storePath)) {
            store = GSON.fromJson(reader, Map.class);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves connections until the socket is closed. */
    public void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> handle(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Starts serving in a daemon thread. */
    public IQServiceStandIn start() {
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** One connection: its paged iteration is its own, until TerminateRequest. */
    @SuppressWarnings("unchecked")
    private void handle(Socket socket) {
        Map<String, List<Object>> iterations = new LinkedHashMap<>();
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                Map<String, Object> request = GSON.fromJson(line, Map.class);
                Map<String, Object> response = new LinkedHashMap<>();
                response.put("_complete", true);
                try {
                    answer(request, response, iterations);
                } catch (IllegalArgumentException e) {
                    response.put("_errors", Collections.singletonList(e.getMessage()));
                }
                out.write(GSON.toJson(response) + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    @SuppressWarnings("unchecked")
    private void answer(Map<String, Object> request, Map<String, Object> response, Map<String, List<Object>> iterations) {
        String method = (String) request.get("_method");
        Map<String, Object> data = decrypt((Map<String, Object>) request.get("_data"));
        Map<String, Object> app = (Map<String, Object>) data.get("Application");
        if (app != null) {
            String password = (String) app.get("password");
            password = (password == null) ? null : decode(password);
            if (!String.valueOf(store.get("password")).equals(password)) {
                throw new IllegalArgumentException("Access denied: invalid credentials for " + app.get("user"));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        switch (method) {
            case "testConfiguration":
                break;
            case "getObject":
                result.put("object", view(find((String) app.get("objectType"), (String) data.get("NativeIdentity")), app));
                break;
            case "iterateObjects":
                String requestId = (String) request.get("_requestId");
                if (requestId == null) {
                    requestId = UUID.randomUUID().toString();
                    List<Object> all = new ArrayList<>();
                    for (Object o : objects((String) app.get("objectType"))) {
                        all.add(view((Map<String, Object>) o, app));
                    }
                    iterations.put(requestId, all);
                }
                List<Object> remaining = iterations.get(requestId);
                if (remaining == null) {
                    throw new IllegalArgumentException("Unknown request id " + requestId);
                }
                int pageSize = (int) Double.parseDouble(String.valueOf(app.getOrDefault("pageSize", "100")));
                List<Object> page = new ArrayList<>(remaining.subList(0, Math.min(pageSize, remaining.size())));
                remaining.subList(0, page.size()).clear();
                result.put("objectList", page);
                response.put("_requestId", requestId);
                response.put("_complete", remaining.isEmpty());
                break;
            case "provision":
                Map<String, Object> object = provision((Map<String, Object>) data.get("Request"));
                if (object != null && app.get("schemaAttributes") != null) {
                    result.put("object", view(object, app));
                }
                break;
            case "TerminateRequest":
                iterations.clear();
                break;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
        response.put("_resultAttributes", result);
    }

    /** Applies a Create, Modify or Delete; returns the object it made or changed. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> provision(Map<String, Object> request) {
        String type = "account".equals(request.get("_type")) ? "user" : "group";
        String identity = (String) request.get("_nativeIdentity");
        String op = (String) request.get("_op");
        Map<String, Object> object;
        if ("Create".equals(op)) {
            if (lookup(type, identity) != null) {
                throw new IllegalArgumentException(label(type) + " " + identity + " already exists");
            }
            object = new LinkedHashMap<>();
            object.put(key(type), identity);
            objects(type).add(object);
        } else {
            object = find(type, identity);
            if ("Delete".equals(op)) {
                objects(type).remove(object);
                return null;
            }
        }
        for (Map<String, Object> change : (List<Map<String, Object>>) request.getOrDefault("_attributeRequests", List.of())) {
            String name = (String) change.get("_name");
            Object value = change.get("_value");
            Object current = object.get(name);
            if ("Set".equals(change.get("_op"))) {
                object.put(name, value);
            } else {
                List<Object> values = new ArrayList<>();
                if (current instanceof List) {
                    values.addAll((List<Object>) current);
                } else if (current != null) {
                    values.add(current);
                }
                if ("Add".equals(change.get("_op"))) {
                    values.add(value);
                } else {
                    values.remove(value);
                }
                object.put(name, values);
            }
        }
        return object;
    }

    /** The object's schema attributes, with its permissions when asked for and its Disabled flag. */
    private static Map<String, Object> view(Map<String, Object> object, Map<String, Object> app) {
        Map<String, Object> view = new LinkedHashMap<>();
        List<?> names = (List<?>) app.get("schemaAttributes");
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            String name = entry.getKey();
            boolean permissions = "Permissions".equals(name) && Boolean.TRUE.equals(app.get("retPermission"));
            if (names == null || names.contains(name) || permissions || "Disabled".equals(name)) {
                view.put(name, entry.getValue());
            }
        }
        return view;
    }

    private Map<String, Object> find(String type, String identity) {
        Map<String, Object> object = lookup(type, identity);
        if (object == null) {
            throw new IllegalArgumentException(label(type) + " cannot be found: " + identity);
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> lookup(String type, String identity) {
        for (Object o : objects(type)) {
            Map<String, Object> object = (Map<String, Object>) o;
            // Identities are matched without regard to case, so a Create for "ALICE" is refused
            // when "alice" is already stored.
            if (String.valueOf(object.get(key(type))).equalsIgnoreCase(identity)) {
                return object;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Object> objects(String type) {
        if (!"user".equals(type) && !"group".equals(type)) {
            throw new IllegalArgumentException("Unknown object type " + type);
        }
        return (List<Object>) store.computeIfAbsent(type, t -> new ArrayList<>());
    }

    private static String key(String type) {
        return "user".equals(type) ? "AccountName" : "Name";
    }

    private static String label(String type) {
        return "user".equals(type) ? "User" : "Group";
    }

    /** Undoes the wire encryption of every {enc} value, at any depth of maps. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> decrypt(Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                decrypt((Map<String, Object>) value);
            } else if (value instanceof String && ((String) value).startsWith("{enc}")) {
                entry.setValue(decode(((String) value).substring(5)));
            }
        }
        return data;
    }

    private static String decode(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}

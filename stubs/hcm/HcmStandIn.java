/*
 * Stand-in for the Oracle Fusion HCM REST service, which is not rebuilt: it serves
 * /hcmRestApi/resources/latest/emps on loopback over a JSON file of workers, with basic
 * authentication (401 otherwise), offset, limit and hasMore, expand=assignments, fields, and the
 * three q forms OracleFusionHCMUtil sends: active workers (no termination date, or one after a
 * date), past-terminated workers (termination between two dates) and PersonNumber=. Dates in
 * the file are written relative to the day the stand-in starts, as "today-20" or "today+30".
 *
 *   java hcm.HcmStandIn <port> <workers.json>
 */
package hcm;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Loads the worker file once, fixing each "today" date at start-up, and filters every request in
 * memory. The real service evaluates its whole q query language, but here only a WorkerType list
 * and the three q forms named above are recognised. Any other q text lets every worker through.
 */
public class HcmStandIn {

    private static final Pattern WORKER_TYPES = Pattern.compile("WorkerType=((?:'\\w+'(?: or )?)+)");

    private static final Pattern ACTIVE = Pattern.compile("TerminationDate is null or > '?([\\d-]+)'?");

    private static final Pattern PAST = Pattern.compile("TerminationDate > '?([\\d-]+)'? and < '?([\\d-]+)'?");

    private static final Pattern PERSON = Pattern.compile("PersonNumber=(.+)");

    private final Map<String, Object> data;

    private final List<Map<String, Object>> workers;

    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        HcmStandIn hcm = new HcmStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Oracle Fusion HCM stand-in listening on port " + hcm.getPort());
    }

    /** Loads the workers and starts serving on the loopback port (0 picks a free one). */
    @SuppressWarnings("unchecked")
    public HcmStandIn(int port, String workersPath) throws IOException {
        try (Reader reader = new FileReader(workersPath)) {
            data = new Gson().fromJson(reader, Map.class);
        }
        workers = (List<Map<String, Object>>) data.get("workers");
        for (Map<String, Object> worker : workers) {
            worker.replaceAll((key, value) -> resolveDate(value));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hcmRestApi/resources/latest/emps", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Object resolveDate(Object value) {
        if (value instanceof String && ((String) value).startsWith("today")) {
            String days = ((String) value).substring(5).replace("+", "");
            return LocalDate.now(ZoneOffset.UTC).plusDays(days.isEmpty() ? 0 : Long.parseLong(days)).toString();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (data.get("username") + ":" + data.get("password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, Map.of("title", "Unauthorized"));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> worker : workers) {
            if (matches(worker, query.getOrDefault("q", ""))) {
                matching.add(worker);
            }
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        List<Object> items = new ArrayList<>();
        List<String> fields = query.containsKey("fields") ? Arrays.asList(query.get("fields").split(",")) : null;
        for (Map<String, Object> worker : matching.subList(Math.min(offset, matching.size()),
                Math.min(offset + limit, matching.size()))) {
            Map<String, Object> item = new LinkedHashMap<>(worker);
            // Assignments are kept only when expand is exactly assignments. A list such as
            // assignments,photo, or expand=all, drops them here, whereas the real service accepts
            // both.
            if (!"assignments".equals(query.get("expand"))) {
                item.remove("assignments");
            }
            if (fields != null) {
                item.keySet().retainAll(fields);
            }
            items.add(item);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("items", items);
        body.put("count", items.size());
        body.put("hasMore", offset + limit < matching.size());
        body.put("limit", limit);
        body.put("offset", offset);
        send(exchange, 200, body);
    }

    /** Whether the worker answers the q parameter; an empty q matches every worker. */
    private static boolean matches(Map<String, Object> worker, String q) {
        Matcher types = WORKER_TYPES.matcher(q);
        if (types.find() && !types.group(1).contains("'" + worker.get("WorkerType") + "'")) {
            return false;
        }
        String termination = (String) worker.get("TerminationDate");
        Matcher active = ACTIVE.matcher(q);
        Matcher past = PAST.matcher(q);
        Matcher person = PERSON.matcher(q);
        if (active.find()) {
            return termination == null || termination.compareTo(active.group(1)) > 0;
        } else if (past.find()) {
            return termination != null && termination.compareTo(past.group(1)) > 0
                    && termination.compareTo(past.group(2)) < 0;
        } else if (person.find()) {
            return person.group(1).trim().equals(worker.get("PersonNumber"));
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

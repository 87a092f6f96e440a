/*
 * Stand-in replacement for the connector.common library's ApacheHttpClient, which no registry
 * serves: it hands each call on to Apache HttpClient 4.5.
 */
package connector.common.http.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient implements HttpClient {

    private CloseableHttpClient client;

    private String authorization;

    private String body;

    private Map<String, String> responseHeaders = new LinkedHashMap<>();

    @Override
    public void setup(boolean https, int port, String user, String password, String timeoutInSeconds, Map args) {
        RequestConfig.Builder config = RequestConfig.custom();
        if (timeoutInSeconds != null && !timeoutInSeconds.trim().isEmpty()) {
            int millis = Integer.parseInt(timeoutInSeconds.trim()) * 1000;
            config.setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis);
        }
        client = HttpClients.custom().setDefaultRequestConfig(config.build()).build();
        if (user != null) {
            String pair = user + ":" + (password == null ? "" : password);
            authorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public int get(String url, Map headers) throws Exception {
        return execute(new HttpGet(url), headers, null);
    }

    @Override
    public int post(String url, String json) throws Exception {
        return post(url, json, null);
    }

    @Override
    public int post(String url, Map payload) throws Exception {
        return post(url, (Map) null, payload);
    }

    @Override
    public int post(String url, String json, Map headers) throws Exception {
        return execute(new HttpPost(url), headers, json(json));
    }

    @Override
    public int post(String url, Map headers, Map payload) throws Exception {
        return execute(new HttpPost(url), headers, form(payload));
    }

    @Override
    public int put(String url, String json, Map headers) throws Exception {
        return execute(new HttpPut(url), headers, json(json));
    }

    @Override
    public int put(String url, Map headers, Map payload) throws Exception {
        return execute(new HttpPut(url), headers, form(payload));
    }

    @Override
    public int patch(String url, String json, Map headers) throws Exception {
        return execute(new HttpPatch(url), headers, json(json));
    }

    @Override
    public int patch(String url, Map headers, Map payload) throws Exception {
        return execute(new HttpPatch(url), headers, form(payload));
    }

    @Override
    public int delete(String url, Map headers, String payload) throws Exception {
        HttpEntityEnclosingRequestBase delete = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "DELETE";
            }
        };
        delete.setURI(java.net.URI.create(url));
        return execute(delete, headers, payload == null ? null : json(payload));
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    private static HttpEntity json(String json) {
        return json == null ? null : new StringEntity(json, ContentType.APPLICATION_JSON);
    }

    private static HttpEntity form(Map payload) {
        List<NameValuePair> pairs = new ArrayList<>();
        if (payload != null) {
            for (Object key : payload.keySet()) {
                Object value = payload.get(key);
                pairs.add(new BasicNameValuePair(key.toString(), value == null ? null : value.toString()));
            }
        }
        return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
    }

    private int execute(HttpRequestBase request, Map headers, HttpEntity entity) throws Exception {
        if (authorization != null) {
            request.setHeader("Authorization", authorization);
        }
        if (headers != null) {
            for (Object key : headers.keySet()) {
                request.setHeader(key.toString(), String.valueOf(headers.get(key)));
            }
        }
        if (entity != null) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            if (!request.containsHeader("Content-Type")) {
                request.setHeader(entity.getContentType());
            }
        }
        try (CloseableHttpResponse response = client.execute(request)) {
            body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            responseHeaders = new LinkedHashMap<>();
            for (Header header : response.getAllHeaders()) {
                responseHeaders.put(header.getName(), header.getValue());
            }
            return response.getStatusLine().getStatusCode();
        }
    }
}

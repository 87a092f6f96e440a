/*
 * Stand-in replacement for the web-services SDK's RequestConfig, which no registry serves: the
 * method and URL of an endpoint's request.
 */
package connector.sdk.webservices;

import java.net.URL;

public class RequestConfig {

    private final WebServicesSdkConstants.HTTP_METHOD method;

    private URL url;

    public RequestConfig(WebServicesSdkConstants.HTTP_METHOD method) {
        this.method = method;
    }

    public WebServicesSdkConstants.HTTP_METHOD getMethod() {
        return method;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }
}

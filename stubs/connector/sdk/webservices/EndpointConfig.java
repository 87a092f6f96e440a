/*
 * Stand-in replacement for the web-services SDK's EndpointConfig, which no registry serves: one
 * endpoint's request, response, paging and authentication.
 */
package connector.sdk.webservices;

import connector.sdk.webservices.auth.BasicAuthentication;
import connector.sdk.webservices.paging.PagingConfig;

public class EndpointConfig {

    private final String name;

    private final WebServicesSdkConstants.OPERATION_TYPE operationType;

    private RequestConfig requestConfig;

    private ResponseConfig responseConfig;

    private PagingConfig pagingConfig;

    private BasicAuthentication authenticationProvider;

    public EndpointConfig(String name, WebServicesSdkConstants.OPERATION_TYPE operationType) {
        this.name = name;
        this.operationType = operationType;
    }

    public String getName() {
        return name;
    }

    public WebServicesSdkConstants.OPERATION_TYPE getOperationType() {
        return operationType;
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    public void setRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    public ResponseConfig getResponseConfig() {
        return responseConfig;
    }

    public void setResponseConfig(ResponseConfig responseConfig) {
        this.responseConfig = responseConfig;
    }

    public PagingConfig getPagingConfig() {
        return pagingConfig;
    }

    public void setPagingConfig(PagingConfig pagingConfig) {
        this.pagingConfig = pagingConfig;
    }

    public BasicAuthentication getAuthenticationProvider() {
        return authenticationProvider;
    }

    public void setAuthenticationProvider(BasicAuthentication authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }
}

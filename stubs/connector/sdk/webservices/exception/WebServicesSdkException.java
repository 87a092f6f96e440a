/*
 * Stand-in replacement for the web-services SDK's exception, which no registry serves: a failed
 * endpoint call, whose cause is the HttpException with the status.
 */
package connector.sdk.webservices.exception;

public class WebServicesSdkException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebServicesSdkException(String message, Throwable cause) {
        super(message, cause);
    }
}

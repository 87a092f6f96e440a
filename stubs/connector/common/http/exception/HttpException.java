/*
 * Stand-in replacement for the connector.common library's HttpException, which no registry
 * serves: an HTTP failure with its status code.
 */
package connector.common.http.exception;

public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public HttpException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

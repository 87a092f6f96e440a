/*
 * Stand-in replacement for the web-services SDK's constants, which no registry serves: the
 * operation types and HTTP methods this bundle names.
 */
package connector.sdk.webservices;

public class WebServicesSdkConstants {

    public enum OPERATION_TYPE {
        TEST_CONNECTION, ACCOUNT_AGGREGATION, GET_OBJECT
    }

    public enum HTTP_METHOD {
        GET
    }

    private WebServicesSdkConstants() {
    }
}

package branobex.object;

import java.util.Map;

/**
 * A call to a method of a service on the IQService. A paged call sends back the request id of
 * the call before it.
 */
public class RpcRequest {

    private String _service;

    private String _method;

    private Map<String, Object> _data;

    private String _requestId;

    public RpcRequest(String service, String method, Map<String, Object> data) {
        _service = service;
        _method = method;
        _data = data;
    }

    public String getService() {
        return _service;
    }

    public String getMethod() {
        return _method;
    }

    public Map<String, Object> getData() {
        return _data;
    }

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }
}

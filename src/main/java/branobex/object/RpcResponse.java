/*
 * Holds the IQService's answer to an RpcRequest: the request id it answers, whether it is
 * complete, its errors and messages, and its result attributes, all read through getters.
 */
package branobex.object;

import java.util.List;
import java.util.Map;

/**
 * The IQService's answer to an RpcRequest.
 */
public class RpcResponse {

    private String _requestId;

    private boolean _complete;

    private List<String> _errors;

    private List<String> _messages;

    private Map<String, Object> _resultAttributes;

    public Map<String, Object> getResultAttributes() {
        return _resultAttributes;
    }

    public String getRequestId() {
        return _requestId;
    }

    public boolean isComplete() {
        return _complete;
    }

    /**
     * False both when the error list is null and when it is empty, so callers need no null check
     * first.
     */
    public boolean hasErrors() {
        return _errors != null && !_errors.isEmpty();
    }

    public List<String> getErrors() {
        return _errors;
    }

    public List<String> getMessages() {
        return _messages;
    }
}

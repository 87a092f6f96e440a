/*
 * Collects a request's outcome: a status from the three constants, lists of errors and warnings,
 * and the object a create made. AbstractConnector.shouldRetry sets STATUS_RETRY on it.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a provisioning request: its status, errors, warnings and, after a create, the
 * object made.
 */
public class ProvisioningResult {

    public static final String STATUS_COMMITTED = "committed";

    public static final String STATUS_FAILED = "failed";

    public static final String STATUS_RETRY = "retry";

    /**
     * Null until setStatus is called; nothing here sets a default.
     */
    private String _status;

    /**
     * Starts empty and is returned live, so a caller holding getErrors() also sees later addError
     * entries.
     */
    private List<String> _errors = new ArrayList<String>();

    private List<String> _warnings = new ArrayList<String>();

    private ResourceObject _object;

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public List<String> getErrors() {
        return _errors;
    }

    public void addError(String error) {
        _errors.add(error);
    }

    public List<String> getWarnings() {
        return _warnings;
    }

    public void addWarning(String warning) {
        _warnings.add(warning);
    }

    public ResourceObject getObject() {
        return _object;
    }

    public void setObject(ResourceObject object) {
        _object = object;
    }
}

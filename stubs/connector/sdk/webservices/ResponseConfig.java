/*
 * Stand-in replacement for the web-services SDK's ResponseConfig, which no registry serves:
 * where the items of a response lie, how their attributes are mapped, and which statuses and
 * texts count as success or failure.
 */
package connector.sdk.webservices;

import java.util.Map;
import java.util.Set;

public class ResponseConfig {

    private String rootPath;

    /** Attribute name to a dot path into each item. */
    private Map<String, Object> attributeMapping;

    /** Success statuses; any 2xx when none are set. */
    private Set<String> successCodes;

    private Set<String> possibleHttpErrorCodes;

    private Set<String> possibleHttpErrorMessages;

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public Map<String, Object> getAttributeMapping() {
        return attributeMapping;
    }

    public void setAttributeMapping(Map<String, Object> attributeMapping) {
        this.attributeMapping = attributeMapping;
    }

    public Set<String> getSuccessCodes() {
        return successCodes;
    }

    public void setSuccessCodes(Set<String> successCodes) {
        this.successCodes = successCodes;
    }

    public Set<String> getPossibleHttpErrorCodes() {
        return possibleHttpErrorCodes;
    }

    public void setPossibleHttpErrorCodes(Set<String> possibleHttpErrorCodes) {
        this.possibleHttpErrorCodes = possibleHttpErrorCodes;
    }

    public Set<String> getPossibleHttpErrorMessages() {
        return possibleHttpErrorMessages;
    }

    public void setPossibleHttpErrorMessages(Set<String> possibleHttpErrorMessages) {
        this.possibleHttpErrorMessages = possibleHttpErrorMessages;
    }
}

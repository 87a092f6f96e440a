/*
 * Stand-in replacement for the web-services SDK's Resource, which no registry serves: one object
 * of a response, as attribute names to values.
 */
package connector.sdk.webservices.resource;

import java.util.LinkedHashMap;

public class Resource extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}

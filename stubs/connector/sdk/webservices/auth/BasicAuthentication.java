/*
 * Stand-in replacement for the web-services SDK's BasicAuthentication, which no registry serves:
 * the Authorization header of HTTP basic authentication.
 */
package connector.sdk.webservices.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthentication {

    private final String username;

    private final String password;

    public BasicAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getAuthorizationHeader() {
        String pair = username + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Adds HTTP Basic credentials to a request by setting Authorization to "Basic " followed by the
 * Base64 of "username:password" encoded as UTF-8.
 */
package de.lanteno.media.components.rest;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpRequest;

public final class BasicAuth implements RequestCustomizer {

    private final String username;
    private final String password;

    public BasicAuth(String username, String password) {
        // Null credentials fail here with NullPointerException instead of later, when a request is
        // customized.
        this.username = Preconditions.checkNotNull(username);
        this.password = Preconditions.checkNotNull(password);
    }

    @Override
    public void customize(HttpRequest request) {
        // setHeader replaces any earlier Authorization value, so applying this once per attempt
        // still leaves a single header.
        request.setHeader(
                "Authorization",
                "Basic " + new String(Base64.getEncoder().encode(String.join(":", Preconditions.checkNotNull(username), Preconditions.checkNotNull(password)).getBytes(StandardCharsets.UTF_8)))
        );
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

package de.lanteno.media.components.auth;

import java.util.Optional;

/**
 * Holds the activation token a partner build sends with its licence requests. No token is built
 * in: getToken stays empty, and the licence pages then take their "no token" paths.
 */
public class TokenProvider {

    private String token;

    public Optional<String> getToken() {
        return Optional.ofNullable(token);
    }
}

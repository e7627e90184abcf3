package de.lanteno.base;

import jakarta.annotation.Nonnull;

import java.util.Map;

public class ResourceException extends Exception {
    private final String key;
    private final String fallback;
    private final Map<String, Throwable> errors;

    public ResourceException(@Nonnull String message, @Nonnull String key, @Nonnull String fallback, @Nonnull Map<String, Throwable> errors) {
        // The cause is the first error in the map's iteration order. An empty map leaves no cause.
        super(message, (errors.size() > 0 ? errors.values().iterator().next() : null));
        this.key = key;
        this.fallback = fallback;
        this.errors = errors;
    }

    /**
     * Gets the property key.
     */
    @Nonnull
    public String getKey() {
        return key;
    }

    /**
     * Gets a property value that can be used as return value for getText() calls.
     */
    @Nonnull
    public String getFallback() {
        return fallback;
    }

    /**
     * Gets a map of properties with exception details.
     */
    @Nonnull
    public Map<String, Throwable> getErrors() {
        return errors;
    }
}

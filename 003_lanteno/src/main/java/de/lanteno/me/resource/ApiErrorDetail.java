/*
 * Common type for the entries in ApiErrorResource.details; implementations supply message().
 */
package de.lanteno.me.resource;

public interface ApiErrorDetail {
    String message();
}

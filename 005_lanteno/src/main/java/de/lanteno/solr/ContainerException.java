/*
 * Checked exception with a message and cause, caught by the query UI when a client query fails.
 */
package de.lanteno.solr;

public class ContainerException extends Exception {

    public ContainerException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked exception that keeps the identifier of a missing entity, of any type, next to its
 * message.
 */
package de.lanteno.me.exception;

public class EntityNotFoundException extends RuntimeException {

    private final Object id;

    public EntityNotFoundException(Object id, String message) {
        super(message);
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}

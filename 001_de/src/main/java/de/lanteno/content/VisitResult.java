/*
 * Outcome that a Visitor step returns to the walk; every visitor shown here returns only CONTINUE.
 */
package de.lanteno.content;

public enum VisitResult {
    CONTINUE, SKIP, TERMINATE
}

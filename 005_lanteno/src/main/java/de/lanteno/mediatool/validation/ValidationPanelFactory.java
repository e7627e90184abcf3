/*
 * Returns a new ValidationPanelBuilder on each call, so builders are never shared.
 */
package de.lanteno.mediatool.validation;

public class ValidationPanelFactory {

    public ValidationPanelBuilder newBuilder() {
        return new ValidationPanelBuilder();
    }

}

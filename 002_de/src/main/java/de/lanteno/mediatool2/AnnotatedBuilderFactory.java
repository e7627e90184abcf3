/*
 * Supplies builders to FXMLLoader. A type annotated with BuilderType gets its builder as an
 * instance from the injected Container2. Every other type, and any annotated type whose builder
 * cannot be created, goes to the standard JavaFXBuilderFactory.
 */
package de.lanteno.mediatool2;

import de.lanteno.inject.Container2;

import javafx.fxml.JavaFXBuilderFactory;
import javafx.util.Builder;
import javafx.util.BuilderFactory;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotatedBuilderFactory implements BuilderFactory {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final BuilderFactory delegate = new JavaFXBuilderFactory();
    @Inject
    private Container2 injector;

    @Override
    public Builder<?> getBuilder(Class<?> type) {
        if (type.isAnnotationPresent(BuilderType.class)) {

            // get the mediatools builder
            Class<? extends Builder> builderType = type.getAnnotation(BuilderType.class).builderType();

            // Any exception from the container is logged and control falls through to the
            // delegate. This includes a NullPointerException when injector was never set.
            try {
                return injector.getInstance(builderType);

            } catch (Exception e) {

                // fall back to javafx standard builder factory
                log.warn("Couldn't create instance", e);
            }
        }

        return delegate.getBuilder(type);
    }
}

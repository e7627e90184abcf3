/*
 * Builds a view by first getting a fresh instance from InjectingProvider, then loading an FXML
 * file into it with that instance as both root and controller. The FXML location is fixed once in
 * the constructor, and a missing resource fails construction with an Error. The injected builder
 * factory and resource bundle go to each new FXMLLoader, so nested annotated types are built
 * through the same factory.
 */
package de.lanteno.mediatool2;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

public abstract class FxmlBuilder<C, V> extends FxBuilder<C, V> {

    private final String fxmlRoot = "/de/lanteno/mediatool/fxml/";

    @Inject
    AnnotatedBuilderFactory builderFactory;

    @Inject
    ResourceBundle resources;

    private final URL fxmlUrl;

    public FxmlBuilder(Class<C> componentClass, Class<V> valueClass) {
        super(componentClass, valueClass);

        String fxmlName;
        // Without FxmlName, PlayerView maps to /de/lanteno/mediatool/fxml/PlayerView.fxml.
        if (valueClass.isAnnotationPresent(FxmlName.class)) {
            fxmlName = valueClass.getAnnotation(FxmlName.class).fxmlName();
        } else {
            fxmlName = valueClass.getSimpleName();
        }

        String fxmlPath = fxmlRoot + fxmlName + ".fxml";
        fxmlUrl = getClass().getResource(fxmlPath);

        if (fxmlUrl == null) {
            throw new Error("Couldn't find FXML resource: " + fxmlPath);
        }
    }

    @Override
    public V build() {
        V p = super.build();

        FXMLLoader loader = new FXMLLoader(fxmlUrl);
        loader.setBuilderFactory(builderFactory);
        loader.setRoot(p);
        loader.setController(p);
        loader.setResources(resources);

        try {
            // load returns the root set above, so the caller receives p after the FXML has
            // populated it; an IOException is rethrown unchecked.
            return loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Holds the state for choosing an endpoint: an observable list of all registered endpoint
 * defaults, an observable selected entry, and an optional current endpoint request.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.media.components.endpoints.EndpointDefaults;
import de.lanteno.media.components.endpoints.EndpointRegistry;
import de.lanteno.media.components.endpoints.EndpointRequest;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionModel {

    private static final Logger LOG = LoggerFactory.getLogger(SelectionModel.class);

    private EndpointRequest context;
    private ObservableList<EndpointDefaults> items;
    private ObjectProperty<EndpointDefaults> selected = new SimpleObjectProperty<>();

    @Inject
    public SelectionModel(EndpointRegistry source, EndpointRequest context) {
        this.context = context;
        // Copies the registry's values at construction time, so endpoints added to the registry
        // later do not appear in this list.
        items = FXCollections.observableArrayList(source.getEndpoints().values());
        // Without a context nothing is preselected; otherwise the current provider's defaults
        // become the selection.
        if (null != context) {
            selected.setValue(context.getProvider().getDefaults());
        }
    }

    public ObservableList<EndpointDefaults> getItems() {
        return items;
    }

    /**
     * The property itself is returned, so callers can bind to it or listen for changes.
     */
    public ObjectProperty<EndpointDefaults> selectedProperty() {
        return selected;
    }

    public EndpointRequest getContext() {
        return context;
    }

}

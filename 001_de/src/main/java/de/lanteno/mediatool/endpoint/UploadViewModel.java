/*
 * Backs the endpoint settings dialog with the registry's protocols as an observable list and a
 * property for the selected protocol. When an existing endpoint is given, its protocol is
 * preselected.
 */
package de.lanteno.mediatool.endpoint;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.endpoint.Protocol;

import java.util.Collection;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadViewModel {

    private static final Logger log = LoggerFactory.getLogger(UploadViewModel.class);

    private Endpoint delivery;

    private ObservableList<Protocol> items;

    private ObjectProperty<Protocol> selected = new SimpleObjectProperty<>();

    @Inject
    public UploadViewModel(EndpointRegistry registry, Endpoint delivery) {
        this.delivery = delivery;
        Collection<Protocol> values = registry.getProtocols().values();
        // observableArrayList copies the protocols, so protocols registered later do not appear in
        // this list.
        items = FXCollections.observableArrayList(values);
        // With no endpoint the selection stays null, so the view opens with nothing chosen.
        if (delivery != null) {
            selected.setValue(delivery.getFactory().getProtocol());
        }
    }

    public ObservableList<Protocol> getItems() {
        return items;
    }

    public ObjectProperty<Protocol> selectedProperty() {
        return selected;
    }

    public Endpoint getDelivery() {
        return delivery;
    }

}

/*
 * A Swing panel that keeps a ConnectionBinding and asks it to build an Endpoint each time
 * getDelivery is called.
 */
package de.lanteno.mediatool.endpoint;

import de.lanteno.media.components.endpoint.Endpoint;

import javax.swing.JPanel;

public class ItemPanel<T> extends JPanel {

    protected ConnectionBinding<T> presenter;

    public ItemPanel(ConnectionBinding<T> presenter) {
        this.presenter = presenter;
    }

    public Endpoint getDelivery() {
       return presenter.buildEndpoint();
    }

}

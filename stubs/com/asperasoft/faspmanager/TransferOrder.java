/*
 * Stand-in for com.asperasoft.faspmanager.TransferOrder (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): what a transfer sends where.
 */
package com.asperasoft.faspmanager;

public class TransferOrder {

    private final LocalLocation source;
    private final RemoteLocation destination;
    private final XferParams params;

    public TransferOrder(LocalLocation source, RemoteLocation destination, XferParams params) {
        this.source = source;
        this.destination = destination;
        this.params = params;
    }

    public RemoteLocation getDestination() {
        return destination;
    }
}

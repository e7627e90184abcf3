/*
 * Stand-in for com.asperasoft.faspmanager.TransferListener (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): told of a session's events.
 */
package com.asperasoft.faspmanager;

public interface TransferListener {

    void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo info);
}

/*
 * Stand-in for com.asperasoft.faspmanager.TransferEvent (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): the kinds of session events.
 */
package com.asperasoft.faspmanager;

public enum TransferEvent {
    PROGRESS,
    SESSION_STOP
}

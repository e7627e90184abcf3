/*
 * Stand-in for com.asperasoft.faspmanager.SessionStats (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): a session's byte count.
 */
package com.asperasoft.faspmanager;

public class SessionStats {

    private long totalTransferredBytes;

    public long getTotalTransferredBytes() {
        return totalTransferredBytes;
    }
}

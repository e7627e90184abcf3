/*
 * Stand-in for com.asperasoft.faspmanager.FaspManager (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): starts no transfer, since neither the FASP transfer program nor a server is here; startTransfer fails.
 */
package com.asperasoft.faspmanager;

import java.util.HashMap;
import java.util.Map;

public class FaspManager {

    private static final FaspManager SINGLETON = new FaspManager();

    private final Map<String, TransferListener> listeners = new HashMap<>();

    public static FaspManager getSingleton() {
        return SINGLETON;
    }

    public String startTransfer(TransferOrder order) throws ControlException {
        throw new ControlException("No FASP transfer program behind this stand-in (" + Environment.fasp2ScpPath
                + ", management port " + Environment.managementPort + "): cannot send to " + order.getDestination().getHost());
    }

    public synchronized void addSessionListener(String sessionId, TransferListener listener) {
        listeners.put(sessionId, listener);
    }

    public synchronized void cancelTransfer(String sessionId) throws SessionNotFoundException, ControlException {
        if (listeners.remove(sessionId) == null) {
            throw new SessionNotFoundException(sessionId);
        }
    }
}

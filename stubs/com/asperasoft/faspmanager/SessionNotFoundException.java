/*
 * Stand-in for com.asperasoft.faspmanager.SessionNotFoundException (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): an unknown session id.
 */
package com.asperasoft.faspmanager;

public class SessionNotFoundException extends Exception {

    public SessionNotFoundException(String sessionId) {
        super(sessionId);
    }
}

/*
 * Stand-in for com.asperasoft.faspmanager.ControlException (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): a session that cannot be started or controlled.
 */
package com.asperasoft.faspmanager;

public class ControlException extends Exception {

    public ControlException(String message) {
        super(message);
    }
}

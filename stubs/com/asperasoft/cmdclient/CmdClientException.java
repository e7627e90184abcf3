/*
 * Stand-in for com.asperasoft.cmdclient.CmdClientException (Aspera's command client, which no package registry serves; the Aspera
 * server it talks to is not here): a failed command.
 */
package com.asperasoft.cmdclient;

public class CmdClientException extends Exception {

    public CmdClientException(String message) {
        super(message);
    }
}

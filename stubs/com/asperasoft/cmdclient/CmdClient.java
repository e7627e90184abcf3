/*
 * Stand-in for com.asperasoft.cmdclient.CmdClient (Aspera's command client, which no package registry serves; the Aspera
 * server it talks to is not here): a client that is never connected; connect fails because no Aspera server is behind it.
 */
package com.asperasoft.cmdclient;

public class CmdClient {

    private int connectionTimeout;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public boolean isConnected() {
        return false;
    }

    public void connect(String host, String username, String password, int port) throws CmdClientException {
        throw new CmdClientException("No Aspera server behind this stand-in: cannot connect to " + host + ":" + port
                + " (timeout " + connectionTimeout + " ms)");
    }

    public void disconnect() {
    }

    public CmdReplyFile execLs(String path) throws CmdClientException {
        throw new CmdClientException("Not connected: cannot list " + path);
    }

    public void execMkdir(String path) throws CmdClientException {
        throw new CmdClientException("Not connected: cannot create " + path);
    }
}

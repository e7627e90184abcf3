/*
 * Stand-in for com.asperasoft.faspmanager.RemoteLocation (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): a server host with credentials and the remote paths of a transfer.
 */
package com.asperasoft.faspmanager;

public class RemoteLocation extends LocalLocation {

    private final String host;
    private final String user;
    private final String password;

    public RemoteLocation(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }
}

/*
 * Stand-in for com.asperasoft.faspmanager.Environment (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): holds the transfer program's path and the management port.
 */
package com.asperasoft.faspmanager;

public class Environment {

    static String fasp2ScpPath;
    static int managementPort;

    public static void setFasp2ScpPath(String path) {
        fasp2ScpPath = path;
    }

    public static void setManagementPort(int port) {
        managementPort = port;
    }
}

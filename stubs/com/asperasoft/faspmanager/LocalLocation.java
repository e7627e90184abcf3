/*
 * Stand-in for com.asperasoft.faspmanager.LocalLocation (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): the local paths of a transfer.
 */
package com.asperasoft.faspmanager;

import java.util.ArrayList;
import java.util.List;

public class LocalLocation {

    protected final List<String> paths = new ArrayList<>();

    public void addPath(String path) {
        paths.add(path);
    }
}

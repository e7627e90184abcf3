/*
 * Stand-in for com.asperasoft.faspmanager.FileInfo (Aspera's FASP transfer manager, which no package registry serves; the Aspera
 * server it talks to is not here): the file a session event is about.
 */
package com.asperasoft.faspmanager;

public class FileInfo {
}

/*
 * Stand-in for com.asperasoft.cmdclient.CmdReplyFile (Aspera's command client, which no package registry serves; the Aspera
 * server it talks to is not here): the reply to a listing, one File per entry.
 */
package com.asperasoft.cmdclient;

public class CmdReplyFile {

    private final File[] fileList;

    public CmdReplyFile(File[] fileList) {
        this.fileList = fileList;
    }

    public File[] getFileList() {
        return fileList;
    }

    public static class File {

        private final String name;
        private final boolean directory;

        public File(String name, boolean directory) {
            this.name = name;
            this.directory = directory;
        }

        public String getName() {
            return name;
        }

        public boolean isDirectory() {
            return directory;
        }
    }
}

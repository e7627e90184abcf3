/*
 * Task that walks a folder with the given visitor when run. It produces no value, so both run and
 * getResult return null.
 */
package de.lanteno.content;

class DirectoryWalkTask implements Task {

    final Folder directory;
    final Visitor visitor;

    DirectoryWalkTask(Folder directory, Visitor visitor) {
        this.directory = directory;
        this.visitor = visitor;
    }

    @Override
    public Void run() {
        directory.accept(visitor);
        return null;
    }

    @Override
    public byte[] getResult() {
        return null;
    }

    @Override
    public Object call() {
        return run();
    }
}

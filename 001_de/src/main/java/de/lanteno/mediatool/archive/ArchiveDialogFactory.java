/*
 * Injectable entry point that gives each caller a fresh ArchiveDialogBuilder preset with the
 * shared Archiver.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.media.components.archiware.Archiver;

import javax.inject.Inject;

public class ArchiveDialogFactory {

    private final Archiver service;

    @Inject
    public ArchiveDialogFactory(Archiver service) {
        this.service = service;
    }

    public ArchiveDialogBuilder newDialogBuilder() {
        return new ArchiveDialogBuilder(service);
    }
}

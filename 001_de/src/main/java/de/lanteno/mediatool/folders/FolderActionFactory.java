/*
 * Hands out a new FolderDialogBuilder on each call, giving other packages access to its
 * package-private constructor.
 */
package de.lanteno.mediatool.folders;

public class FolderActionFactory
{
    public FolderDialogBuilder createBuilder()
    {
        return new FolderDialogBuilder();
    }
}

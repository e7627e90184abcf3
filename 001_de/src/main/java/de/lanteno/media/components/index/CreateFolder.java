/*
 * Action that creates the target folder if it is still missing when the action runs, and registers
 * its metadata with the index; an existing folder is left as it is.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Folder;

import java.util.Collections;

class CreateFolder
	extends TransferAction
{
	private final Folder folder;
	final FileCopier copier;

	CreateFolder(FileCopier copier, Folder folder)
	{
		super(copier);
		this.copier = copier;
		this.folder = folder;
	}

	@Override
	public void run()
	{
		if (!folder.exists())
		{
			folder.create();
			copier.indexControl.addMetadata(Collections.singleton(folder));
		}
	}
}

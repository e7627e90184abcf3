/*
 * Pair handler for copyTree. It queues a MoveWithMetadata for each file pair and a CreateFolder
 * for each target folder that is missing at walk time; the move flag applies to every file action.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.AbstractPairHandler;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;

import java.util.List;

class TreeWalker
	extends AbstractPairHandler
{
	final List actions;
	final boolean move;
	final FileCopier copier;

	TreeWalker(FileCopier copier, List actions, boolean move)
	{
		this.copier = copier;
		this.actions = actions;
		this.move = move;
	}

	@Override
	protected void handleFiles(RegularFile source, RegularFile target)
	{
		actions.add(new MoveWithMetadata(copier, source, target, move));
	}

	@Override
	protected void ensureExists(Folder source, Folder target)
	{
		if (!target.exists())
		{
			actions.add(new CreateFolder(copier, target));
		}
	}
}

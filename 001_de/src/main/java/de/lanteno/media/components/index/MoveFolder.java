/*
 * Action that moves a whole folder within one mount. It notifies the change listener about the
 * source, then has the index add the source folder under the target with REPLACE_EXISTING. It
 * counts as size 1 for progress.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.Folder;
import de.lanteno.content.MoveOption;

import java.util.Collections;

class MoveFolder
	extends TransferAction
{
	private final Folder source;
	private final Folder target;
	final FileCopier copier;

	MoveFolder(FileCopier copier,
	           Folder source, Folder target)
	{
		super(copier);
		this.copier = copier;
		this.source = source;
		this.target = target;
	}

	@Override
	public void run()
	{
		copier.changeListener.accept(Collections.singleton(source));
		copier	.indexControl
				.addFolders(source,
				            target,
				            MoveOption.REPLACE_EXISTING);
	}
}

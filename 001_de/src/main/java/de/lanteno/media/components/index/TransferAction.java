/*
 * Base class for one queued transfer step. The default size of 1 weights it in CopyTask's progress
 * total, and run may throw IOException.
 */
package de.lanteno.media.components.index;

import java.io.IOException;

abstract class TransferAction
{
	final FileCopier copier;

	TransferAction(FileCopier copier)
	{
		this.copier = copier;
	}

	public long getSize()
	{
		return 1;
	}

	public abstract void run()
		throws IOException;
}

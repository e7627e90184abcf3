package de.lanteno.media.components.index;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;

public class TransferEvents
{
	/**
	 * Publishes an items-modified event for the file, on which the index reindexes it. An
	 * IOException is only logged, so callers never see the failure.
	 */
	public static void publishModified(IndexControl indexControl, RegularFile file, Logger log)
	{
		try
		{
			indexControl.removeItems(Collections.singleton(file));
		}
		catch (Exception e)
		{
			log.warn("Error publishing modification events for " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Asks the index to reindex the file. An IOException is only logged and not rethrown.
	 */
	public static void publishMetadataChanged(IndexControl indexControl, RegularFile file, Logger log)
	{
		try
		{
			indexControl.reindexItems(Collections.singleton(file));
		}
		catch (Exception e)
		{
			log.warn("Error publishing descriptive metadata change events for " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * True only if the event's provider equals the source's VolumeProvider adapter and one of the
	 * event's paths equals the source's path. An event with no paths always gives false.
	 */
	public static boolean isApplicable(ResourceEvent event, FsNode source)
	{
		if (event.getProvider().equals(source.adaptTo(VolumeProvider.class)))
		{
			for (FsPath p : event.getPaths())
			{
				if (p.equals(source.getPath()))
				{
					return true;
				}
			}
		}
		return false;
	}
}

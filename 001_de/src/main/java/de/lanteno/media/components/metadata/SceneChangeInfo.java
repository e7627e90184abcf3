/*
 * Wraps the list of scene changes that SceneChangeXmlSerializer writes and parses; the list is
 * stored as given.
 */
package de.lanteno.media.components.metadata;

import java.util.List;

/**
 * Scene change info.
 */
public class SceneChangeInfo
{
	private List<SceneChange> changes;

	public SceneChangeInfo( final List<SceneChange> changes )
	{
		this.changes = changes;
	}

	public List<SceneChange> getChanges()
	{
		return changes;
	}
}

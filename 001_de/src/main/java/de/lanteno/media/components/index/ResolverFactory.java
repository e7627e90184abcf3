/*
 * Given a source file and the existing target node it clashes with, returns a CopyPlan; FileCopier
 * treats null as unresolvable.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.FsNode;

import java.io.File;

public interface ResolverFactory
{
	CopyPlan resolve(File source, FsNode targetNode);
}

/*
 * Exact or prefix query on a path field. The folder's path goes through
 * Interpolator.trimSeparators with "/" and is then escaped, and "*" is appended when children
 * should match too.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.base.LineSeparators;
import de.lanteno.fs.Resource;

import org.apache.solr.client.solrj.util.ClientUtils;

abstract class PathCriterion extends Criterion {
  @Override
  public String toQuery() {
    // The wildcard is added after escaping, so it stays a wildcard. With children included, folder
    // a/b matches every stored value that starts with the escaped a/b.
    return field.getFieldName() + ":" + ClientUtils.escapeQueryChars(Interpolator.trimSeparators(folder.toString(), "/")) + (includeChildren ? "*" : "");
  }

  private final Resource folder;

  private final boolean includeChildren;
  private final MetadataField field;

  PathCriterion(MetadataField pField, Resource pFolder, boolean pIncludeSubFolders) {
    Preconditions.checkNotNull(pField);
    Preconditions.checkNotNull(pFolder);

    field = pField;
    folder = pFolder;
    includeChildren = pIncludeSubFolders;
  }
}

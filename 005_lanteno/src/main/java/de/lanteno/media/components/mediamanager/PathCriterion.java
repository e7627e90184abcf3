/*
 * Base for criteria that match a folder path field. The path string is passed with "/" through
 * LineSeparators.appendIfMissing, escaped for the query syntax, and followed by a wildcard in
 * recursive mode.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsPath;

import org.apache.solr.client.solrj.util.ClientUtils;

abstract class PathCriterion extends Criterion {
    private final FsPath location;
    private final boolean recursive;
    private final SearchField field;

    PathCriterion( SearchField field, FsPath location, boolean recursive ) {
        Preconditions.checkNotNull( field );
        Preconditions.checkNotNull( location );
        this.field = field;
        this.location = location;
        this.recursive = recursive;
    }

    @Override
    public String toQuery() {
        return field.getName() + ":" +
            ClientUtils.escapeQueryChars( LineSeparators.appendIfMissing( location.toString(), "/" ) ) +
            ( recursive ? "*" : "" );
    }
}

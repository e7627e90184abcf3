/*
 * Base for path clauses. It turns a path into an escaped term on one field and, when the flag is
 * set, appends a wildcard.
 */
package de.lanteno.media.components.index;

import static de.lanteno.base.LineSeparators.replaceSeparators;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;

import org.apache.solr.client.solrj.util.ClientUtils;

abstract class PathQuery extends Criterion {

    private final FsPath path;
    private final boolean wildcard;
    private final MetadataField field;

    PathQuery(MetadataField field, FsPath path, boolean wildcard) {
        Preconditions.checkNotNull(field);
        Preconditions.checkNotNull(path);
        this.field = field;
        this.path = path;
        this.wildcard = wildcard;
    }

    @Override
    public String toQuery() {
        // The * is appended after escaping so it stays a wildcard; the path "a b" with the flag
        // set becomes <field>:a\ b*.
        return field.getFieldName() 
             + ":" 
             + ClientUtils.escapeQueryChars(replaceSeparators(path.toString(), "/"))
             + (wildcard ? "*" : "");
    }
}

/*
 * Checks the browser's filtering in two places. TextMatcher is tested on names containing brackets
 * and dots. The node filters from MediaFilter.newNodeFilter are tested on a ViewItem built from a
 * SolrDocument.
 */
package de.lanteno.mediatool.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.media.components.index.DocumentMapper;
import de.lanteno.media.components.index.EntryType;
import de.lanteno.media.components.index.MetadataField;

import java.util.Date;

import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.Test;

/**
 * The browser's search text matches its characters as typed, with only '*' standing for any
 * characters; its compatibility filter keeps the files of the chosen kind.
 */
class MediaFilterTest {

    @Test
    void searchTextWithBracketsAndDotsMatchesLiterally() {
        // Besides the brackets and the dot, "clip" matches "Clip", so letter case does not prevent
        // a match.
        assertTrue(new TextMatcher("clip (1).mov").matches("Clip (1).mov"));
        // The name lacks the dot of the search text, and the test expects no match.
        assertFalse(new TextMatcher("a.mov").matches("clip_amov"));
    }

    @Test
    void compatibleFilesModeKeepsACompatibleClip() {
        // The document carries the fields the item is built from: entry type ITEM, name, size,
        // content type video/quicktime and a last-indexed date for AVFoundation metadata.
        SolrDocument doc = new SolrDocument();
        doc.setField(MetadataField.entryType.getFieldName(), EntryType.ITEM.name());
        doc.setField(MetadataField.name.getFieldName(), "clip.mov");
        doc.setField(MetadataField.fileSize.getFieldName(), 4L);
        doc.setField(MetadataField.contentType.getFieldName(), "video/quicktime");
        doc.setField(MetadataField.avFoundationMetadataLastIndexed.getFieldName(), new Date());
        ViewItem clip = new ViewItem(DocumentMapper.toItem(doc), null);
        // The two modes split this clip oppositely: COMPATIBLE_FILES keeps it and
        // INCOMPATIBLE_FILES drops it.
        assertTrue(MediaFilter.newNodeFilter(CompatibilityMode.COMPATIBLE_FILES).apply(clip));
        assertFalse(MediaFilter.newNodeFilter(CompatibilityMode.INCOMPATIBLE_FILES).apply(clip));
    }
}

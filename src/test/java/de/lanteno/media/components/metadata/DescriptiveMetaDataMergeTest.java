/*
 * Checks two ways of merging one DescriptiveMetaData into another. Options that merge only the
 * title while overwriting existing values replace the title and leave the description as it was.
 * The default options keep a title that is already set and fill in a description that is null.
 */
package de.lanteno.media.components.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Merging descriptive metadata with the program's MetadataOptions, as pasting and importing
 * metadata do it.
 */
class DescriptiveMetaDataMergeTest {

    /**
     * The helper sets only the title and description, so the two tests compare just those fields.
     */
    private static DescriptiveMetaData metadata(String title, String description) {
        DescriptiveMetaData metadata = new DescriptiveMetaData();
        metadata.setTitle(title);
        metadata.setDescription(description);
        return metadata;
    }

    @Test
    void pastingOnlyTheTitleOverwritesTheTitleAndNothingElse() {
        DescriptiveMetaData target = metadata("Old title", "Kept description");
        // the options PasteMetadataAction builds when only the title field is chosen
        MetadataOptions titleOnly = MetadataOptions.builder().setAll(false)
                .setCopyEmptyValues(true).setOverwriteExisting(true).setMergeTitle(true).build();

        // The source's description differs from the target's, so an unwanted merge of that field
        // would show up as "Other description".
        target.merge(metadata("Interview", "Other description"), titleOnly);

        assertEquals("Interview", target.getTitle());
        assertEquals("Kept description", target.getDescription());
    }

    @Test
    void defaultOptionsOnlyFillEmptyFields() {
        // The null description is the empty field that the default merge is expected to fill.
        DescriptiveMetaData target = metadata("Existing title", null);

        target.merge(metadata("Imported title", "Imported description"), MetadataOptions.createDefault());

        // The imported title is different, so keeping "Existing title" shows the defaults do not
        // overwrite.
        assertEquals("Existing title", target.getTitle());
        assertEquals("Imported description", target.getDescription());
    }
}

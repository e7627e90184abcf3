package de.lanteno.media.components.metadata;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in descriptive metadata fields DescriptiveMetadataStore registers; their keys share the
 * "core." prefix. Title and description are TEXT, rating is RATING, the rest STRING (the same
 * fields as MetadataFields, in FieldSpec form).
 */
public final class DescriptiveKeys {

    public static final FieldSpec TITLE = FieldSpec.of("core.title", FieldType.TEXT);
    public static final FieldSpec DESCRIPTION = FieldSpec.of("core.description", FieldType.TEXT);
    public static final FieldSpec RATING = FieldSpec.of("core.rating", FieldType.RATING);
    public static final FieldSpec SCENE = FieldSpec.of("core.scene", FieldType.STRING);
    public static final FieldSpec SHOT = FieldSpec.of("core.shot", FieldType.STRING);
    public static final FieldSpec TAKE = FieldSpec.of("core.take", FieldType.STRING);
    public static final FieldSpec ANGLE = FieldSpec.of("core.angle", FieldType.STRING);
    public static final FieldSpec REEL = FieldSpec.of("core.reel", FieldType.STRING);
    public static final FieldSpec CAMERA = FieldSpec.of("core.camera", FieldType.STRING);

    private DescriptiveKeys() {
    }

    public static List<FieldSpec> getDefaultKeys() {
        return Arrays.asList(TITLE, DESCRIPTION, RATING, SCENE, SHOT, TAKE, ANGLE, REEL, CAMERA);
    }
}

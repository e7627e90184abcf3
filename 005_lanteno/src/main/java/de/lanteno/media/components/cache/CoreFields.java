/*
 * Defines nine fixed metadata field specs, each pairing a "core." key with a field type: title and
 * description as text, rating as a rating, and scene, shot, take, angle, reel and camera as
 * strings. Both list methods build the same nine specs in the same order.
 */
package de.lanteno.media.components.cache;

import de.lanteno.media.components.metadata.FieldSpec;
import de.lanteno.media.components.metadata.FieldType;

import java.util.Arrays;
import java.util.List;

/**
 * provider for core fields.
 */
public class CoreFields
{

	public static final FieldSpec TITLE = FieldSpec.of("core.title", FieldType.TEXT);

	public static final FieldSpec DESCRIPTION = FieldSpec.of("core.description", FieldType.TEXT);
	
	public static final FieldSpec RATING = FieldSpec.of("core.rating", FieldType.RATING);
	
	public static final FieldSpec SCENE = FieldSpec.of("core.scene", FieldType.STRING);
	
	public static final FieldSpec SHOT = FieldSpec.of("core.shot", FieldType.STRING);

	public static final FieldSpec TAKE = FieldSpec.of("core.take", FieldType.STRING);
	
	public static final FieldSpec ANGLE = FieldSpec.of("core.angle", FieldType.STRING);
	
	public static final FieldSpec REEL = FieldSpec.of("core.reel", FieldType.STRING);
	
	public static final FieldSpec CAMERA = FieldSpec.of("core.camera", FieldType.STRING);

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException; each call builds a new list.
	 */
	public static List<FieldSpec> getFields(){
		return Arrays.asList(TITLE, DESCRIPTION, RATING, SCENE, SHOT,
				TAKE, ANGLE, REEL, CAMERA);	
	}

	/**
	 * Returns the same nine specs in the same order as getFields.
	 */
	public static List<FieldSpec> getAllFields(){
		return Arrays.asList(TITLE, DESCRIPTION, RATING, SCENE, SHOT,
				TAKE, ANGLE, REEL, CAMERA);	
	}
}

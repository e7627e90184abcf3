package de.lanteno.media.components.cache;

import java.util.Arrays;
import java.util.List;

/**
 * provider for core fields.
 */
public class CoreFields
{

	public static final MetadataField TITLE = MetadataField.create("core.title", FieldType.TEXT);

	public static final MetadataField DESCRIPTION = MetadataField.create("core.description", FieldType.TEXT);
	
	public static final MetadataField RATING = MetadataField.create("core.rating", FieldType.RATING);
	
	public static final MetadataField SCENE = MetadataField.create("core.scene", FieldType.STRING);
	
	public static final MetadataField SHOT = MetadataField.create("core.shot", FieldType.STRING);

	public static final MetadataField TAKE = MetadataField.create("core.take", FieldType.STRING);
	
	public static final MetadataField ANGLE = MetadataField.create("core.angle", FieldType.STRING);
	
	public static final MetadataField REEL = MetadataField.create("core.reel", FieldType.STRING);
	
	public static final MetadataField CAMERA = MetadataField.create("core.camera", FieldType.STRING);

	/**
	 * Returns the same nine fields, in the same order, as getAllFields. Each call builds a new
	 * fixed-size list: set works, add and remove throw.
	 */
	public static List<MetadataField> getFields(){
		return Arrays.asList(TITLE, DESCRIPTION, RATING, SCENE, SHOT,
				TAKE, ANGLE, REEL, CAMERA);	
	}

	public static List<MetadataField> getAllFields(){
		return Arrays.asList(TITLE, DESCRIPTION, RATING, SCENE, SHOT,
				TAKE, ANGLE, REEL, CAMERA);	
	}
}

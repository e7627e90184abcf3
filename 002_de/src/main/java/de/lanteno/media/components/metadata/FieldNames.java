/*
 * String keys for the core metadata fields, all sharing the core. prefix.
 */
package de.lanteno.media.components.metadata;

public class FieldNames {

	public static final String
		titleKey = "core.title",
		descriptionKey = "core.description",
		ratingKey = "core.rating",
		sceneKey = "core.scene",
		shotKey = "core.shot",
		takeKey = "core.take",
		angleKey = "core.angle";
	
			
}

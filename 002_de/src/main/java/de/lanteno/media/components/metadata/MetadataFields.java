/*
 * Defines the seven core metadata fields from the FieldNames keys. Title and description are TEXT,
 * rating is RATING, and scene, shot, take and angle are STRING.
 */
package de.lanteno.media.components.metadata;

import java.util.Arrays;
import java.util.List;

public class MetadataFields {
	public static final FieldDefinition
		title = FieldDefinition.create(
			FieldNames.titleKey,
				FieldType.TEXT),
		description = FieldDefinition.create(
			FieldNames.descriptionKey,
				FieldType.TEXT),
		rating = FieldDefinition.create(
			FieldNames.ratingKey,
				FieldType.RATING),
		scene = FieldDefinition.create(
			FieldNames.sceneKey,
				FieldType.STRING),
		shot = FieldDefinition.create(
			FieldNames.shotKey,
				FieldType.STRING),
		take = FieldDefinition.create(
			FieldNames.takeKey,
				FieldType.STRING),
		angle = FieldDefinition.create(
			FieldNames.angleKey,
				FieldType.STRING);

	
	/**
	 * Both list methods return the same seven fields in the same order. Each call wraps a fresh
	 * array in a fixed-size list, so set works but add and remove throw
	 * UnsupportedOperationException.
	 */
	public static List<FieldDefinition> getFields() {
		return Arrays.asList(new FieldDefinition[] { 
			title, 
			description, 
			rating, 
			scene, 
			shot, 
			take, 
			angle
			});
	}

	public static List<FieldDefinition> getFieldList() {
		return Arrays.asList(new FieldDefinition[] { 
			title, 
			description, 
			rating, 
			scene, 
			shot, 
			take, 
			angle
			});
	}
	
}

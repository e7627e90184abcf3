/*
 * Named group of field specs. The list is stored and returned as passed, so later changes the
 * caller makes to it show through getFields.
 */
package de.lanteno.media.components.metadata;

import java.util.List;

public class FieldGroup {
	private final String name;
	private final List<FieldSpec> fields;
	
	public FieldGroup(final String name, final List<FieldSpec> fields) {
		this.name = name;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public List<FieldSpec> getFields() {
		return fields;
	}
}

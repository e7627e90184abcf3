/*
 * Plain mutable bean holding a name, a description and a tag list. All fields start null, and
 * setTags keeps the given list itself, so later changes to that list show through getTags.
 */
package de.lanteno.mediatool;

import java.util.List;

// NO_UCD (use private)
public class Descriptor {

	private String name;
	private String description;
	private List<String> tags;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(final List<String> tags) {
		this.tags = tags;
	}

}

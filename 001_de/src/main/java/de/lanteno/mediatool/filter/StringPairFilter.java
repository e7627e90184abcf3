package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import de.lanteno.media.components.index.MetadataType;

import javax.annotation.Nullable;

/**
 * Matches one descriptive field of an item, named as its ViewItem getter without "get" (Title,
 * Description, Reel, Scene, Shot, Take, Angle, Camera), against a text, ignoring case. An empty
 * text matches every item; an unknown field name matches none.
 */
public class StringPairFilter extends AbstractFilter {

	private final NameMatchMode mode;
	private final String name;
	private final String text;

	public StringPairFilter(NameMatchMode mode, String name, String text) {
		super(MetadataType.DESCRIPTIVE_METADATA);
		this.mode = mode;
		this.name = name;
		this.text = text;
	}

	/** Null for an unknown field name; an unset field reads as empty. */
	@Nullable
	private String fieldOf(ViewItem item) {
		switch (Strings.nullToEmpty(name).toLowerCase()) {
		case "title":
			return Strings.nullToEmpty(item.getTitle());
		case "description":
			return Strings.nullToEmpty(item.getDescription());
		case "reel":
			return Strings.nullToEmpty(item.getReel());
		case "scene":
			return Strings.nullToEmpty(item.getScene());
		case "shot":
			return Strings.nullToEmpty(item.getShot());
		case "take":
			return Strings.nullToEmpty(item.getTake());
		case "angle":
			return Strings.nullToEmpty(item.getAngle());
		case "camera":
			return Strings.nullToEmpty(item.getCamera());
		default:
			return null;
		}
	}

	@Override
	public boolean matches(@Nullable ViewItem item) {
		if (item == null) {
			return false;
		}
		if (Strings.isNullOrEmpty(text)) {
			return true;
		}
		String field = fieldOf(item);
		if (field == null) {
			return false;
		}
		switch (mode) {
		case IS:
			return field.equalsIgnoreCase(text);
		case IS_NOT:
			return !field.equalsIgnoreCase(text);
		case CONTAINS:
			return field.toLowerCase().contains(text.toLowerCase());
		case DOES_NOT_CONTAIN:
			return !field.toLowerCase().contains(text.toLowerCase());
		default:
			return true;
		}
	}
}

/*
 * Lists the contexts a variable may apply in. The six constants built with true are primary, and
 * the other seven are non-primary through the no-argument constructor.
 */
package de.lanteno.mediatool.variables;

public enum VariableContext {
	
	BATCH_RENAME(true),
	TRANSCODING(true),
	EXPORT_MARKERS_AS_STILLS(true),
	EXPORT_SELECTION_AS_STILLS(true),
	BATCH_IMAGE_TRANSFORM(true),
	SUBCLIP_TRANSCODING(true),
	VIDEO,
	AUDIO,
	IMAGE,
	TEXT,
	APPLICATION,
	SINGLE,
	MULTI
	;
	
	private final boolean primary;
	
	private VariableContext() {
		this(false);
	}
	
	private VariableContext(boolean primary) {
		this.primary = primary;
	}
	
	public boolean getPrimary() {
		return primary;
	}
	
}

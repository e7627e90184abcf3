/*
 * Event marking a point in one provider's indexing run: start, finish, or a folder or item limit
 * being exceeded.
 */
package de.lanteno.media.components.index;

public class VolumeIndexRunEvent extends ProviderHolder {
	
	private final RunEventType type;
	
	/**
	 * Origin of the event as a bare Object; toString leaves it out.
	 */
	private final Object source;
	
	public enum RunEventType {
		
		STARTED,
		FINISHED,
		MAX_FOLDERS_EXCEEDED,
		MAX_ITEMS_EXCEEDED
	}

	VolumeIndexRunEvent(VolumeProvider provider, Object source, RunEventType type) {
		super(provider);
		this.source = source;
		this.type = type;
	}

	public Object getSource() {
		return source;
	}

	public RunEventType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "VolumeProviderIndexRunEvent [provider=" + getProvider() + ", type=" + type + "]";
	}

}

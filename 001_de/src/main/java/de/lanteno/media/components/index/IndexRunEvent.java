/*
 * Event about an indexing run on a volume provider: a run event type plus an untyped payload,
 * which toString leaves out.
 */
package de.lanteno.media.components.index;

public class IndexRunEvent extends ProviderHolder {

	private final IndexRunEventType type;
	private final Object payload;

	IndexRunEvent(VolumeProvider owner, Object payload, IndexRunEventType type) {
		super(owner);
		this.payload = payload;
		this.type = type;
	}

	public Object getPayload() {
		return payload;
	}

	public IndexRunEventType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "VolumeProviderIndexRunEvent [provider=" + getProvider() + ", type=" + type + "]";
	}
}

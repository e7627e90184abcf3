/*
 * One occurrence of an essence file in a layer, with start and end times derived from segment
 * frames. A repeated segment produces identical items.
 */
package de.lanteno.media.components.format.imf;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.time.TimeValue;

public class LayerItem {

	private RegularFile item;
	private TimeValue start;
	private TimeValue end;

	public LayerItem(RegularFile item, TimeValue start, TimeValue end) {
		this.item = item;
		this.start = start;
		this.end = end;
	}

	public RegularFile getItem() {
		return item;
	}

	public TimeValue getStart() {
		return start;
	}

	public TimeValue getEnd() {
		return end;
	}
}

/*
 * A predicate over view items that reports which metadata types it relies on and accepts listeners
 * for change notifications.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.MetadataType;

import java.util.List;

public interface MediaFilter extends Predicate<ViewItem> {
	public List<MetadataType> getMediaTypes();
	
	public void addListener(ItemChangeListener2 listener);
	
	public void removeListener(ItemChangeListener2 listener);
}

/*
 * A Guava predicate over ViewItems that also exposes its list of MetadataType items and lets
 * FilterChangeListeners register and unregister.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Predicate;

import de.lanteno.media.components.index.MetadataType;

import java.util.List;

public interface ListenableFilter extends Predicate<ViewItem> {

    List<MetadataType> getItems();

    void addListener(FilterChangeListener listener);

    void removeListener(FilterChangeListener listener);
}

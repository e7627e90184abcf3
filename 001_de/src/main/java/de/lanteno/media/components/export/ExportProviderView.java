/*
 * Adapts an export provider to extraction options by forwarding each setting call to the
 * provider's item at call time, so a later setItem changes what the view returns. Container and
 * markers are always included, and the marker filter is built from the item's default and subclip
 * flags.
 */
package de.lanteno.media.components.export;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.components.metadata.ExtractionOptions;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;

import java.util.List;

class ExportProviderView implements ExtractionOptions {

	final ExportProvider provider;
	
	ExportProviderView(ExportProvider provider) {
		this.provider = provider;
	}
	
	/**
	 * Reads provider.item on each call, so an unset item throws NullPointerException.
	 */
	@Override
	public Dimension2 getKeyFrameDimension() {
		return provider.item.getKeyFrameDimension();
	}

	@Override
	public boolean isUseContainerDimension() {
		return provider.item.isUseContainerDimension();
	}

	@Override
	public Rotation getRotationPolicy() {
		return provider.item.getRotationPolicy();
	}

	@Override
	public ScaleMode getScalingStrategy() {
		return provider.item.getScalingStrategy();
	}

	@Override
	public boolean isExactTimestamps() {
		return provider.item.isExactTimestamps();
	}

	@Override
	public Dimension2 getThumbnailDimension() {
		return provider.item.getThumbnailDimension();
	}

	@Override
	public boolean isIncludeContainer() {
		return true;
	}

	@Override
	public boolean isIncludeMarkers() {
		return true;
	}

	/**
	 * ORs one type predicate per enabled flag: with both flags a marker passes if its type is
	 * default or subclip, and with neither the fallback rejects every marker.
	 */
	@Override
	public Predicate<Marker> getMarkerFilter() {
		List<Predicate<Marker>> filterList = Lists.newArrayList();
		if(provider.item.hasDefault()) {
			filterList.add(MarkerPredicates.byType("default"));
		}
		if(provider.item.hasSubclip()) {
			filterList.add(MarkerPredicates.byType("subclip"));
		}
		return filterList.stream().reduce(Predicates::or).orElse(orig -> false);
	}
}

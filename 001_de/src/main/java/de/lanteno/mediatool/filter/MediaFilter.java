/*
 * Holds the predicates active on a browse panel and turns them into one AND-combined predicate
 * installed on that panel. Callers get the instance through forModel, add or remove predicates,
 * then call refresh, which rebuilds the combined predicate and hands this filter, or null when the
 * list is empty, to the panel. Every method that touches the unsynchronized predicate list first
 * asserts the Swing event dispatch thread. Static factories create the concrete filters, and
 * wildcardToPattern turns user wildcards into regexes.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import de.lanteno.base.DebugDumps;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.FsPath;
import de.lanteno.math.MathUtil;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.swing.ThreadChecks;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines the predicates active on a browse panel into a single filter.
 */
public class MediaFilter implements Predicate<ViewItem> {

	/**
	 * Panel this filter belongs to; refresh pushes the combined result into it.
	 */
	private final BrowsePanel owner;
	/**
	 * Active predicates in insertion order; addPredicate refuses entries that are equal to one
	 * already present, and equals and hashCode compare this list.
	 */
	private List<Predicate<ViewItem>> predicates = new ArrayList<>();
	/**
	 * AND of the predicates as of the last refresh; it is null before the first refresh and
	 * whenever the list was empty at refresh time.
	 */
	private Predicate<? super ViewItem> combined;
	
	static Logger LOG = LoggerFactory.getLogger(MediaFilter.class);
	
	private MediaFilter(BrowsePanel owner) {
		this.owner = owner;
	}

	/**
	 * Null and duplicate predicates are ignored silently, and a newly added AbstractFilter is told
	 * it became active; matching changes only after refresh.
	 */
	public void addPredicate(Predicate<ViewItem> predicate) {
		ThreadChecks.assertEventDispatchThread();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Adding predicate " + predicate + " from " + DebugDumps.getCurrentStackTraceString(2, 6));
		}
		if (predicate == null) {
			return;
		}
		// contains uses equals, so two TextFilters with the same text count as one.
		if (predicates.contains(predicate)) {
			return;
		}
		predicates.add(predicate);
		if (predicate instanceof AbstractFilter) {
			((AbstractFilter) predicate).fireActivated();
		}
		LOG.trace("predicates in instance " + System.identityHashCode(this) + " now: " + predicates);
	}

	/**
	 * Removes one predicate by equals and notifies AbstractFilter instances of deactivation; like
	 * adding, it takes effect on the next refresh.
	 */
	public void removePredicate(Predicate<ViewItem> predicate) {
		ThreadChecks.assertEventDispatchThread();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Removing predicate " + predicate + " from " + DebugDumps.getCurrentStackTraceString(2, 6));
		}
		predicates.remove(predicate);
		if (predicate instanceof AbstractFilter) {
			((AbstractFilter) predicate).fireDeactivated();
		}
		LOG.trace("predicates in instance " + System.identityHashCode(this) + " now: " + predicates);
	}

	/**
	 * Removes every predicate whose class is categoryClass or a subclass of it, using the iterator
	 * so the list can change during the loop; a null class removes nothing, and removed filters
	 * get no fireDeactivated call.
	 */
	public void removePredicates(Class<? extends Predicate<ViewItem>> categoryClass) {
		ThreadChecks.assertEventDispatchThread();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Removing all predicates from " + DebugDumps.getCurrentStackTraceString(2, 6));
		}
		for (Iterator<Predicate<ViewItem>> it = predicates.iterator(); it.hasNext();) {
			Class<?> subPredicateClass = it.next().getClass();
			if (categoryClass != null) {
				if (categoryClass.isAssignableFrom(subPredicateClass)) {
					it.remove();
				}
			}
		}
		LOG.trace("predicates in instance " + System.identityHashCode(this) + " now: " + predicates);
	}

	/**
	 * Returns the live list, not a copy; edits made through it skip the duplicate check and the
	 * activation callbacks.
	 */
	public List<Predicate<ViewItem>> getPredicates() {
		ThreadChecks.assertEventDispatchThread();
		return predicates;
	}

	/**
	 * First result of findPredicates in list order, or null when no predicate has that type.
	 */
	public <T extends Predicate<ViewItem>> T findPredicate(Class<T> predicateCategoryClass) {
		ThreadChecks.assertEventDispatchThread();
		List<T> list = findPredicates(predicateCategoryClass);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	public <T extends Predicate<ViewItem>> List<T> findPredicates(Class<T> predicateCategoryClass) {
		ThreadChecks.assertEventDispatchThread();
		List<T> list = new ArrayList<>();
		for (Predicate<ViewItem> existingPredicate : predicates) {
			Class<?> existingPredicateClass = existingPredicate.getClass();
			// isAssignableFrom also accepts subclasses, so asking for a base class returns the
			// instances of all its subclasses as well.
			if (predicateCategoryClass.isAssignableFrom(existingPredicateClass)) {
				list.add(predicateCategoryClass.cast(existingPredicate));
			}
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Predicate<ViewItem> p : predicates) {
			b.append(p).append(" ");
		}
		return b.toString();
	}

	/**
	 * Reuses the MediaFilter already installed on the panel; otherwise it returns a fresh one that
	 * the panel doesn't receive until refresh is called on it.
	 */
	public static MediaFilter forModel(BrowsePanel model) {
		ThreadChecks.assertEventDispatchThread();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Getting filter from " + DebugDumps.getCurrentStackTraceString(2, 6));
		}
		Predicate<? super ViewItem> predicate = model.getFilter();
		if (predicate instanceof MediaFilter) {
			return (MediaFilter) predicate;
		} else {
			MediaFilter ff = new MediaFilter(model);
			LOG.trace("Returning new instance " + System.identityHashCode(ff));
			return ff;
		}
	}

	/**
	 * Two filters are equal when their predicate lists hold equal elements in the same order;
	 * because the list is mutable, the hash changes as predicates are added or removed.
	 */
	@Override
	public boolean equals(Object obj) {
		ThreadChecks.assertEventDispatchThread();
		if (obj == null || (!(obj instanceof MediaFilter))) {
			return false;
		}
		MediaFilter ff = (MediaFilter) obj;
		return predicates.equals(ff.predicates);
	}

	@Override
	public int hashCode() {
		ThreadChecks.assertEventDispatchThread();
		return predicates.hashCode();
	}

	/**
	 * Requires an earlier refresh that found at least one predicate; otherwise combined is null
	 * and checkArgument throws IllegalArgumentException.
	 */
	public boolean matches(ViewItem item) {
		ThreadChecks.assertEventDispatchThread();
		Preconditions.checkArgument(combined != null);
		return combined.apply(item);
	}

	/**
	 * Must be called after changes to the list before those changes affect matching.
	 */
	public void refresh() {
		ThreadChecks.assertEventDispatchThread();
		if (predicates.isEmpty()) {
			combined = null;
		} else {
			// Guava's Predicates.and copies the list, so later list changes need another refresh;
			// an item matches only if every predicate accepts it.
			combined = Predicates.and(predicates);
		}
		// Installs null when the list is empty, because matches on this instance would fail
		// without a combined predicate.
		owner.setFilter(combined == null ? null : this);
	}

	// ---------------------------------------------------------------------------------------------
	// Helper methods
	// ---------------------------------------------------------------------------------------------

	static Pattern wildcardToPattern(String s) {
		// Lowercases the text, then pads it with ".*" on both sides so the pattern matches
		// anywhere, e.g. "clip" becomes ".*\Qclip\E.*".
		s = s.toLowerCase();
		s = Pattern.quote(s);
		// Each * ends the quoted literal, inserts .* and reopens quoting; e.g. "a*b" becomes
		// \Qa\E.*\Qb\E and, after padding, matches any text that contains a followed later by b.
		s = s.replace("*", "\\E.*\\Q");
		s = ".*" + s + ".*";
		// DOTALL lets .* span line breaks; the pattern is case-sensitive, so its letters match
		// only lowercase text.
		return Pattern.compile(s, Pattern.DOTALL);
	}

	// ---------------------------------------------------------------------------------------------
	// Factory methods
	// ---------------------------------------------------------------------------------------------

	static TextFilter newTextFilter(String text) {
		// Null or empty text yields no filter, which addPredicate then ignores.
		if (Strings.isNullOrEmpty(text)) {
			return null;
		} else {
			return new TextFilter(text);
		}
	}

	/**
	 * A null directory yields no filter; isNesting is passed through unchanged to PathFilter.
	 */
	public static PathFilter newSourceFilter(FsPath dir, boolean isNesting) {
		if (dir == null) {
			return null;
		} else {
			return new PathFilter(dir, isNesting);
		}
	}

	public static FileSizeFilter newNumericFilter(double value, ByteUnit unit, SizeMatchMode matchMode) {
		return new FileSizeFilter(value, unit, matchMode);
	}

	public static ListenableFilter newRoundedDoubleFilter(double value, NumericMatchMode numericMatchMode) {
		return new RoundedDoubleFilter(numericMatchMode, value, MetadataType.TECHNICAL_METADATA);
	}

	/**
	 * Wraps a frame-rate test and the scan option in a PredicateFilter that needs technical
	 * metadata. With no option, or with the ANY type, the inner test is a ConstraintFilter that
	 * needs no metadata; otherwise the rate comes from value for CUSTOM or from the option's
	 * preset rate for PRESET.
	 */
	static ListenableFilter newOptionalFloatFilter(@Nullable FrameRateOption optatomFramerateOption, @Nullable ScanTypeOption scanOption,
			Float value, NumericMatchMode matchMode, FrameRateMode frMode) {
		AbstractFilter floatFilter;
		if (optatomFramerateOption == null || FrameRateFilterType.ANY.equals(optatomFramerateOption.type)) {
			floatFilter = new ConstraintFilter(new MetadataType[0], frMode);
		} else {
			Float f = null;
			if (optatomFramerateOption.type == FrameRateFilterType.CUSTOM) {
				f = value;
			} else if (optatomFramerateOption.type == FrameRateFilterType.PRESET) {
				f = optatomFramerateOption.frameRate.floatValue();
			}
			// The chosen rate goes through MathUtil.roundTo with 2 digits before it reaches
			// RoundedNumericFilter.
			float roundedF = (float) MathUtil.roundTo(f.floatValue(), 2);
			floatFilter = new RoundedNumericFilter(matchMode, roundedF,
					new MetadataType[] {MetadataType.TECHNICAL_METADATA}, frMode);
		}
		

		// The outer filter receives the raw option, the scan option and the match mode alongside
		// the inner test.
		return new PredicateFilter(new MetadataType[] {MetadataType.TECHNICAL_METADATA},
				optatomFramerateOption, scanOption, matchMode, floatFilter);
	}

	public static DateFilter2 newDateRangeFilter(DateField dateField, DateMatchMode2 matchMode, Date dateFrom, Date dateTo) {
		return new DateFilter2(dateField, matchMode, dateFrom, dateTo);
	}

	public static RatingFilter newPairFilter(RatingMatchMode matchMode, RatingLevel r) {
		return new RatingFilter(matchMode, r);
	}

	public static StringPairFilter newStringPairFilter(NameMatchMode nameMatchMode, String name, String value) {
		return new StringPairFilter(nameMatchMode, name, value);
	}

	public static DateFilter newDateFilter(Date date, DateMatchMode mode) {
		return new DateFilter(date, mode);
	}

	public static DelegatingFilter newDelegatingFilter(ViewerFilter vf) {
		return new DelegatingFilter(vf);
	}

	public static TagFilter newTagFilter(TagMatchMode tagMode, MediaItemId tag) {
		return new TagFilter(tagMode, tag);
	}

	public static MetadataPresenceFilter newFlagFilter(boolean expectedValue) {
		return new MetadataPresenceFilter(expectedValue);
	}

	public static FlagFilter newInverseFlagFilter(boolean expectedValue) {
		return new FlagFilter(expectedValue);
	}

	public static ListenableFilter newScaledDoubleFilter(double value, NumericMatchMode matchMode) {
		return new FloorNumericFilter(matchMode, value, MetadataType.TECHNICAL_METADATA);
	}

	public static ListenableFilter newExactDoubleFilter(double value, NumericMatchMode matchMode) {
		return new DirectNumericFilter(matchMode, value, MetadataType.TECHNICAL_METADATA);
	}

	public static ListenableFilter newMediaTimeFilter(VideoCodec videoCodec, NumericMatchMode matchMode) {
		return new CodecFilter2(new MetadataType[] {MetadataType.TECHNICAL_METADATA}, videoCodec, matchMode);
	}

	public static ListenableFilter newContainerFilter(StreamCodec streamCodec, NumericMatchMode matchMode) {
		return new FormatFilter(new MetadataType[] {MetadataType.TECHNICAL_METADATA}, streamCodec, matchMode);
	}

	public static ListenableFilter newStreamFilter(Resolution resolution, NumericMatchMode matchMode) {
		return new ResolutionFilter(new MetadataType[] {MetadataType.TECHNICAL_METADATA}, resolution, matchMode);
	}

	public static ListenableFilter newCodecFilter(PixelFormat codec, NumericMatchMode matchMode) {
		return new CodecFilter(new MetadataType[] {MetadataType.TECHNICAL_METADATA}, codec, matchMode);
	}

	public static ListenableFilter newEssenceFilter(EssenceRole role) {
		return new EssenceFilter(new MetadataType[0], role);
	}

	public static ListenableFilter newNodeFilter(CompatibilityMode value) {
		return new CompatibilityFilter(value);
	}

	public static FolderFilter newTripleFilter(FolderScope whereOption, TextMatchMode matchMode, String pattern) {
		return new FolderFilter(whereOption, matchMode, pattern);
	}

	public static SpanFilter newSpanFilter(SpanMode archiveMode) {
		return new SpanFilter(archiveMode);
	}

	/**
	 * Guava entry point; it has the same precondition as matches, so the filter must have been
	 * refreshed with predicates first.
	 */
	@Override
	public boolean apply(ViewItem input) {
		return matches(input);
	}


}

/*
 * Holds the list of item predicates for one BrowseController and serves as that controller's
 * filter. Callers get the instance through forModel, change the list with add, remove or
 * removeAllOfType, then call rebuild. rebuild ANDs the list into combined and installs this
 * manager on the controller, or clears the controller's filter when the list is empty. matches and
 * apply evaluate only combined, so list changes take effect only after rebuild. Most methods first
 * call checkEdt, and the static factories create the individual filters that go into the list.
 */
package de.lanteno.mediatool.filter;

import static de.lanteno.media.components.mm.ItemDataType.TECHNICAL_METADATA;
import static de.lanteno.swing.LookAndFeelGuard.checkEdt;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;

import de.lanteno.base.StackTraces;
import de.lanteno.math.Rounding;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.components.cache.Tag;
import de.lanteno.media.components.container.EssenceType;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.resource.ByteUnit;
import de.lanteno.content.FsPath;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter-Collection / Model.
 * Accessible on EDT.
 */
public class FilterManager implements Predicate<ViewItem> {

	/**
	 * Its getFilter is how forModel finds an existing manager, and rebuild sets its filter.
	 */
	private final BrowseController model;
	
	private List<Predicate<ViewItem>> predicates = new ArrayList<>();
	/**
	 * AND of the list as of the last rebuild; null before any rebuild, or when the list was empty
	 * at that rebuild.
	 */
	private Predicate<? super ViewItem> combined;
	
	static Logger log = LoggerFactory.getLogger(FilterManager.class);

	private FilterManager(BrowseController model) {
		this.model = model;
	}

	public void add(Predicate<ViewItem> predicate) {
		checkEdt();
		// The guard avoids building the caller info string when trace logging is off.
		if (log.isTraceEnabled()) {
			log.trace("Adding predicate " + predicate + " from " + StackTraces.callerInfo(2, 6));
		}
		// Null and entries already present by equals are ignored, so adding an equal filter twice
		// leaves a single entry.
		if (predicate != null && !predicates.contains(predicate)) {
			predicates.add(predicate);
			if (predicate instanceof AbstractMediaFilter) {
				((AbstractMediaFilter) predicate).notifyDeactivated();
			}
			log.trace("predicates in instance " + System.identityHashCode(this) + " now: " + predicates);
		}
	}

	public void remove(Predicate<ViewItem> predicate) {
		checkEdt();
		if (log.isTraceEnabled()) {
			log.trace("Removing predicate " + predicate + " from " + StackTraces.callerInfo(2, 6));
		}
		predicates.remove(predicate);
		if (predicate instanceof AbstractMediaFilter) {
			((AbstractMediaFilter) predicate).notifyActivated();
		}
		log.trace("predicates in instance " + System.identityHashCode(this) + " now: " + predicates);
	}

	public void removeAllOfType(Class<? extends Predicate<ViewItem>> type) {
		checkEdt();
		if (log.isTraceEnabled()) {
			log.trace("Removing all predicates from " + StackTraces.callerInfo(2, 6));
		}
		// Removing through the iterator keeps the loop valid while entries are dropped. Every
		// entry whose class is type or a subclass of it goes, and a null type removes nothing.
		for (Iterator<Predicate<ViewItem>> piter = predicates.iterator(); piter.hasNext();) {
			final Class<?> entryClass = piter.next().getClass();
			if (type != null && type.isAssignableFrom(entryClass)) {
				piter.remove();
			}
		}
		log.trace("predicates in instance " + System.identityHashCode(this) + " now: " + predicates);
	}

	public List<Predicate<ViewItem>> getPredicates() {
		checkEdt();
		// The live list is returned, not a copy, so changes made through it skip add's duplicate
		// check and take effect only after rebuild.
		return predicates;
	}

	public <T extends Predicate<ViewItem>> T getFirst(Class<T> type) {
		checkEdt();
		List<T> all = getAll(type);
		if (all.size() > 0) {
			// The first entry of that type in list order; null when there is none.
			return all.get(0);
		} else {
			return null;
		}
	}

	public <T extends Predicate<ViewItem>> List<T> getAll(Class<T> type) {
		checkEdt();
		List<T> filtered = new ArrayList<>();
		for (Predicate<ViewItem> entry : predicates) {
			// Subclasses count as matches, so a type argument picks up its own class and every
			// class derived from it.
			if (type.isAssignableFrom(entry.getClass())) {
				filtered.add(type.cast(entry));
			}
		}
		return filtered;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Predicate<ViewItem> p : predicates) {
			sb.append(p).append(" ");
		}
		return sb.toString();
	}

	public static FilterManager forModel(BrowseController model) {
		checkEdt();
		if (log.isTraceEnabled()) {
			log.trace("Getting filter from " + StackTraces.callerInfo(2, 6));
		}
		// Reusing the manager already installed on the controller lets repeated calls share one
		// list. A new manager is not installed here; it only becomes the filter after rebuild runs
		// with a non-empty list.
		final Predicate<ViewItem> filter = model.getFilter();
		if (filter instanceof FilterManager) {
			return (FilterManager) filter;
		} else {
			final FilterManager fm = new FilterManager(model);
			log.trace("Returning new instance " + System.identityHashCode(fm));
			return fm;
		}
	}

	@Override
	public boolean equals(Object obj) {
		checkEdt();
		if (obj == null || !(obj instanceof FilterManager)) {
			return false;
		} else {
			FilterManager fm = (FilterManager) obj;
			// Equality is the order-sensitive equality of the predicate lists only; the controller
			// is not compared. hashCode uses the same list, so the two stay consistent.
			return predicates.equals(fm.predicates);
		}
	}

	@Override
	public int hashCode() {
		checkEdt();
		return predicates.hashCode();
	}
	
	public boolean matches(ViewItem mediaItem) {
		checkEdt();
		// Precondition: rebuild must have run with a non-empty list, otherwise checkArgument
		// throws IllegalArgumentException.
		Preconditions.checkArgument(combined != null);
		return combined.apply(mediaItem);
	}

	public void rebuild() {
		checkEdt();
		// Guava's Predicates.and copies the list, so later add or remove calls change nothing
		// until the next rebuild. An empty list sets the controller's filter to null instead of
		// installing a manager whose matches would throw.
		combined = predicates.isEmpty() ? null : Predicates.and(predicates);
		model.setFilter(combined == null ? null : this);
	}

	/**
	 * Each * becomes .*, and .* is added at either end where missing. For example, 'clip*' becomes
	 * 'clip.*' and then '.*clip.*', which fully matches any text containing 'clip'. Only the
	 * pattern is lowercased and only DOTALL is set.
	 */
	private static Pattern wildcardPattern(String wildcard) {
		String regex = wildcard.toLowerCase().replaceAll("\\*", ".*").replaceAll("\\.", "\\.");
		if (!regex.startsWith(".*")) {
			regex = ".*" + regex;
		}
		if (!regex.endsWith(".*")) {
			regex = regex + ".*";
		}
		Pattern p = Pattern.compile(regex, Pattern.DOTALL);
		return p;
	}

	static TextFilter nameFilter(String wildcardString) {
		// Null or empty input yields null rather than a filter, which add then ignores.
		return Strings.isNullOrEmpty(wildcardString) ? null : new TextFilter(wildcardString);
	}

	/*
	 * ===================================================================
	 * ==================================== { entity predicate }
	 */
	public static FolderFilter entityPredicate(FsPath path, boolean fuzzy) {
		// A null path gives no filter, which add skips.
		return path == null ? null : new FolderFilter(path, fuzzy);
	}

	public static SizeFilter comparisonPredicate(double value, ByteUnit unit, SizeMatchMode dir) {
		return new SizeFilter(value, unit, dir);
	}

	public static ListenableFilter numericPredicate(double size, NumericMatchMode mode) {
		// Unlike rangePredicate, no fixed or variable restriction applies, and the frame rate goes
		// through MathUtil.roundTo with 3 instead of 2.
		return new RoundedMeasureCriterion(mode, size, TECHNICAL_METADATA);
	}

	static ListenableFilter rangePredicate(@Nullable FrameRateFilterOption frameRateFilterType, @Nullable ScanTypeFilterOption scanTypeFilterType, Float customValue, NumericMatchMode mode, FrameRateKind fixedVariable) {
		AbstractMediaFilter criterion;
		// Without a concrete frame rate (null option or ANY), the inner check only tests fixed
		// versus variable rate. CUSTOM uses customValue and PRESET the preset's rate. Either way
		// the result is wrapped in CombinedCriterion, which adds the scan-type test.
		if (frameRateFilterType == null || FrameRateFilterType.ANY.equals(frameRateFilterType.type)) {
			criterion = new LengthModePredicate(new MetadataType[] {}, fixedVariable);
		} else {
			Float boundValue = null;
			if (frameRateFilterType.type == FrameRateFilterType.CUSTOM) {
				boundValue = customValue;
			} else if (frameRateFilterType.type == FrameRateFilterType.PRESET) {
				boundValue = frameRateFilterType.frameRate.floatValue();
			}
			// The bound goes through Rounding.round with 2, and BoundedMeasureCriterion passes the
			// item's rate through MathUtil.roundTo with the same 2.
			criterion = new BoundedMeasureCriterion(mode, Rounding.round(boundValue, 2), new MetadataType[] {TECHNICAL_METADATA}, fixedVariable);
		}
		return new CombinedCriterion(new MetadataType[] {TECHNICAL_METADATA}, 
			frameRateFilterType, scanTypeFilterType, mode, criterion);
	}

	public static DateFilter2 dateRangePredicate(DateType type, DateMatchMode2 mode, Date from, Date to) {
		return new DateFilter2(type, mode, from, to);
	}

	public static RatingFilter compareCriterion(CompareOperator comparison, RatingLevel rating) {
		return new RatingFilter(comparison, rating);
	}

	public static StringMatchPredicate stringPredicate(TextMatchMode2 mode, String contained, String startingFrom) {
		return new StringMatchPredicate(mode, contained, startingFrom);
	}

	public static DateFilter dateComparisonPredicate(Date date, DateMatchMode dateMatchMode) {
		return new DateFilter(date, dateMatchMode);
	}

	public static MatchModePredicate matchModePredicate(MatchMode mode, boolean onlySubClips,
	boolean includeMaster, boolean withFlagSet) {
		return new MatchModePredicate(mode, onlySubClips, includeMaster, withFlagSet);
	}

	public static ListenableFilter lowerBoundPredicate(double size, NumericMatchMode mode) {
		return new LowerBoundCriterion(mode, size, TECHNICAL_METADATA);
	}

	public static ListenableFilter upperBoundPredicate(double size, NumericMatchMode mode) {
		return new UpperBoundCriterion(mode, size, TECHNICAL_METADATA);
	}

	public static ListenableFilter streamPredicate(MediaFormats fmt, NumericMatchMode matchMode) {
		return new MediaTypeFilter(new MetadataType[] {TECHNICAL_METADATA}, fmt, matchMode);
	}

	public static ListenableFilter formatPredicate(ContainerFormat fmt, NumericMatchMode matchMode) {
		return new ContainerFormatFilter(new MetadataType[] {TECHNICAL_METADATA}, fmt, matchMode);
	}

	public static ListenableFilter codecPredicate(ImageSize reference, NumericMatchMode matchMode) {
		return new ResolutionFilter(new MetadataType[] {TECHNICAL_METADATA}, reference, matchMode);
	}

	public static ListenableFilter valueEqualsPredicate(PixelFormat targetValue, NumericMatchMode mode) {
		return new EqualityPredicate(new MetadataType[] {TECHNICAL_METADATA}, targetValue, mode);
	}

	public static ListenableFilter statusPredicate(EssenceType matchStatus) {
		// The status filter declares no required metadata types, unlike the technical-metadata
		// factories around it.
		return new StatusPredicate(new MetadataType[] {}, matchStatus);
	}

	public static ListenableFilter wrapperPredicate(CompatibilityMode matchMode) {
		return new CompatibilityFilter(matchMode);
	}

	public static FolderFilter2 textPredicate(FolderMatchMode mode, TextMatchMode mode2, String search) {
		return new FolderFilter2(mode, mode2, search);
	}

	public static SpanFilter groupPredicate(GroupKind group) {
		return new SpanFilter(group);
	}

	public static TagFilter fieldPredicate(FieldKind collectionType, Tag field) {
		return new TagFilter(collectionType, field);
	}

	public static FileMatchPredicate fileMatcherPredicate(ViewerFilter matcher) {
		return new FileMatchPredicate(matcher);
	}

	@Override
	public boolean apply(Object input) {
		// The cast makes a non-ViewItem argument throw ClassCastException, and evaluation goes
		// through matches with its rebuild precondition.
		return matches((ViewItem) input);
	} 
}

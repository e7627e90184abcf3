/*
 * Base for filters that compare one number per item against a fixed value. Subclasses supply the
 * number through getValue, and a null result rejects the item in every mode.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.mediamanager.DataCategory;

import java.util.Arrays;
import java.util.List;

abstract class NumericFilter extends Filter {
	private final NumericMatchMode mode;
	private final double value;
	private List<DataCategory> types;

	protected NumericFilter(NumericMatchMode mode, double value, DataCategory... types) {
		super(types);
		this.mode = mode;
		this.value = value;
		this.types = Arrays.asList(types);
	}

	protected abstract Double getValue(BrowseItem item);

	public boolean matches(BrowseItem item) {
		Double value = getValue(item);

		if (value != null) {
			switch (this.mode) {
				case IS_NOT:
					// The boxed Double is unboxed here, so these comparisons use exact primitive
					// values; for example, 2.0 and 2.0000001 count as different.
					return value != this.value;
				case IS:
					return value == this.value;
				case AT_LEAST:
					return value >= this.value;
				case AT_BEST:
					// AT_BEST acts as at most: a value of 3 passes a limit of 5, and so does
					// exactly 5.
					return value <= this.value;
			}
		}

		return false;
	}

	public boolean apply(Object object) {
		return matches((BrowseItem) object);
	}
}

/*
 * Multi-edit field for the rating, backed by one lazily built rating widget whose changes flow
 * back through a listener.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.ratingtagging.RatingWidget;

import java.awt.Component;

class RatingField extends MultiEditField {

	final EditMultipleDialog parent;

	RatingWidget editor;

	public RatingField(EditMultipleDialog parent, String fieldName, Rating originalValue) {
		super(parent, fieldName, originalValue);
		this.parent = parent;
	}

	protected RatingWidget getEditor() {
		// Built on first use, so initEditor and createEditor share one widget; a null original
		// value, as when files disagree, starts it as UNRATED.
		if (editor == null) {
			editor = new RatingWidget(originalValue != null ? (Rating) originalValue : Rating.UNRATED);
		}
		return editor;
	}

	protected Rating getRating() {
		return getEditor().getRating();
	}

	@Override
	protected void initEditor() {
		getEditor().addRatingListener(new RatingChangeListener(this));
	}

	@Override
	protected Component createEditor() {
		return getEditor();
	}

	@Override
	protected Object getValue() {
		return getRating();
	}

}

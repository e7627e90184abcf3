/*
 * Swing editor for a width-by-height Resolution, made of two integer fields and an "x" label that
 * are built on the first call that needs them. When an AspectRatio converter is set, editing one
 * field recomputes the other from it. After either edit the two values form a Resolution, and a
 * "value" property change fires if it differs from the stored size. Before the components exist,
 * size and the enabled flag are only stored; they are applied when the components are built.
 */
package de.lanteno.media.widgets;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Resolution;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.autocomplete.IntTextField;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResolutionPanel {

	public static final String VALUE_PROPERTY = "value";

	private IntTextField widthSpinner;

	private IntTextField heightSpinner;

	private JLabel separatorLabel;

	private AspectRatio converter;

	private JPanel panel;

	private Resolution size;

	private final int widthMin;

	private final int widthMax;

	private final int heightMin;

	private final int heightMax;

	private boolean enabled = true;

	private boolean initialized;

	private Logger logger = LoggerFactory.getLogger(getClass().getName());

	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public ResolutionPanel(Resolution size, int widthMin, int widthMax, int heightMin, int heightMax) {
		this.size = size;
		this.widthMin = widthMin;
		this.widthMax = widthMax;
		this.heightMin = heightMin;
		this.heightMax = heightMax;
	}

	public ResolutionPanel(Resolution size) {
		// The default bounds allow 1 to 9999 for both width and height.
		this(size, 1, 9999, 1, 9999);
	}

	public void addPropertyChangeListener(PropertyChangeListener propListener) {
		changeSupport.addPropertyChangeListener(propListener);
	}

	public void addPropertyChangeListener(String propName, PropertyChangeListener propListener) {
		changeSupport.addPropertyChangeListener(propName, propListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener propListener) {
		changeSupport.removePropertyChangeListener(propListener);
	}

	public void removePropertyChangeListener(String propName, PropertyChangeListener propListener) {
		changeSupport.removePropertyChangeListener(propName, propListener);
	}

	private void createSpinners() {
		widthSpinner = new IntTextField(maxDigits(widthMax), widthMin, widthMax);
		widthSpinner.addPropertyChangeListener("value",
		((evt) -> {
			if(converter != null && widthSpinner.getValue() != null) {
				Integer h = heightSpinner.getValue();
				Integer w = widthSpinner.getValue();
				int ih = converter.heightForWidth(w);
				// h != ih unboxes h, so the null test before it prevents a NullPointerException
				// when the height field is empty.
				if(h == null || h != ih) {
					heightSpinner.setValue(ih);
				}
			}
			updateSize();
		}));
		heightSpinner = new IntTextField(maxDigits(heightMax), heightMin, heightMax);
		heightSpinner.addPropertyChangeListener("value",
		((evt) -> {
			if(converter != null && heightSpinner.getValue() != null) {
				Integer h = heightSpinner.getValue();
				Integer w = widthSpinner.getValue();
				int iw = converter.widthForHeight(h);
				// Same unboxing guard as for the height, with w compared against the width derived
				// from the height.
				if(w == null || w != iw) {
					widthSpinner.setValue(iw);
				}
			}
			updateSize();
		}));
		if(size != null) {
			widthSpinner.setValue(size.getWidth());
			heightSpinner.setValue(size.getHeight());
		}
		separatorLabel = new JLabel("x");
		initialized = true;
		// initialized is set first, so this call reaches the components instead of only storing
		// the flag kept while uninitialised.
		setEnabled(enabled);
	}

	public void setEnabled(boolean enabled) {
		// Once initialised, only the components change and the enabled field keeps its old value.
		if(initialized) {
			ComponentUtils.setEnabledAll(enabled, widthSpinner, separatorLabel, heightSpinner);
		}
		else {
			this.enabled = enabled;
		}
	}

	private int maxDigits(int value) {
		Preconditions.checkArgument(value > 0, "negative max value");
		// Number of decimal digits plus one. For 9999, floor(log10 9999) + 2 = 5; for 100 it is 4.
		// Any value of 10000 or more gives 6. The check rejects zero as well as negatives.
		return value < 10000 ? (int) Math.log10(value) + 2 : 6;
	}

	private void ensureInitialized() {
		if(!initialized) {
			createSpinners();
		}
	}

	public JComponent getComponent() {
		ensureInitialized();
		if(panel == null) {
			// Built once and reused; zero insets keep the fields aligned with the surrounding
			// components.
			panel = new JPanel(new MigLayout(new LC().insetsAll("0")));
			panel.add(widthSpinner);
			panel.add(separatorLabel);
			panel.add(heightSpinner);
		}
		return panel;
	}

	public JComponent getWidthSpinner() {
		ensureInitialized();
		return widthSpinner;
	}

	public JComponent getSeparatorLabel() {
		ensureInitialized();
		return separatorLabel;
	}

	public JComponent getHeightSpinner() {
		ensureInitialized();
		return heightSpinner;
	}

	public Resolution getSize() {
		if(initialized) {
			// Re-reads the fields first, so the result matches their current values.
			updateSize();
		}
		return size;
	}

	public AspectRatio getConverter() {
		return converter;
	}

	public void setConverter(AspectRatio converter) {
		this.converter = converter;
	}

	public void setSize(Resolution size) {
		this.size = size;
		if(initialized) {
			if(size != null) {
				widthSpinner.setValue(size.getWidth());
				heightSpinner.setValue(size.getHeight());
			}
			else {
				// size is already null here, and updateSize will not replace it until both fields
				// hold values again.
				widthSpinner.setValue(null);
				heightSpinner.setValue(null);
			}
		}
	}

	private void updateSize() {
		Integer w = widthSpinner.getValue();
		Integer h = heightSpinner.getValue();
		// A half-filled pair leaves size unchanged and fires nothing.
		if(w != null && h != null) {
			Resolution v = Resolution.of(w, h);
			// Fires only on a real change, passing the previous size, which may be null, as the
			// old value.
			if(!v.equals(size)) {
				logger.debug("updating value to " + w + "x" + h);
				Resolution oldValue = size;
				size = v;
				changeSupport.firePropertyChange(VALUE_PROPERTY, oldValue, size);
			}
		}
	}

}

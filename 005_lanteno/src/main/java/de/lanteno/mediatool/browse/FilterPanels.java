/*
 * Builds the editor row for each kind of browse filter, one static factory method per kind. Each
 * method creates a PreviewPanel with a MigLayout, fills it with a label, combo boxes and input
 * fields, and registers listeners that read the current control values. Those listeners pass a
 * filter built by a static FilterFactory method to attach, or call detach when the input stands
 * for no filter. The FilterFactory argument itself only goes to the PreviewPanel constructor. The
 * column strings and the label helpers at the end are shared by all panels, and a few methods
 * select an item last so that a filter is attached as soon as the panel is built.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.Conditions;
import de.lanteno.base.LineSeparators;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioCodecBuilder;
import de.lanteno.media.av.Codecs;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.timing.FrameRate;
import de.lanteno.media.components.cache.CoreFields;
import de.lanteno.media.components.cache.FieldType;
import de.lanteno.media.components.cache.ItemId;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.timecode.TimecodeField;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ItemsComboBoxModel;
import de.lanteno.swing.LayoutSizes;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.text.FloatField;
import de.lanteno.swing.text.TextComponents;
import de.lanteno.util.ByteSize;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterPanels {
	/**
	 * Three unsized MigLayout cells separated by the standard gap; the rating, FCPX and spanning
	 * panels use it as their column constraints.
	 */
	private static final String threeColumns = "[]" + LayoutSizes.GAP + "[]" + LayoutSizes.GAP + "[]";
	/**
	 * Despite the name, this is passed as the column argument of MigLayout: four cells, which is
	 * the usual label, operator, value and unit row.
	 */
	static final String rowConstraints = threeColumns + LayoutSizes.GAP + "[]";
	/**
	 * Five cells, for the date panel, which places six components in a row.
	 */
	private static final String dateRowConstraints = rowConstraints + LayoutSizes.GAP + "[]";
	/**
	 * The four standard cells, then a DPI-scaled gap of 15 and two more gapped cells.
	 */
	static final String wideRowConstraints = rowConstraints + DpiScaler.scale(15) + "[]" + LayoutSizes.GAP + "[]";

	static final Logger log = LoggerFactory.getLogger(FilterPanels.class);

	/**
	 * Size row: label, comparison mode, number field and unit. The mode, number and unit together
	 * become one size filter.
	 */
	public static PreviewPanel sizeFilter(FilterFactory filterFactory) {
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.Size.Labels.Size"));
		JComboBox<SizeMatchMode> comparisonCombobox = new JComboBox<>();
		List<SizeMatchMode> values = Arrays.asList(SizeMatchMode.values());
		comparisonCombobox.setModel(new ItemsComboBoxModel(values));
		comparisonCombobox.setSelectedItem(SizeMatchMode.GREATER);
		filterPanel.add(comparisonCombobox);

		JTextField textField = new JTextField(10);
		filterPanel.add(textField);

		List<ByteSize> units = new ArrayList<>();
		units.add(ByteSize.KILOBYTES);
		units.add(ByteSize.MEGABYTES);
		units.add(ByteSize.GIGABYTES);
		JComboBox<ByteSize> unitCombo = new JComboBox<>();
		unitCombo.setModel(new ItemsComboBoxModel(units));
		unitCombo.setSelectedItem(ByteSize.MEGABYTES);
		filterPanel.add(unitCombo);

		// Clearing the text removes the filter. Text that Float.parseFloat rejects returns without
		// change, so the last valid filter stays attached. Example: "1.5" with MEGABYTES and
		// GREATER attaches createSizeFilter(1.5f, MEGABYTES, GREATER).
		ActionListener actionListener = e -> {
			String text = textField.getText();
			if (text == null || text.isEmpty()) {
				filterPanel.detach();
				return;
			}

			float value;
			try {
				value = Float.parseFloat(text);
			} catch (Exception ex) {
				return;
			}

			ByteSize byteSize = (ByteSize) unitCombo.getSelectedItem();
			SizeMatchMode mode = (SizeMatchMode) comparisonCombobox.getSelectedItem();

			filterPanel.attach(FilterFactory.createSizeFilter(value, byteSize, mode));
		};

		// The listener is registered after both default selections are made, so those defaults
		// fire nothing and no filter exists until the user acts.
		comparisonCombobox.addActionListener(actionListener);

		TextComponents.bindListeners(textField, actionListener, 300);
		unitCombo.addActionListener(actionListener);

		return filterPanel;
	}

	//<editor-fold desc="last modified filter" defaultstate="collapsed">
	@Deprecated
	public static PreviewPanel lastModifiedFilter(FilterFactory filterFactory) {
		// The row starts as label plus mode combo. Which input controls follow depends on the
		// mode: a count and unit for WITHIN_LAST, or date and time spinners for the other modes.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.LastModifiedDate.Labels.LastModifiedTimestamp"));

		SpinnerDateModel sm = new SpinnerDateModel(new Date(), null, null, Calendar.YEAR);
		JSpinner dateSpinner = new JSpinner(sm);
		dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy"));
		SpinnerDateModel sm2 = new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE);
		JSpinner timeSpinner = new JSpinner(sm2);
		timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm"));

		JTextField numberTextField = new JTextField(5);
		JComboBox<TimeUnit2> unitCombo = new JComboBox<>();
		unitCombo.setModel(new ItemsComboBoxModel(Arrays.asList(TimeUnit2.values())));
		unitCombo.setSelectedItem(TimeUnit2.DAYS);

		JComboBox<TimeMatchMode> comparisonCombobox = new JComboBox<>();
		comparisonCombobox.setModel(new ItemsComboBoxModel(Arrays.asList(TimeMatchMode.values())));

		// Computes the reference moment from the controls of the current mode and attaches a
		// last-modified filter for it. The event argument is never read, which is why the spinner
		// listeners below can pass null.
		ActionListener actionListener = e -> {
			TimeMatchMode mode = (TimeMatchMode) comparisonCombobox.getSelectedItem();
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			switch (mode) {
				case null -> {
				}
				// Example: 3 with DAYS takes the current time with milliseconds cleared and
				// subtracts three days, giving the moment exactly three days ago. Empty text
				// detaches, and an unparsable number keeps the previous filter.
				case WITHIN_LAST -> {
					String text = numberTextField.getText();
					if (text == null || text.isEmpty()) {
						filterPanel.detach();
						return;
					}

					int value;
					try {
						value = Integer.parseInt(text);
					} catch (Exception e1) {
						return;
					}

					calendar.setTime(date);
					int calendarConstant;
					TimeUnit2 timeUnit = (TimeUnit2) unitCombo.getSelectedItem();
					if (timeUnit == null) return;
					switch (timeUnit) {
						case YEARS -> calendarConstant = Calendar.YEAR;
						case MONTHS -> calendarConstant = Calendar.MONTH;
						case WEEKS -> calendarConstant = Calendar.WEEK_OF_YEAR;
						case DAYS -> calendarConstant = Calendar.DAY_OF_MONTH;
						case HOURS -> calendarConstant = Calendar.HOUR_OF_DAY;
						case MINUTES -> calendarConstant = Calendar.MINUTE;
						default -> throw new MatchException(null, null);
					}

					calendar.set(Calendar.MILLISECOND, 0);
					calendar.add(calendarConstant, -value);
				}
				// Combines the day of the date spinner with the hour and minute of the time
				// spinner. Seconds and milliseconds stay at zero, so comparisons work at minute
				// precision.
				case EXACTLY, BEFORE, AFTER -> {
					calendar.setTime((Date) dateSpinner.getValue());
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTime((Date) timeSpinner.getValue());
					calendar.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
					calendar.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
				}
			}

			date = calendar.getTime();
			filterPanel.attach(FilterFactory.createLastModifiedFilter(date, mode));
		};


		dateSpinner.addChangeListener(e -> actionListener.actionPerformed(null));
		timeSpinner.addChangeListener(e -> actionListener.actionPerformed(null));
		unitCombo.addActionListener(actionListener);
		TextComponents.bindListeners(numberTextField, actionListener, 300);
		// Swaps the input controls for the chosen mode and then recomputes the filter. Removing a
		// component that is not in the panel has no effect, so the first switch works from the
		// bare label and combo.
		comparisonCombobox.addActionListener(e -> {
			//<editor-fold desc="change component layout">
			switch ((TimeMatchMode) comparisonCombobox.getSelectedItem()) {
				case null -> {
				}
				case WITHIN_LAST -> {
					filterPanel.remove(dateSpinner);
					filterPanel.remove(timeSpinner);
					filterPanel.add(numberTextField);
					filterPanel.add(unitCombo);
				}
				case EXACTLY, BEFORE, AFTER -> {
					filterPanel.remove(numberTextField);
					filterPanel.remove(unitCombo);
					filterPanel.add(dateSpinner);
					filterPanel.add(timeSpinner);
				}
			}
			filterPanel.doLayout();
			filterPanel.repaint();
			//</editor-fold>

			actionListener.actionPerformed(e);
		});
		// The combo is added after the label and before any input controls, so the controls
		// swapped in by its listener always follow it.
		filterPanel.add(comparisonCombobox);

		// JComboBox fires an action event on setSelectedItem. This call must follow the listener
		// registration above, so that it builds the WITHIN_LAST layout and the first filter.
		comparisonCombobox.setSelectedItem(TimeMatchMode.WITHIN_LAST);
		return filterPanel;
	}
	//</editor-fold>

	//<editor-fold desc="date filter" defaultstate="collapsed">
	public static PreviewPanel dateFilter(FilterFactory factory) {
		PreviewPanel filterPanel;
		// Row: label, date field choice, operator, first date, "and" label, second date. The last
		// two are shown only for BETWEEN.
		filterPanel = new PreviewPanel(new MigLayout("insets 0", dateRowConstraints, ""), factory);

		JLabel label0 = createLabel("BrowsePanel.Filters.Date.Name");
		JComboBox<DateField> field = new JComboBox<>(new ItemsComboBoxModel(DateField.values()));
		field.setSelectedItem(DateField.LAST_MODIFIED);
		JComboBox<DateOperator> operators = new JComboBox<>(new ItemsComboBoxModel(DateOperator.values()));
		JXDatePicker date1 = new JXDatePicker(Date.from(Instant.now()));
		JLabel minusLabel = createSizedLabel("BrowsePanel.Filters.Date.Labels.And", false);
		JXDatePicker date2 = new JXDatePicker(Date.from(Instant.now()));

		filterPanel.add(label0);
		filterPanel.add(field);
		filterPanel.add(operators);
		filterPanel.add(date1);
		filterPanel.add(minusLabel);
		filterPanel.add(date2);

		// Sets the initial visibility from whatever operator the model starts with. The listener
		// at 259 keeps it in step afterwards.
		minusLabel.setVisible(Objects.equals(operators.getSelectedItem(), DateOperator.BETWEEN));
		date2.setVisible(operators.getSelectedItem().equals(DateOperator.BETWEEN));

		// Every change sends all four values, so the second date is passed even when the operator
		// does not use it.
		ActionListener actionListener = e -> filterPanel.attach(FilterFactory.createDateFilter((DateField) field.getSelectedItem(), (DateOperator) operators.getSelectedItem(), date1.getDate(), date2.getDate()));

		field.addActionListener(actionListener);
		operators.addActionListener(actionListener);
		operators.addActionListener(e -> {
			minusLabel.setVisible(operators.getSelectedItem().equals(DateOperator.BETWEEN));
			date2.setVisible(operators.getSelectedItem().equals(DateOperator.BETWEEN));
		});
		// Keeps the range ordered: a first date moved past the second drags the second date along,
		// and the branch at 271 does the reverse. After the adjustment, if both dates are set, the
		// first is never after the second.
		date1.addPropertyChangeListener("date", e -> {
			if (date1.getDate() != null && date2.getDate() != null && date1.getDate().after(date2.getDate())) {
				date2.setDate(date1.getDate());
			}

			actionListener.actionPerformed(null);
		});
		date2.addPropertyChangeListener("date", e -> {
			if (date1.getDate() != null && date2.getDate() != null && date2.getDate().before(date1.getDate())) {
				date1.setDate(date2.getDate());
			}

			actionListener.actionPerformed(null);
		});

		return filterPanel;
	}
	//</editor-fold>

	//<editor-fold desc="type filter" defaultstate="collapsed">
	public static PreviewPanel typeFilter(FilterFactory filterFactory) {
		// Type row: label at index 0, category combo at index 1, and at index 2 a type combo,
		// present only when the category holds several types.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.Type.Labels.TypeIs"));

		JComboBox<TypeCategory> typeCategoryCombo = new JComboBox<>(new ItemsComboBoxModel(TypeCategory.all()));
		filterPanel.add(typeCategoryCombo);

		// Removing index 2 drops the type combo built for the previous category before a new one
		// is made. A category with one type attaches its filter at once. A category with several
		// types waits for a type choice, and an empty category adds nothing and leaves the
		// attached filter as it is.
		typeCategoryCombo.addActionListener(e -> {
			if (filterPanel.getComponentCount() > 2)
				filterPanel.remove(2);

			TypeCategory category = (TypeCategory) typeCategoryCombo.getSelectedItem();
			List<TypeItem> values = category != null ? category.getTypes() : Collections.emptyList();
			if (values.size() > 1) {
				JComboBox<TypeItem> valueCombo = new JComboBox<>(new ItemsComboBoxModel(values));
				valueCombo.addActionListener(e1 -> filterPanel.attach(FilterFactory.createTypeFilter((TypeItem) valueCombo.getSelectedItem())));
				filterPanel.add(valueCombo);
			} else if (values.size() == 1) {
				filterPanel.attach(FilterFactory.createTypeFilter(values.getFirst()));
			}

			filterPanel.doLayout();
			// revalidate lets the MigLayout pick up the added or removed combo.
			filterPanel.revalidate();
		});

		return filterPanel;
	}
	//</editor-fold>

	//<editor-fold desc="tag filter" defaultstate="collapsed">
	public static PreviewPanel tagFilter(FilterFactory filterFactory, MediaItemService cache) {
		// Tag row: label, match mode and an editable tag combo. The tag list is read from the
		// MediaItemService once, when the panel is built.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.Tag.Labels.Tags"));

		JComboBox<TagMatchMode> comboBox = new JComboBox<>(new ItemsComboBoxModel(TagMatchMode.values()));
		filterPanel.add(comboBox);
		List<ItemId> availableTags = cache.getTags();
		JComboBox<ItemId> tagBox = new JComboBox<>(new ItemsComboBoxModel(availableTags));

		ComboBoxes.configure(tagBox);
		ComboBoxes.setLabelFunction(tagBox, mediaTag -> mediaTag != null ? mediaTag.getName() : null);
		tagBox.setEditable(true);

		// init
		ComboBoxes.initEditor(tagBox);

		// Starts with no tag selected. The label function maps each ItemId to its name and returns
		// null for a null item.
		tagBox.setSelectedIndex(-1);
		tagBox.setMaximumRowCount(20);
		filterPanel.add(tagBox, "wmin " + LayoutSizes.units(4));

		// The tag box is shown or hidden only when the event comes from the mode combo.
		// HAS_ANY_TAG and HAS_NO_TAG hide it because those modes take no tag.
		ActionListener actionListener = e -> {
			TagMatchMode matchMode = (TagMatchMode) comboBox.getSelectedItem();
			if (e.getSource() == comboBox) {
				boolean hasAnyTagMode = Conditions.anyOf(new TagMatchMode[]{TagMatchMode.HAS_ANY_TAG, TagMatchMode.HAS_NO_TAG}).apply(matchMode);
				ComponentUtils.setAllVisible(!hasAnyTagMode, new JComponent[]{tagBox});
			}

			Object selectedItem = tagBox.getSelectedItem();
			// In the editable combo a typed entry arrives as a String rather than an ItemId, so it
			// is wrapped in a new ItemId.
			ItemId tag = selectedItem instanceof ItemId ? (ItemId) selectedItem : new ItemId((String) selectedItem);
			// The old filter is detached first, then the new one attached, on every change.
			filterPanel.detach();
			filterPanel.attach(FilterFactory.createTagFilter(matchMode, tag));
		};

		comboBox.addActionListener(actionListener);
		tagBox.addActionListener(actionListener);

		return filterPanel;
	}
	//</editor-fold>

	//<editor-fold desc="subclip filter" defaultstate="collapsed">
	public static PreviewPanel contentFilter(FilterFactory filterFactory) {
		// Content row: operator combo plus three check boxes for subclips, markers and in-to-out.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);

		JComboBox<ContentOperator> contentOperatorBox = new JComboBox<>(ContentOperator.values());
		contentOperatorBox.setSelectedItem(ContentOperator.HAS);
		contentOperatorBox.setMinimumSize(new Dimension(LayoutSizes.units(2), 0));
		JCheckBox subClips = new JCheckBox(Resources.getText("Media.Subclips"));
		JCheckBox markers = new JCheckBox(Resources.getText("Media.Markers"));
		JCheckBox inToOut = new JCheckBox(Resources.getText("Media.In2Out"));
		filterPanel.add(contentOperatorBox);
		filterPanel.add(subClips);
		filterPanel.add(markers);
		filterPanel.add(inToOut);

		ActionListener actionListener = e -> {
			// Detaching first means that unchecking every box leaves the panel with no filter.
			// Example: HAS with only Markers checked attaches createContentFilter(HAS, false,
			// true, false).
			filterPanel.detach();

			// if nothing is selected, it is not a filter
			boolean _subClips = subClips.isSelected();
			boolean _markers = markers.isSelected();
			boolean _inToOut = inToOut.isSelected();
			if (!_subClips && !_markers && !_inToOut) {
				return;
			}

			filterPanel.attach(FilterFactory.createContentFilter((ContentOperator) contentOperatorBox.getSelectedItem(), _subClips, _markers, _inToOut));
		};

		contentOperatorBox.addActionListener(actionListener);
		subClips.addActionListener(actionListener);
		markers.addActionListener(actionListener);
		inToOut.addActionListener(actionListener);
		return filterPanel;
	}
	//</editor-fold>

	//<editor-fold desc="rating filter" defaultstate="collapsed">
	public static PreviewPanel ratingFilter(FilterFactory filterFactory) {
		// Rating row in three cells: label, mode (AT_LEAST by default) and rating (UNRATED by
		// default).
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", threeColumns, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.Rating.Labels.Rating"));

		JComboBox<RatingMatchMode> comparisonCombobox = new JComboBox<>();
		List<RatingMatchMode> matchModes = Arrays.asList(RatingMatchMode.values());
		comparisonCombobox.setModel(new ItemsComboBoxModel(matchModes));
		comparisonCombobox.setSelectedItem(RatingMatchMode.AT_LEAST);
		filterPanel.add(comparisonCombobox);

		JComboBox<RatingValue> ratingCombo = new JComboBox<>();
		ratingCombo.setModel(new ItemsComboBoxModel(Arrays.asList(RatingValue.values())));
		ratingCombo.setSelectedItem(RatingValue.UNRATED);
		filterPanel.add(ratingCombo);

		// A null rating leaves the attached filter unchanged. The mode is passed as selected.
		ActionListener actionListener = e -> {
			RatingMatchMode mode = (RatingMatchMode) comparisonCombobox.getSelectedItem();
			RatingValue value = (RatingValue) ratingCombo.getSelectedItem();
			if (value == null) return;

			filterPanel.attach(FilterFactory.createRatingFilter(mode, value));
		};

		comparisonCombobox.addActionListener(actionListener);
		ratingCombo.addActionListener(actionListener);

		return filterPanel;
	}
	//</editor-fold>

	//<editor-fold desc="other fields filter" defaultstate="collapsed">
	public static PreviewPanel otherFieldFilter(FilterFactory filterFactory) {
		// Free-text row: field choice, text operator and the search text.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.OtherFields.Labels.Field"));

		// Only core fields of type STRING or TEXT are offered. Each is listed by its name with the
		// "core." prefix stripped, then capitalized, and that string is also the key suffix for
		// its display label.
		List<String> fieldNames = CoreFields.all().stream().filter(f -> Conditions.anyOf(new FieldType[]{FieldType.STRING, FieldType.TEXT}).apply(f.getType())).map(f -> LineSeparators.capitalize(LineSeparators.stripPrefix(f.getName(), "core."))).collect(Collectors.toList());
		JComboBox<String> fieldCombo = new JComboBox<>(new ItemsComboBoxModel(fieldNames));
		ComboBoxes.setLabelFunction(fieldCombo, s -> Resources.getText("DescriptiveMetaData." + s));
		filterPanel.add(fieldCombo);

		JComboBox<TextOperator> operatorCombo = new JComboBox<>(new ItemsComboBoxModel(Arrays.asList(TextOperator.values())));
		operatorCombo.setSelectedItem(TextOperator.CONTAINS);
		filterPanel.add(operatorCombo);

		JXTextField textField = new JXTextField(Resources.getText(Resources.getText("BrowsePanel.Filters.OtherFields.TextFields.DefaultText")));
		textField.setColumns(15);
		filterPanel.add(textField);

		// There is no empty-text check, so every change attaches a filter with the current text,
		// operator and field name, an empty string included.
		ActionListener actionListener = e -> {
			TextOperator op = (TextOperator) operatorCombo.getSelectedItem();
			String text = textField.getText();
			String name = (String) fieldCombo.getSelectedItem();

			filterPanel.attach(FilterFactory.createTextFieldFilter(op, text, name));
		};

		operatorCombo.addActionListener(actionListener);
		fieldCombo.addActionListener(actionListener);
		TextComponents.bindListeners(textField, actionListener, 300);

		return filterPanel;
	}
	//</editor-fold>

	//<editor-fold desc="duration filter" defaultstate="collapsed">
	public static PreviewPanel durationFilter(FilterFactory filterFactory) {
		// Duration row: mode, a timecode field and a fixed "hh:mm:ss" hint.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);

		filterPanel.add(createLabel("BrowsePanel.Filters.Duration.Labels.Duration"));

		JComboBox<NumericMatchMode> modeBox = new JComboBox<>(new ItemsComboBoxModel(Arrays.asList(NumericMatchMode.values())));
		modeBox.setSelectedItem(NumericMatchMode.AT_LEAST);
		filterPanel.add(modeBox);

		// The timecode field starts at 0 and uses FrameRate.of(1, 1).
		TimecodeField timeTextField = new TimecodeField(0, FrameRate.of(1, 1), false);
		timeTextField.setHorizontalAlignment(SwingConstants.TRAILING);
		filterPanel.add(timeTextField, new CC().width("" + DpiScaler.scale(70)));
		filterPanel.add(new JLabel("hh:mm:ss"));

		// Empty text detaches. If parseDuration throws, the listener returns and the last valid
		// filter stays attached. Otherwise the parsed duration and mode make the new filter.
		ActionListener listener = e -> {
			String durationText = timeTextField.getText();
			if (durationText == null || durationText.isEmpty()) {
				filterPanel.detach();
				return;
			}

			double duration;
			try {
				duration = timeTextField.parseDuration();
			} catch (Exception ex) {
				return;
			}

			NumericMatchMode matchMode = (NumericMatchMode) modeBox.getSelectedItem();
			log.debug("setting duration filter to {} {}", matchMode, duration);

			filterPanel.attach(FilterFactory.createDurationFilter(duration, matchMode));
		};

		modeBox.addActionListener(listener);
		TextComponents.bindListeners(timeTextField, listener, 300);

		return filterPanel;
	}
	//</editor-fold>

	public static PreviewPanel startTimeFilter(FilterFactory filterFactory) {
		// Start-time row: mode, a float field and a seconds label.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);

		filterPanel.add(createLabel("BrowsePanel.Filters.StartTime.Labels.StartTime"));

		JComboBox<NumericMatchMode> modeBox = new JComboBox<>(new ItemsComboBoxModel(Arrays.asList(NumericMatchMode.values())));
		modeBox.setSelectedItem(NumericMatchMode.AT_LEAST);
		filterPanel.add(modeBox);


		FloatField secondsField = new FloatField(5);
		filterPanel.add(secondsField, new CC().width("" + DpiScaler.scale(70)));
		filterPanel.add(new JLabel(Resources.getText("BrowsePanel.Filters.StartTime.Labels.Seconds")));

		// The event argument is never read, so the mode combo can call this with null below.
		PropertyChangeListener listener = e -> {
			Float aFloat = secondsField.getFloat();
			if (aFloat == null) {
				filterPanel.detach();
				return;
			}


			NumericMatchMode matchMode = (NumericMatchMode) modeBox.getSelectedItem();
			filterPanel.attach(FilterFactory.createStartTimeFilter(aFloat, matchMode));
		};


		// A change of the field's value or of the match mode rebuilds the filter; a null value
		// detaches it.
		secondsField.addPropertyChangeListener("value", listener);
		// The mode combo does not fire the field's "value" property, so it calls the listener
		// directly.
		modeBox.addActionListener(e -> listener.propertyChange(null));

		return filterPanel;
	}

	public static PreviewPanel resolutionFilter(FilterFactory filterFactory) {
		// Resolution row: an IS / IS_NOT operator and a resolution list headed by an "any" entry.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.Resolution.Labels.DisplayResolution"));

		JComboBox<NumericMatchMode> matchModeBox = isOperatorBox();
		filterPanel.add(matchModeBox);

		List<Resolution> resolutions = new ArrayList<>(Arrays.asList(Resolution.presets()));
		// The "any" entry is the sentinel Resolution.of(-1, -1). The label function compares by
		// identity, so only this instance is shown with the "Any" text.
		Resolution anyResolution = Resolution.of(-1, -1);
		resolutions.addFirst(anyResolution);
		JComboBox<Resolution> resolutionBox = new JComboBox<>(new ItemsComboBoxModel(resolutions));
		ComboBoxes.setLabelFunction(resolutionBox, candidate -> {
			if (anyResolution == candidate) {
				return Resources.getText("BrowsePanel.Filters.Resolution.Any");
			}

			return candidate == null ? "" : candidate.toString();
		});
		filterPanel.add(resolutionBox);

		// Only a null selection detaches. The sentinel is a real item, so choosing it attaches a
		// filter for -1 by -1 with the chosen operator.
		ActionListener actionListener = e -> {
			Resolution resolution = (Resolution) resolutionBox.getSelectedItem();
			if (resolution == null) {
				filterPanel.detach();
				return;
			}

			NumericMatchMode matchMode = (NumericMatchMode) matchModeBox.getSelectedItem();
			filterPanel.attach(FilterFactory.createResolutionFilter(resolution, matchMode));
		};

		matchModeBox.addActionListener(actionListener);
		resolutionBox.addActionListener(actionListener);

		return filterPanel;
	}

	public static PreviewPanel customFilter(FilterFactory filterFactory) {
		// The custom filter has its own panel class, with no row built here.
		return new CustomFilterPanel(filterFactory);
	}

	//<editor-fold desc="fcpx" defaultstate="collapsed">
	public static PreviewPanel fcpxFilter(FilterFactory filterFactory) {
		// FCPX row in three cells: label plus one compatibility choice. Each choice's display text
		// is looked up by its enum name.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", threeColumns, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.FCPX.Labels.FCPX"));

		JComboBox<FcpxType> compatibleWithBox = new JComboBox<>(new ItemsComboBoxModel(FcpxType.values()));
		ComboBoxes.setLabelFunction(compatibleWithBox, fcpxType -> Resources.getText("BrowsePanel.Filters.FCPX.CompatibleFilterType." + fcpxType.name()));
		filterPanel.add(compatibleWithBox);

		ActionListener actionListener = e -> filterPanel.attach(FilterFactory.createFcpxFilter((FcpxType) compatibleWithBox.getSelectedItem()));

		compatibleWithBox.addActionListener(actionListener);
		// setSelectedIndex fires an action event, so the filter for the first type is attached as
		// the panel is built. This works only because the listener is registered first.
		compatibleWithBox.setSelectedIndex(0);

		return filterPanel;
	}
	//</editor-fold>

	public static PreviewPanel videoCodecFilter(FilterFactory filterFactory) {
		// Video codec row: IS / IS_NOT operator and a codec list whose first entry is null, shown
		// as "Any".
		PreviewPanel panel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		panel.add(createLabel("Media.VideoCodec"));

		JComboBox<NumericMatchMode> matchModeBox = isOperatorBox();
		panel.add(matchModeBox);

		List<VideoCodec> codecs = Codecs.getVideoCodecs();
		// The null entry is placed first, so index 0 is the "Any" choice, and selecting it
		// detaches the filter.
		codecs.addFirst(null);
		JComboBox<VideoCodec> codecBox = new JComboBox<>(new ItemsComboBoxModel(codecs));
		codecBox.setSelectedItem(null);
		ComboBoxes.setLabelFunction(codecBox, codec -> {
			if (codec == null) {
				return Resources.getText("Choice.Any");
			} else {
				return codec.toString();
			}
		});
		panel.add(codecBox);
		// This fires before the listener at 624 exists, so it only clears the selection and
		// attaches nothing.
		codecBox.setSelectedIndex(-1);

		ActionListener actionListener = e -> {
			VideoCodec codec = (VideoCodec) codecBox.getSelectedItem();
			if (codec == null) {
				panel.detach();
				return;
			}

			NumericMatchMode matchMode = (NumericMatchMode) matchModeBox.getSelectedItem();
			panel.attach(FilterFactory.createVideoCodecFilter(codec, matchMode));
		};

		matchModeBox.addActionListener(actionListener);
		codecBox.addActionListener(actionListener);

		return panel;
	}

	//region audio codec
	public static PreviewPanel audioCodecFilter(FilterFactory filterFactory) {
		// Audio codec row, with the same null-first "Any" pattern as the video row.
		PreviewPanel panel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		panel.add(createLabel("Media.AudioCodec"));

		JComboBox<NumericMatchMode> matchModeBox = isOperatorBox();
		panel.add(matchModeBox);

		List<AudioCodec> codecs = new ArrayList<>();
		// A single synthetic PCM codec marked uncompressed is listed, and every uncompressed codec
		// from Codecs is dropped. Uncompressed audio is therefore offered as one PCM entry next to
		// the compressed codecs.
		AudioCodecBuilder pcmCodec = new AudioCodecBuilder("PCM", "PCM");
		pcmCodec.setUncompressed(true);
		AudioCodec pcm = pcmCodec.build();
		codecs.add(pcm);
		Iterables.addAll(codecs, Iterables.filter(Codecs.getAudioCodecs(), codec -> !codec.isUncompressed()));
		// Sorts by name, ignoring case, before the null entry is inserted, so "Any" stays on top.
		// Example: aac, PCM and Opus sort as aac, Opus, PCM.
		codecs.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		codecs.addFirst(null);
		JComboBox<AudioCodec> codecBox = new JComboBox<>(new ItemsComboBoxModel(codecs));
		// The listener is not yet registered here, so the initial null selection attaches nothing.
		codecBox.setSelectedItem(null);
		ComboBoxes.setLabelFunction(codecBox, codec -> {
			if (codec == null) {
				return Resources.getText("Choice.Any");
			} else {
				return codec.toString();
			}
		});
		panel.add(codecBox);

		ActionListener actionListener = e -> {
			AudioCodec codec = (AudioCodec) codecBox.getSelectedItem();
			if (codec == null) {
				panel.detach();
				return;
			}

			NumericMatchMode matchMode = (NumericMatchMode) matchModeBox.getSelectedItem();
			panel.attach(FilterFactory.createAudioCodecFilter(codec, matchMode));
		};

		matchModeBox.addActionListener(actionListener);
		codecBox.addActionListener(actionListener);

		return panel;
	}
	//endregion

	public static PreviewPanel pixelFormatFilter(FilterFactory filterFactory) {
		// Pixel-format row: IS / IS_NOT plus every PixelFormat value, headed by a null "Any" entry
		// that detaches the filter.
		PreviewPanel panel = new PreviewPanel(new MigLayout("insets 0", rowConstraints, ""), filterFactory);
		panel.add(createLabel("BrowsePanel.Filters.PixelFormat.Labels.PixelFormat"));

		JComboBox<NumericMatchMode> modeBox = isOperatorBox();
		panel.add(modeBox);

		ArrayList<PixelFormat> formats = Lists.newArrayList(PixelFormat.values());
		formats.addFirst(null);
		JComboBox<PixelFormat> pixelFormatBox = new JComboBox<>(new ItemsComboBoxModel(formats));
		pixelFormatBox.setSelectedItem(null);
		ComboBoxes.setLabelFunction(pixelFormatBox, pixelFormat -> {
			if (pixelFormat == null) {
				return Resources.getText("Choice.Any");
			} else {
				return pixelFormat.toString();
			}
		});
		panel.add(pixelFormatBox);
		// Runs before the listener is added at 706, so it only clears the selection.
		pixelFormatBox.setSelectedIndex(-1);

		ActionListener actionListener = e -> {
			PixelFormat pixelFormat = (PixelFormat) pixelFormatBox.getSelectedItem();
			if (pixelFormat == null) {
				panel.detach();
				return;
			}

			NumericMatchMode matchMode = (NumericMatchMode) modeBox.getSelectedItem();
			panel.attach(FilterFactory.createPixelFormatFilter(pixelFormat, matchMode));
		};

		modeBox.addActionListener(actionListener);
		pixelFormatBox.addActionListener(actionListener);

		return panel;
	}

	//<editor-fold desc="spanning filter" defaultstate="collapsed">
	public static PreviewPanel spanningFilter(FilterFactory filterFactory) {
		// Spanning row in three cells: label plus a span mode, whose display text is looked up by
		// enum name.
		PreviewPanel filterPanel = new PreviewPanel(new MigLayout("insets 0", threeColumns, ""), filterFactory);
		filterPanel.add(createLabel("BrowsePanel.Filters.Spanning.Labels.Show"));

		JComboBox<SpanMode> compatibleWithBox = new JComboBox<>(new ItemsComboBoxModel(SpanMode.values()));
		ComboBoxes.setLabelFunction(compatibleWithBox, spanMode -> Resources.getText("BrowsePanel.Filters.Spanning.SpanningFilterType." + spanMode.name()));
		filterPanel.add(compatibleWithBox);

		ActionListener actionListener = e -> filterPanel.attach(FilterFactory.createSpanningFilter((SpanMode) compatibleWithBox.getSelectedItem()));

		// Nothing is selected programmatically after this, so a filter is attached only once the
		// user changes the mode.
		compatibleWithBox.addActionListener(actionListener);

		return filterPanel;
	}
	//</editor-fold>

	public static PreviewPanel extendedFilter(FilterFactory filterFactory) {
		// The extended filter also has its own panel class.
		return new ExtendedFilterPanel(filterFactory);
	}

	/**
	 * Shared operator combo offering only IS and IS_NOT, with IS selected. It is used by the
	 * resolution, codec and pixel-format rows.
	 */
	private static JComboBox<NumericMatchMode> isOperatorBox() {
		JComboBox<NumericMatchMode> matchModeBox = new JComboBox<>(new ItemsComboBoxModel(new NumericMatchMode[]{NumericMatchMode.IS, NumericMatchMode.IS_NOT}));
		matchModeBox.setSelectedItem(NumericMatchMode.IS);
		return matchModeBox;
	}

	/**
	 * Row-leading label: resolves the resource key and gives the label a minimum width.
	 */
	private static JLabel createLabel(String labelText) {
		return createSizedLabel(labelText, true);
	}

	/**
	 * Resolves the key through Resources.getText and draws the label without a background in the
	 * theme colour. A minimum width of LayoutSizes.units(2) is set only when minWidth is true,
	 * which lets the in-row "and" label of the date row stay narrow.
	 */
	private static JLabel createSizedLabel(String labelText, boolean minWidth) {
		JLabel label = new JLabel(Resources.getText(labelText));
		label.setOpaque(false);
		label.setForeground(Theme.WHITE_156);
		if (minWidth) {
			label.setMinimumSize(new Dimension(LayoutSizes.units(2), 0));
		}
		return label;
	}
}

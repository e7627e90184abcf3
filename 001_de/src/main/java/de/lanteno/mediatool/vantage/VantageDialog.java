/*
 * Builds a modal dialog in which the user picks a Vantage workflow and fills in its job inputs,
 * with all state kept in a VantageDialog2 model. Each time the model's selected job inputs change,
 * the scrollable input panel is rebuilt: media combos when the model reports multiple medias, then
 * attachment file choosers, variables and label params, each with an editor chosen by its type
 * code. Every editor writes user edits back at once, either onto the input object through setValue
 * or into the model's media and attachment maps. When the dialog asks for its result, it returns
 * the model's buildJobs pair. The content's enabled state follows the model's ready property, and
 * a loading overlay follows its loading property.
 */
package de.lanteno.mediatool.vantage;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.base.Holder;
import de.lanteno.base.Named2;
import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.telestream.TypeCode;
import de.lanteno.media.components.telestream.VantageJobInputs;
import de.lanteno.media.components.telestream.VantageJobInputsAttachment;
import de.lanteno.media.components.telestream.VantageJobInputsLabel;
import de.lanteno.media.components.telestream.VantageJobInputsMedia;
import de.lanteno.media.components.telestream.VantageJobInputsParam;
import de.lanteno.media.components.telestream.VantageJobInputsVariable;
import de.lanteno.media.components.telestream.VantageWorkflow;
import de.lanteno.media.widgets.TimecodeField;
import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogSizes;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.ui.EdgeShadowBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.prompt.PromptSupport;

public class VantageDialog extends ButtonDialog {
	/**
	 * One shared sentinel is appended to every media combo; it is matched by identity (==) both to
	 * draw a separator and to detect a Browse pick.
	 */
	private static final Named2 BROWSE_OPTION = new BrowseOption();
	/**
	 * Holds all dialog state; this class only renders widgets and forwards edits to it.
	 */
	private final VantageDialog2 model;

	/**
	 * The superclass sets the title, modality and the OK, Cancel and resizable button types; only
	 * the OK caption is changed afterwards.
	 */
	@Inject
	public VantageDialog(final Window owner, final VantageDialog2 model) {
		super(owner, Resources.getText("VantageDialog.Title"),
			Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON,
			ButtonType.RESIZABLE);
		this.model = model;
		setOkText(Resources.getText("VantageDialog.Buttons.OK"));
	}

	@Override
	protected void buildContent(final Container container) {
		// Binds the enabled state of the whole content container to the model's ready property.
		Bindings2.componentEnabledBinding((JComponent) container, model.readyProperty());
		container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(),
			LayoutConstants.createRowsSpec(10)));

		final JPanel topPanel = new JPanel(new MigLayout(LayoutConstants.createPaddedLayout(),
			LayoutConstants.createRowsSpec(10)));
		topPanel.setBackground(
			ThemeConstants.shiftLevel(ThemeConstants.DARK_GRAY, false));
		final JLabel statusLabel = new JLabel();
		// The minimum height of 60 and bottom gap of 5 are passed through DpiScaler, so they grow
		// with the screen scale.
		topPanel.add(statusLabel, "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));
		statusLabel.setBorder(BorderFactory.createEmptyBorder(0, LayoutConstants.ROW_HEIGHT / 2,
			0, LayoutConstants.ROW_HEIGHT / 2));
		topPanel.setBorder(new EdgeShadowBorder(5, 1, true, true));
		container.add(topPanel, BorderLayout.NORTH);
		// The status label's text follows the model's status message.
		Bindings2.labelBinding(statusLabel, model.getStatusMessage());

		final JPanel formPanel = new JPanel();
		final JPanel inputPanel = new JPanel();

		// The overlay is shown immediately if loading is already true, because the listener added
		// next only reacts to later changes.
		setGlassPane(new LoadingOverlay());
		getGlassPane().setVisible(model.loadingProperty().get());
		model.loadingProperty().addListener(
			(value, oldValue, newValue) -> getGlassPane().setVisible(newValue));

		final SelectableListModel<VantageWorkflow> workflowModel = new SelectableListModel<>();
		final JComboBox<VantageWorkflow> workflowCombo = new JComboBox<>(workflowModel);
		workflowCombo.setMaximumRowCount(12);
		ComboBoxSupport.setPlaceholder(workflowCombo, Resources.getText("VantageDialog.Labels.SelectWorkflow"));
		// Items and selection are both bound to the model, so picking a workflow updates
		// selectedWorkflowProperty, which in turn drives the job-inputs listener below.
		Bindings2.comboItemsBinding(workflowCombo, model.getSortedWorkflows());
		Bindings2.comboSelectionBinding(workflowCombo, model.selectedWorkflowProperty());
		// Falls back to the id when the name is null or empty, e.g. a workflow with an empty name
		// and id "wf-1" shows "wf-1"; the null placeholder shows "".
		ComboBoxSupport.setLabelFunction(workflowCombo,
			workflow -> workflow == null ? "" : (Strings.isNullOrEmpty(workflow.getName()) ? workflow
				.getId() : workflow.getName()));

		// The form is always rebuilt from scratch; a null value just leaves the panel empty.
		model.selectedJobInputsProperty().addListener((value, oldValue, newValue) -> {
			inputPanel.removeAll();
			if (newValue != null) {
				addJobInputs(inputPanel, newValue);
			}
			// Revalidate and repaint are needed because components were removed and added after
			// the panel was laid out.
			inputPanel.revalidate();
			inputPanel.repaint();
		});

		FormBuilder.create().layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS).panel(formPanel).resources(
			Resources.getFactory()).addField("VantageDialog.Labels.Workflow", workflowCombo, WidthSize.M).build();

		container.add(formPanel, "span");

		final JScrollPane scrollPane = new JScrollPane(inputPanel);
		scrollPane.setWheelScrollingEnabled(true);
		// No horizontal scrolling, so rows must fit the width; keeping the vertical bar always
		// visible keeps the viewport width the same whether or not the form overflows.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Off macOS the wheel unit increment is set to a DPI-scaled 3; on macOS the default is
		// kept.
		if (!Platform.isMacOs()) {
			scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
		}
		container.add(scrollPane, "newline, span, grow, pushy");

		// Restores the dialog size saved under the key "vantageDialog" in the model's settings.
		DialogSizes.restoreSize(this, 10, 460, 350,
			model.getSettings(), "vantageDialog");
	}

	private void addJobInputs(final JPanel panel, final VantageJobInputs jobInputs) {
		// One FormBuilder fills the panel in a fixed order: medias, attachments, variables, then
		// one section per label. build() runs once, after every row has been added.
		final FormBuilder formBuilder = FormBuilder.create()
			.layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
			.withSections(true)
			.panel(panel)
			.resources(Resources.getFactory());

		// The media section depends on the model's hasMultipleMedias, not on whether this
		// jobInputs has any medias.
		if (model.hasMultipleMedias()) {
			formBuilder.beginSection("VantageDialog.Labels.Medias");
			addMedias(formBuilder, jobInputs.getMedias());
			formBuilder.endSection();
		}

		if (!jobInputs.getAttachments().isEmpty()) {
			formBuilder.beginSection("VantageDialog.Labels.Attachments");
			addAttachments(formBuilder, jobInputs.getAttachments());
			formBuilder.endSection();
		}

		if (!jobInputs.getVariables().isEmpty()) {
			formBuilder.beginSection("VantageDialog.Labels.Variables");
			addVariables(formBuilder, jobInputs.getVariables());
			formBuilder.endSection();
		}

		if (!jobInputs.getLabels().isEmpty()) {
			addLabels(formBuilder, jobInputs.getLabels());
		}

		formBuilder.build();
	}

	private void addMedias(final FormBuilder formBuilder,
												 final List<VantageJobInputsMedia> medias) {
		// Repeats the caller's condition; it throws IllegalStateException if reached when the
		// model does not have multiple medias.
		Preconditions.checkState(model.hasMultipleMedias(), "No media job inputs needed.");

		medias.forEach(media -> {
			// The file the model already maps to this media input becomes the combo's initial
			// selection.
			final RegularFile defaultMedia = model.getMediaItems().get(media);
			formBuilder.addField(media.getName(), createMediaFileCombo(defaultMedia, media), WidthSize.L);
		});
	}

	private void addAttachments(final FormBuilder formBuilder,
															final List<VantageJobInputsAttachment> attachments) {
		attachments.forEach(attachment -> {
			// The callback needs the text field, but the field exists only after createFileChooser
			// returns, so the Holder is filled right after that call; until then the callback does
			// nothing.
			final Holder<JTextField> textField = new Holder<>();
			final Pair<JTextField, JButton> chooser = createFileChooser(null, value -> {
				if (textField.get() == null) {
					return null;
				}
				final String fileName = textField.get().getText();
				// On each document change, whether typed or set by the Choose button, the field's
				// whole text is loaded as a file and replaces this attachment's entry in the
				// model's map.
				final RegularFile file = model.loadItem(new File(fileName));
				model.getAttachmentItems().put(attachment, file);
				return null;
			}, attachment.getFiles() == null || attachment.getFiles().isEmpty() ? null : attachment.getFiles().get(0));
			textField.setValue(chooser.first);
			formBuilder.addFieldWithButton(attachment.getName(), chooser.first, chooser.second, WidthSize.L);
		});
	}

	private void addVariables(final FormBuilder formBuilder,
														final List<VantageJobInputsVariable> variables) {
		// The editor is picked by type code: image types get only an orange warning label; String,
		// Boolean, Integer/Long/Double, Instant and Timecode value types get matching editors; any
		// other type adds no row at all.
		variables.forEach(variable -> {
			if (TypeCode.IMAGE.equals(variable.getTypeCode())) {
				final JLabel hintLabel = new JLabel(
					Resources.getText("VantageDialog.Warning.TypeCode.Image"));
				hintLabel.setForeground(ThemeConstants.ORANGE);
				formBuilder.addComponent(variable.getName(), hintLabel);
			} else if (String.class.equals(variable.getTypeCode().getValueType())) {
				final JTextField textField = createTextField((String) variable.getValue(), value -> {
					variable.setValue(value);
					return null;
				}, model.generatePrompt(variable));
				formBuilder.addField(variable.getName(), textField, WidthSize.L);
			} else if (Boolean.class.equals(variable.getTypeCode().getValueType())) {
				// The checkbox carries the variable name as its own text and is added through
				// addCheckBoxes, without a separate label.
				final JCheckBox checkBox = createCheckBox(variable.getName(),
					(Boolean) variable.getValue(), value -> {
						variable.setValue(value);
						return null;
					});
				formBuilder.addCheckBoxes(checkBox);
			} else if (Sets
				.newHashSet(Integer.class, Long.class, Double.class)
				.contains(variable.getTypeCode().getValueType())) {
				// Integer, Long and Double values share one spinner; the value comes back as a
				// Number of whatever type the spinner model produces.
				final JSpinner spinner = createNumberSpinner((Number) variable.getValue(), value -> {
					variable.setValue(value);
					return null;
				});
				formBuilder.addField(variable.getName(), spinner, WidthSize.S);
			} else if (Instant.class.equals(variable.getTypeCode().getValueType())) {
				final JComponent dateTimeField = createDateTimeField((Instant) variable.getValue(),
					value -> {
						variable.setValue(value);
						return null;
					});
				formBuilder.addComponent(variable.getName(), dateTimeField);
			} else if (Timecode.class.equals(variable.getTypeCode().getValueType())) {
				final JComponent timecodeField = createSpecEditor((Timecode) variable.getValue(),
					value -> {
						variable.setValue(value);
						return null;
					});
				formBuilder.addComponent(variable.getName(), timecodeField);
			}
		});
	}

	private void addLabels(final FormBuilder formBuilder,
												 final List<VantageJobInputsLabel> labels) {
		labels.forEach(label -> {
			// Each label opens its own section, titled with label.getName(), that holds that
			// label's params.
			formBuilder.beginSection(label.getName());
			addParams(formBuilder, label.getParams());
			formBuilder.endSection();
		});
	}

	private void addParams(final FormBuilder formBuilder,
												 final List<VantageJobInputsParam> params) {
		params.forEach(param -> {
			// Same dispatch as addVariables, except that String params with a non-empty options
			// list get a combo box instead of a text field.
			if (TypeCode.IMAGE.equals(param.getTypeCode())) {
				final JLabel hintLabel = new JLabel(
					Resources.getText("VantageDialog.Warning.TypeCode.Image"));
				hintLabel.setForeground(ThemeConstants.ORANGE);
				formBuilder.addComponent(param.getName(), hintLabel);
			} else if (param.getTypeCode().getValueType().equals(String.class)) {
				if (param.getOptions() == null || param.getOptions().isEmpty()) {
					final JTextField textField = createTextField((String) param.getValue(), value -> {
						param.setValue(value);
						return null;
					}, model.generatePrompt(param));
					formBuilder.addField(param.getName(), textField, WidthSize.L);
				} else {
					// The combo is preselected from getDefaultValue rather than getValue. Because
					// the selection is set before the listener is added, this default is not
					// written to the param until the user picks something.
					final JComboBox<String> comboBox = createChoiceBox((String) param.getDefaultValue(),
						param.getOptions(), value -> {
							param.setValue(value);
							return null;
						});
					formBuilder.addField(param.getName(), comboBox, WidthSize.L);
				}
			} else if (param.getTypeCode().getValueType().equals(Boolean.class)) {
				final JCheckBox checkBox = createCheckBox(param.getName(), (Boolean) param.getValue(),
					value -> {
						param.setValue(value);
						return null;
					});
				formBuilder.addCheckBoxes(checkBox);
			} else if (Sets.newHashSet(Integer.class,
				Long.class, Double.class).contains(param.getTypeCode().getValueType())) {
				final JSpinner spinner = createNumberSpinner((Number) param.getValue(), value -> {
					param.setValue(value);
					return null;
				});
				formBuilder.addField(param.getName(), spinner, WidthSize.S);
			} else if (Instant.class.equals(param.getTypeCode().getValueType())) {
				final JComponent dateTimeField = createDateTimeField((Instant) param.getValue(), value -> {
					param.setValue(value);
					return null;
				});
				formBuilder.addComponent(param.getName(), dateTimeField);
			} else if (Timecode.class.equals(param.getTypeCode().getValueType())) {
				final JComponent timecodeField = createSpecEditor((Timecode) param.getValue(),
					value -> {
						param.setValue(value);
						return null;
					});
				formBuilder.addComponent(param.getName(), timecodeField);
			}
		});
	}

	/**
	 * Delegates to model.buildJobs, which pairs the workflow with its list of job inputs.
	 */
	protected Pair<VantageWorkflow, List<VantageJobInputs>> getWorkflowInputs() {
		return model.buildJobs();
	}

	private JTextField createTextField(final String text, final Function<String, Void> callback,
																		 final String placeholder) {
		final JTextField field = new JTextField(text);
		// A null or empty placeholder leaves the field without a prompt.
		if (!Strings.isNullOrEmpty(placeholder)) {
			PromptSupport.setPrompt(placeholder, field);
		}
		// Every document change (insert, remove or attribute change) passes the whole text to the
		// callback.
		field.getDocument().addDocumentListener(new DocumentTextListener(this, callback, field));
		return field;
	}

	private JComboBox<String> createChoiceBox(final String defaultValue,
																						final List<String> options,
																						final Function<String, Void> callback) {
		// This local model shadows the dialog's model field, so the action listener below reads
		// the selection from this list model.
		final SelectableListModel<String> model = new SelectableListModel<>(options);
		final JComboBox<String> comboBox = new JComboBox<>(model);
		if (!Strings.isNullOrEmpty(defaultValue)) {
			comboBox.setSelectedItem(defaultValue);
		}
		comboBox
			.addActionListener(actionEvent -> callback.apply(model.getSelectedItem()));
		return comboBox;
	}

	private JCheckBox createCheckBox(final String title,
																	 final Boolean value,
																	 final Function<Boolean, Void> callback) {
		final JCheckBox checkBox = new JCheckBox(title);
		// A null value shows as unchecked.
		checkBox.setSelected(value == null ? false : value);
		// A ChangeListener on a button fires on any button-model change, including pressed, armed
		// and rollover, so the callback can run more than once with the same value.
		checkBox.addChangeListener(
			changeEvent -> callback.apply(checkBox.isSelected()));
		return checkBox;
	}

	private JSpinner createNumberSpinner(final Number value,
																			 final Function<Number, Void> callback) {
		// There is no minimum or maximum, and the step is 1, so Double values also step by whole
		// units. SpinnerNumberModel rejects a null value, so the input must have one.
		final SpinnerNumberModel model = new SpinnerNumberModel(
			value, null, null, 1);
		final JSpinner spinner = new JSpinner(model);
		TextComponents.useDecimalEditor(spinner);
		spinner.addChangeListener(changeEvent -> callback.apply((Number) model.getValue()));
		return spinner;
	}

	private Pair<JTextField, JButton> createFileChooser(final String value,
																											final Function<String, Void> callback,
																											final String defaultValue) {
		// The field's callback is where chosen paths end up, since the button below only sets the
		// field's text.
		final JTextField field = createTextField(value, callback, defaultValue);
		final JButton button = new JButton(Resources.formatText("Actions.Ellipsify",
			new Object[]{Resources.getText("VantageDialog.Labels.Choose")}));
		button.addActionListener(actionEvent -> {
			final FileDialog fileDialog = FileDialogs.createFileDialog(this,
				Resources.getText("VantageDialog.FileDialog.Title"),
				FileDialog.LOAD);
			fileDialog.setVisible(true);
			// Cancelling the FileDialog leaves the file or directory null, and the field is then
			// left unchanged.
			if (Strings.isNullOrEmpty(fileDialog.getFile()) || Strings.isNullOrEmpty(fileDialog
				.getDirectory())) {
				return;
			}
			// Setting the text fires the field's document listener, so the callback receives the
			// absolute path.
			field.setText(new File(fileDialog.getDirectory(),
				fileDialog.getFile()).getAbsolutePath());
		});
		return Pair.of(field, button);
	}

	private JComponent createSpecEditor(@Nonnull final Timecode timecode,
																			final Function<Timecode, Void> callback) {
		// The first Holder tracks the latest timecode, so a frame-rate change converts the current
		// value rather than the original. The second tracks the widget currently on screen, so it
		// can be swapped out.
		final Holder<Timecode> timecodeHolder = new Holder<>(timecode);
		final Holder<TimecodeField> timecodeFieldHolder = new Holder<>();
		final JPanel panel = new JPanel(new MigLayout("insets 0, gapx 5"));

		// Wraps the caller's callback so that the latest value is recorded before it is forwarded.
		final Function<Timecode, Void> newCallback = value -> {
			timecodeHolder.setValue(value);
			callback.apply(value);
			return null;
		};
		timecodeFieldHolder.setValue(createSpecWidget(timecode, newCallback));

		final SelectableListModel<FrameRate> frameRateListModel = new SelectableListModel<>(
			model.getRatingValues());
		// The timecode's own frame rate is preselected before the item listener is added, so
		// building the editor triggers no conversion.
		frameRateListModel.setSelectedItem(timecode.getFrameRate());
		final JComboBox<FrameRate> combo = new JComboBox<>(frameRateListModel);
		// A rate of one frame a second (TimeBase.SECONDS) shows as "Time". Other rates show up to three
		// decimals, e.g. 29.97 gives "29.97" and 25 gives "25".
		ComboBoxSupport.setLabelFunction(combo, n -> n == null ? "" : n.getTimeBase().equals(TimeBase.SECONDS) ? "Time"
			: new DecimalFormat("##.###").format(n.doubleValue()));

		// On a new rate, the current timecode is converted, a fresh widget is built for it, the
		// new value is reported, and the widget is swapped in at index 0 so the combo stays to its
		// right.
		combo.addItemListener(itemEvent -> {
			if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
				final FrameRate value = (FrameRate) itemEvent.getItem();
				if (value == null || timecodeFieldHolder.get() == null || timecodeHolder
					.get() == null) {
					return;
				}

				final TimeBase timeBase = value.getTimeBase();
				final Timecode newTimecode = convertTimecode(timecodeHolder.get(), timeBase);
				final TimecodeField field = createSpecWidget(newTimecode, newCallback);
				newCallback.apply(newTimecode);
				panel.remove(timecodeFieldHolder.get());
				timecodeFieldHolder.setValue(field);
				panel.add(field, 0);
				field.repaint();
				panel.revalidate();
			}
		});

		panel.add(timecodeFieldHolder.get());
		panel.add(combo);
		return panel;
	}

	private TimecodeField createSpecWidget(@Nonnull final Timecode timecode,
																				 final Function<Timecode, Void> callback) {
		// The widget shows the frame count in the timecode's time base; the false flag is passed
		// to TimecodeField as given.
		final TimecodeField timecodeField = new TimecodeField(timecode.getFrameCount(),
			timecode.getTimebase(), false);
		// The value is rebuilt with Timecode.ofTicks in the time base captured here, so each
		// widget reports values in its own time base. The 300 is passed to bindActionListener as
		// given.
		TextComponents.bindActionListener(timecodeField, actionEvent -> callback
			.apply(Timecode.ofTicks(timecode.getTimebase(), timecodeField.getValue())), 300);
		return timecodeField;
	}

	// Re-expresses the timecode in the new time base, clamping the frame part to its frame count.
	private Timecode convertTimecode(final Timecode value,
																	 final TimeBase timeBase) {
		// There are four slots, for hours, minutes, seconds and frames, all starting at zero; a
		// three-part formatted value leaves the frame slot at 0.
		int[] dtfParts = new int[4];

		int[] values = Arrays.stream(value.format().split(":")).mapToInt(Integer::valueOf)
			.toArray();

		// Copies as many parts as the formatted value has, in order, into the front of dtfParts.
		System.arraycopy(values, 0, dtfParts, 0, values.length);
		// The highest frame index is the rounded inverted time base minus one: a 1/25 base inverts
		// to 25, giving 24, and a 1/1 base gives 0.
		final int maxFrames = Math.round(timeBase.invert().floatValue()) - 1;
		// Frames are clamped, not rescaled: 00:00:10:29 converted to a 1/25 base becomes
		// 0:0:10:24.
		dtfParts[3] = Math.min(dtfParts[3], maxFrames);

		// For TimeBase.SECONDS only hours, minutes and seconds are joined, e.g. "0:0:10"; for any
		// other base all four parts are joined, without zero padding.
		return Timecode
			.parse(timeBase,
				Arrays.stream(dtfParts).limit(TimeBase.SECONDS
					.equals(timeBase) ? 3 : 4)
					.mapToObj(String::valueOf).collect(
					Collectors.joining(":")));
	}

	private JComponent createDateTimeField(final Instant value,
																				 final Function<Instant, Void> callback) {
		// Both the date picker and the time spinner start from the same Instant; Date.from throws
		// on a null Instant, so a value is required.
		final JXDatePicker datePicker = new JXDatePicker(Date.from(value));
		datePicker.getLinkPanel().getComponent(0).setForeground(ThemeConstants.DARK_GRAY);

		final JSpinner timeSpinner = new JSpinner(new SpinnerDateModel());
		timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm:ss"));
		timeSpinner.setValue(Date.from(value));

		// Both this commit action and the "date" property change below can fire for one pick, so
		// the callback may run twice with the same result.
		datePicker.addActionListener(actionEvent -> {
			if ("datePickerCommit".equals(actionEvent.getActionCommand()) && datePicker.getDate() != null) {
				callback.apply(
					combineDateTime(datePicker.getDate(),
						(Date) timeSpinner.getValue()));
			}
		});

		datePicker.addPropertyChangeListener(propertyChangeEvent -> {
			if ("date".equals(propertyChangeEvent.getPropertyName()) && datePicker.getDate() != null) {
				callback.apply(
					combineDateTime(datePicker.getDate(),
						(Date) timeSpinner.getValue()));
			}
		});

		timeSpinner.addChangeListener(changeEvent -> {
			// The instanceof check guards the cast to Date, and no value is reported while the
			// picker has no date.
			if (timeSpinner.getValue() instanceof Date && datePicker.getDate() != null) {
				callback.apply(
					combineDateTime(datePicker.getDate(),
						(Date) timeSpinner.getValue()));
			}
		});

		final JPanel panel = new JPanel(new MigLayout("insets 0, gapx 10"));
		panel.add(datePicker);
		panel.add(timeSpinner);

		return panel;
	}

	private static Instant combineDateTime(final Date date,
																				 final Date time) {
		// Year, month and day come from the date, and hour, minute and second from the time, all
		// read in the default time zone.
		final Calendar day = Calendar.getInstance(TimeZone.getDefault());
		day.setTime(date);
		final Calendar timeOfDay = Calendar.getInstance(TimeZone.getDefault());
		timeOfDay.setTime(time);
		// newDate starts at the current moment and its milliseconds are never set, so the result
		// keeps the current millisecond.
		final Calendar newDate = Calendar.getInstance(TimeZone.getDefault());
		newDate.set(Calendar.YEAR, day.get(Calendar.YEAR));
		newDate.set(Calendar.MONTH, day.get(Calendar.MONTH));
		newDate.set(Calendar.DATE, day.get(Calendar.DATE));
		newDate.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
		newDate.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
		newDate.set(Calendar.SECOND, timeOfDay.get(Calendar.SECOND));
		return newDate.toInstant();
	}

	private JComboBox<Named2> createMediaFileCombo(final RegularFile defaultValue,
																								 final VantageJobInputsMedia jobInputsMedia) {
		// Each item from model.getItems() is cast to Named2, so every item must implement it.
		final List<Named2> values = StreamSupport.stream(model.getItems().spliterator(), false)
			.map(file -> (Named2) file)
			.collect(Collectors.toList());
		// The Browse entry is always last, after every known file.
		values.add(BROWSE_OPTION);

		final SelectableListModel<Named2> listModel = new SelectableListModel<>(values);
		final JComboBox<Named2> comboBox = new JComboBox<>(listModel);
		comboBox.setSelectedItem(defaultValue);
		ComboBoxSupport.setLabelFunction(comboBox, item -> item == null ? "" : item.getLabel());
		// A separator is drawn at the Browse entry only.
		ComboBoxSupport.setSeparatorPredicate(comboBox,
			(item, index) -> item == BROWSE_OPTION);
		ComboBoxSupport.setPlaceholder(comboBox, Resources.getText("VantageDialog.Labels.SelectFile"));
		// Only SELECTED events are handled; the matching DESELECTED event for the old item is
		// ignored.
		comboBox.addItemListener(itemEvent -> {
			if (itemEvent.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			final Named2 value = (Named2) itemEvent.getItem();
			if (value == null) {
				return;
			}

			// Picking a known file maps it to this media input in the model right away.
			if (value instanceof RegularFile) {
				model.getMediaItems().put(jobInputsMedia, (RegularFile) value);
				return;
			}

			// Cancelling the Browse dialog leaves the Browse entry selected and the media map
			// unchanged.
			if (value == BROWSE_OPTION) {
				// The file dialog is opened on a later event, so the current selection event
				// finishes first.
				SwingUtilities.invokeLater(() -> {
					final FileDialog fileDialog = FileDialogs
						.createFileDialog(this,
							Resources.getText("VantageDialog.FileDialog.Title"),
							FileDialog.LOAD);
					fileDialog.setVisible(true);
					if (Strings.isNullOrEmpty(fileDialog.getFile()) || Strings
						.isNullOrEmpty(fileDialog
							.getDirectory())) {
						return;
					}
					final File file = new File(
						fileDialog.getDirectory(), fileDialog.getFile());
					// The chosen file is loaded, inserted at the top of the list, selected, and
					// then mapped to this media input explicitly.
					final RegularFile item = model.loadItem(file);
					listModel.insertElement(0, item);
					comboBox.setSelectedItem(item);
					model.getMediaItems()
						.put(jobInputsMedia, item);
				});
			}
		});
		return comboBox;
	}

	@Override
	protected Object resultValue() {
		// The dialog's result is built fresh from the model each time it is asked for.
		return getWorkflowInputs();
	}

}

/*
 * Builds the modal dialog in which the user picks a source, one or more destination folders, a
 * backup name, log info, a verification algorithm and options, all bound to an OffloadingModel.
 * buildContent lays the rows out with a FormBuilder. The first destination gets a fixed row, and
 * each further destination gets a row with a remove button. Each destination row and the backup
 * name field have a ValidationResult tied to a status label. A boolean binding recomputes these
 * results whenever the backup name, destinations, free space or readiness change, and it enables
 * OK only when nothing is in error. The dialog's result is a job created from the model, and
 * disposing the dialog releases the model.
 */
package de.lanteno.mediatool.offloading;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.base.Holder;
import de.lanteno.files.Directory;
import de.lanteno.hash.HashAlgorithm;
import de.lanteno.media.components.jobs.OffloadJob;
import de.lanteno.media.components.mediamanager.FileDisplayNames;
import de.lanteno.media.components.mediamanager.MountPoint;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.paths.PathNames;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.mediatool.validation.ValidationResult;
import de.lanteno.mediatool.validation.Validations;
import de.lanteno.platform.FileNames;
import de.lanteno.platform.Platform;
import de.lanteno.style.SeparatorBorder;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.DropDownButton;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.ListComboBoxModel;
import de.lanteno.swing.PathBar;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.dialog.FileChooser;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.form.Form;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormRow;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.f.AccessFlag;
import de.lanteno.swing.f.LocationType;
import de.lanteno.swing.f.StatusIconBuilder;
import de.lanteno.swing.util.ScaleUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingDialog extends ButtonDialog {

	/**
	 * Name given to the backup name text field; findRowByName uses it to locate that row's status
	 * label.
	 */
	private static final String BACKUP_NAME_ID = "backupName";
	/**
	 * Combined with the destination index to form each destination row key, e.g.
	 * "removablePathBar0" for the first destination, which is not removable; the same key is later
	 * used in findRow lookups.
	 */
	private static final String REMOVABLE_BAR_PREFIX = "removablePathBar";

	private static final Logger LOG = LoggerFactory.getLogger(OffloadingDialog.class);
	/**
	 * Resource key whose value is the user guide link; when the value is null or empty, no help
	 * button is offered and openHelp does nothing.
	 */
	private static final String USER_GUIDE_KEY = "de.lanteno.mediatool.userGuide.copyAndVerify";

	/**
	 * Package-visible so WarningDialog can bind to the model's hideReplaceWarningProperty.
	 */
	final OffloadingModel model;
	private final ValidationPanelFactory filterBuilder;
	/**
	 * One entry per destination, in model order, so index 0 is the primary, non-removable row.
	 */
	final List<DestinationEntry> rows = Lists.newArrayList();

	// validation
	private final ObservableList<ValidationResult> choices = Validations.observableResults();

	/**
	 * Result for the backup name field; it also carries the incremental-backup warning raised for
	 * any destination.
	 */
	private ValidationResult status;

	@Inject
	public OffloadingDialog(Window parent, OffloadingModel model, ValidationPanelFactory filterBuilder) {
		super(parent, Resources.getMessage("OffloadingDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL,
				dialogButtons());
		this.model = model;
		this.filterBuilder = filterBuilder;

		// i18n of buttons
		setOkButtonText(Resources.getMessage("OffloadingDialog.Buttons.OK"));
	}

	/**
	 * Evaluated before the constructor body runs, so it can only consult the static resources, not
	 * the model.
	 */
	private static DialogButton[] dialogButtons() {
		if (Strings.isNullOrEmpty(Resources.getString(USER_GUIDE_KEY))) {
			return new DialogButton[] { DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON };
		}
		return new DialogButton[] { DialogButton.OK_BUTTON, DialogButton.CANCEL_BUTTON, DialogButton.HELP_BUTTON };
	}

	@Override
	protected void openHelp() {
		final String link = Resources.getString(USER_GUIDE_KEY);
		if (Strings.isNullOrEmpty(link)) {
			return;
		}
		try {
			// Any failure, from parsing the URI or from browsing, is only logged.
			Desktop.getDesktop().browse(new URI(link));
		} catch (Exception e) {
			LOG.warn("Could not parse and open link {}", link);
		}
	}

	@Override
	protected void buildContent(Container contentPanel) {
		// The Form exists only after layout.build(), but listeners registered earlier need it;
		// until it is set, updateRowVisibility returns without doing anything.
		var backupHashList = new Holder<Form>();

		// warning label
		contentPanel.setLayout(new BorderLayout());
		JPanel warningPanel = new JPanel(new MigLayout(Layouts.layoutConstraints(), Layouts.columnConstraints(10)));
		warningPanel.setBackground(Theme.DARK_30);
		JLabel warningLabel = new JLabel();
		warningPanel.add(warningLabel, "span, ay center, ax center, hmin " + ScaleUtils.scale(60) + ", gapbottom "
				+ ScaleUtils.scale(5));
		warningLabel.setBorder(BorderFactory.createEmptyBorder(0, Layouts.padding / 2, 0, Layouts.padding / 2));
		warningPanel.setBorder(new SeparatorBorder(5, 1, true, true));

		contentPanel.add(warningPanel, BorderLayout.NORTH);
		SwingBindings.bind(warningLabel, this.model.warningMessageProperty());
		// The dialog is repacked after the message changes, because a new message can change the
		// height of the warning area.
		this.model.warningMessageProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> SwingUtilities
				.invokeLater(this::pack));

		JPanel mainPanel = new JPanel();
		contentPanel.add(mainPanel, BorderLayout.CENTER);

		// source
		JPanel sourcePanel = createDestinationPanel(this.model.sourceProperty(),
				"OffloadingDialog.Placeholder.NoSource",
				Resources.getMessage("OffloadingDialog.Buttons.SelectSource"),
				this.model.getRecentSources());

		// backup name
		JTextField backupName = new JTextField();
		backupName.setName(BACKUP_NAME_ID);
		SwingBindings.bind(backupName, this.model.backupNameProperty());

		// backup log info text area
		JTextArea backupInfo = new JTextArea();
		backupInfo.setLineWrap(true);
		backupInfo.setRows(4);
		SwingBindings.bind(backupInfo, this.model.logInfoProperty());

		// checksum model
		ListComboBoxModel<HashAlgorithm> validationModel = new ListComboBoxModel<>(HashAlgorithm.values());
		// The extra null option means a check by file size only; the label function names it that
		// way, and the separator predicate also flags this same null entry.
		validationModel.addOption(null);
		// Preselects the model's current algorithm before the combo box is bound to it.
		validationModel.setSelectedItem(this.model.verificationProperty().get());

		// verification drop down
		JComboBox<HashAlgorithm> validation = new JComboBox<>(validationModel);
		ComboBoxes.setLabelFunction(validation, item -> item == null ? Resources.getMessage("OffloadingDialog.Labels.Verification.FileSizeOnly")
				: Resources.getMessage("OffloadingDialog.Labels.Verification." + item.name()));
		ComboBoxes.setSeparatorPredicate(validation, (item, index) -> item == null);
		SwingBindings.bind(validation, this.model.verificationProperty());

		JCheckBox createMediaHashList = new JCheckBox(Resources
				.getMessage("OffloadingDialog.Labels.CreateMediaHashList"));
		SwingBindings.bind(createMediaHashList, this.model.createMediaHashListProperty());

		JCheckBox removeCorruptFiles = new JCheckBox(Resources
				.getMessage("OffloadingDialog.Labels.ReplaceCorruptedFiles"));
		SwingBindings.bind(removeCorruptFiles, this.model.replaceCorruptedFilesProperty());
		// The warning opens only when the box becomes selected and the user has not chosen to hide
		// it; invokeLater lets the click finish before the modal warning blocks.
		removeCorruptFiles.addActionListener(e -> {
			if (this.model.hideReplaceWarningProperty().get()) {
				return;
			}

			if (e.getSource() instanceof JCheckBox && ((JCheckBox) e.getSource()).isSelected()) {
				SwingUtilities.invokeLater(() -> new WarningDialog(this,
						SwingUtilities.getWindowAncestor(removeCorruptFiles),
						Resources.getMessage("OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.Title"),
						DialogButton.OK_BUTTON).showDialog());
			}
		});

		JCheckBox ignoreHidden = new JCheckBox(Resources.getMessage("OffloadingDialog.Labels.IgnoreHiddenFiles"));
		SwingBindings.bind(ignoreHidden, this.model.ignoreHiddenFilesProperty());

		// eject sources after copy option
		JCheckBox unmount = new JCheckBox(Resources.getMessage("OffloadingDialog.Labels.EjectSourcesAfterCopy"));
		SwingBindings.bind(unmount, this.model.ejectSourcesProperty());

		// pre analyze files after offloading option
		JCheckBox preAnalyze = new JCheckBox(Resources.getMessage("OffloadingDialog.Labels.PreAnalyzeAfterCopy"));
		SwingBindings.bind(preAnalyze, this.model.preAnalyzeProperty());

		// validation message panel
		ValidationPanel videoFilter = this.filterBuilder
				.newBuilder()
				.collapsed(new SimpleBooleanProperty(false))
				.results(choices)
				.build();

		// build panel with 3 column layout
		FormBuilder layout = FormBuilder
				.create()
				.layout(LayoutType.REGULAR_3_COLUMN_LAYOUT_WITH_SHORT_LABELS)
				.container(mainPanel)
				.resizable(true)
				.bundle(Resources.getBundle())

				// source
				.addRow("OffloadingDialog.Labels.Source", sourcePanel, ColumnWidth.FLEX);

		// add destinations
		for (int i = 0; i < this.model.getDestinations().size(); i++) {
			// Each target gets a listener that re-evaluates row visibility; calls made before the
			// form is built do nothing because the holder is still empty.
			final ObjectProperty<Directory> target = this.model.getDestinations().get(i);
			target.addListener((InvalidationListener) observeble -> updateRowVisibility(backupHashList));
			// Only the first destination gets a fixed row; every later one gets a removable row
			// with a minus button.
			if (i == 0) {
				addSourceRow(layout, target,
						REMOVABLE_BAR_PREFIX + i,
						Resources.getFormatted("OffloadingDialog.Buttons.SelectDestination", i + 1));
			} else {
				addRemovableRow(layout,
						target,
						REMOVABLE_BAR_PREFIX + i,
						Resources.getFormatted("OffloadingDialog.Buttons.SelectDestination", i + 1),
						backupHashList);
			}
		}

		// These rows follow the destination rows, so destination rows always sit between the
		// source row and the backup name row.
		layout.addRow("OffloadingDialog.Labels.BackupName", backupName, ColumnWidth.L)
				.addRow("OffloadingDialog.Labels.LogInfo", backupInfo, ColumnWidth.L);

		// The verification choice is laid out only when the model reports that verification is
		// available.
		if (this.model.isVerificationAvailable()) {
			layout.addPlainRow("OffloadingDialog.Labels.Verification", validation);
		}

		// The options group holds the three checkboxes, and the validation panel then spans the
		// full width below it.
		layout
				.beginGroup("OffloadingDialog.Labels.Options")
				.add(createMediaHashList,
						removeCorruptFiles,
						ignoreHidden)
				.endGroup()
				.addRow(null, videoFilter, ColumnWidth.FULL);

		Form backup = layout.build();
		// The holder must be filled before the call below, or the initial visibility pass would
		// return early.
		backupHashList.set(backup);

		// hide unused destination rows initially
		updateRowVisibility(backupHashList);

		// The backup name result points at the field and at its row's status label, or at null
		// when no row with that name is found.
		this.status = new ValidationResult(backupName,
				backup.findRowByName(BACKUP_NAME_ID).map(FormRow::getStatusLabel).orElse(null));

		// create status for each destination row
		assignRowStatus(backup);

		// add all status to validation
		this.choices.addAll(this.rows.stream()
				.map(DestinationEntry::getStatus)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet()));

		// The backup name result is added after the destination results, so the validation panel
		// shows all of them.
		this.choices.add(this.status);

		// Every evaluation first clears all results and then checks the backup name. A missing or
		// invalid name returns false at once, so destination rows are not checked until the name
		// is valid. The dependencies listed at the end of the call make any change to the name,
		// the destinations, free space or readiness trigger a recomputation.
		BooleanBinding valid = Bindings.createBooleanBinding(() -> {
			this.status.clear();
			this.rows.stream().map(DestinationEntry::getStatus).filter(Objects::nonNull)
					.forEach(ValidationResult::clear);

			if (this.model.backupNameProperty().isEmpty().get()) {
				this.status.error(Resources.getMessage("OffloadingDialog.StatusMessage.BackupNameRequired"));
				return false;
			} else if (!FileNames.isValidName(this.model.backupNameProperty().get())) {
				String statusMessage;
				// On Windows, a name matching a reserved name, compared case-insensitively, gets
				// its own message; otherwise the message gives the count of invalid characters and
				// lists them separated by spaces.
				if (Platform.isWindows() && FileNames.reservedNames.stream()
						.anyMatch(p -> p.equalsIgnoreCase(this.model.backupNameProperty().get()))) {
					statusMessage = Resources.getMessage("OffloadingDialog.StatusMessage.BackupNameReserved");
				} else {
					Set<Character> invalidChars = FileNames.getInvalidCharacters();
					statusMessage = Resources.getFormatted(
							"OffloadingDialog.StatusMessage.BackupNameInvalid",
							invalidChars.size(),
							invalidChars.stream().map(String::valueOf).collect(Collectors.joining(" ")));
				}

				this.status.error(statusMessage);
				return false;
			}

			// validate other properties
			this.rows.stream().filter(f -> f.getDestination().get() != null).forEach(t -> {
				Directory target = t.getDestination().get();
				Path targetPath = this.model.pathProperty(t.getDestination()).get();
				ValidationResult status = t.getStatus();

				if (!target.isWritable()) {
					status.error(Resources.getFormatted(
							"OffloadingDialog.StatusMessage.DestinationNotWritable", targetPath));
					return;
				}

				// The incremental flag decides below whether a lack of space is only a warning.
				boolean incremental = this.model.isIncremental(t.getDestination());

				// check free space on the destination
				if (!this.model.hasEnoughSpace(t.getDestination())) {
					if (incremental) {
						status.warn(Resources.getFormatted(
								"OffloadingDialog.StatusMessage.IncrementalBackupInsufficientSpaceWarning",
								targetPath));
					} else {
						status.error(Resources.getFormatted(
								"OffloadingDialog.StatusMessage.InsufficientSpaceWarning",
								targetPath));
					}
					return;
				}

				// The incremental warning goes to the shared backup name result rather than to the
				// row, and only while that result still reports valid.
				if (incremental && this.status.isValid()) {
					this.status.warn(Resources.getMessage("OffloadingDialog.StatusMessage.IncrementalBackupWarning"));
				}
			});

			// Only errors block OK; warnings such as insufficient space for an incremental backup
			// still allow it.
			if (this.rows.stream().map(DestinationEntry::getStatus).anyMatch(ValidationResult::isError)) {
				return false;
			}

			// Even with no errors, OK stays disabled until the model reports that it is ready.
			return this.model.readyProperty().get();
		}, this.model.backupNameProperty(), this.model.getDestinations(), this.model.freeSpaceProperty(),
				this.model.readyProperty());

		// The OK button's enabled state follows the binding.
		SwingBindings.bind(okButton, valid);
	}

	// ===========================================
	// file chooser UI
	// ===========================================

	private void addSourceRow(FormBuilder layout,
			ObjectProperty<Directory> target,
			String id,
			String folderSelectorText) {

		// The same panel factory is used for destinations, with the recent destinations list in
		// place of the recent sources.
		JPanel panel = createDestinationPanel(target,
				"OffloadingDialog.Placeholder.NoDestination",
				folderSelectorText,
				this.model.getRecentDestinations());

		// The label is plural when the model has more than one destination slot, since this single
		// label heads all the destination rows.
		layout.addLabeledRow(id,
				this.model.getDestinations().size() > 1 ?
						"OffloadingDialog.Labels.Destinations" :
						"OffloadingDialog.Labels.Destination",
				() -> panel, ColumnWidth.FLEX);

		// Not removable and primary: assignRowStatus routes every row's messages to this row's
		// status label.
		this.rows.add(new DestinationEntry(target, id, panel, false, true));
	}

	private void addRemovableRow(FormBuilder layout,
			ObjectProperty<Directory> target,
			String id,
			String folderSelectorText,
			Holder<Form> backupPathChecked) {

		JPanel panel = createDestinationPanel(target,
				"OffloadingDialog.Placeholder.NoDestination",
				folderSelectorText,
				this.model.getRecentDestinations());

		Icon icon = SwingResources.getIcon(IconName.MINUS_CIRCLE.getKey(), IconSize.REGULAR,
				Theme.RED);
		JButton button = new JButton(icon);
		// Removes the destination by its current value from the model, then refreshes which
		// removable rows are shown.
		button.addActionListener(event -> {
			this.model.removeDestination(target.get());
			updateRowVisibility(backupPathChecked);
		});

		// The minus button is enabled and shows its icon only while the row has a destination, so
		// an empty row shows a blank, disabled button.
		target.addListener((observable, oldValue, newValue) -> {
			button.setEnabled(newValue != null);
			button.setIcon(newValue != null ? icon : null);
		});

		// Sets the initial button state, since the listener fires only on later changes.
		button.setEnabled(target.get() != null);
		button.setIcon(target.get() != null ? icon : null);

		StyleClassUtils.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS, StyleClass.EMPHASIZED);

		layout.addButtonRow(id, () -> button, () -> panel, ColumnWidth.FLEX);
		this.rows.add(new DestinationEntry(target, id, panel, true, false));
	}

	/**
	 * A removable row is shown when it has a destination, and the first empty removable row is
	 * shown as a free slot. For example, if row 1 is set and rows 2 and 3 are empty, rows 1 and 2
	 * are shown and row 3 is hidden; short-circuiting means that only empty rows use up the flag.
	 */
	private void updateRowVisibility(Holder<Form> backupPathChecked) {
		Form check = backupPathChecked.get();
		if (check == null) {
			return;
		}

		// An AtomicBoolean is used because the lambda cannot reassign a local variable.
		AtomicBoolean firstRow = new AtomicBoolean(true);

		this.rows.stream().filter(DestinationEntry::isRemovable).forEach(f -> {
			boolean visible = f.getDestination().get() != null || firstRow.getAndSet(false);
			f.setChecked(visible);
			setRowVisible(check, f.getKey(), visible);
		});

		// The dialog is repacked so its size follows the rows that were shown or hidden.
		pack();
	}

	/**
	 * Every row gets its own result tied to its panel, but the status label always comes from the
	 * primary row, so all destination messages appear beside the first destination row; with no
	 * primary row, the label is null.
	 */
	private void assignRowStatus(Form dialogResult) {
		this.rows.forEach(t -> {
			Holder<String> statusSource = new Holder<>();
			if (t.isPrimary()) {
				statusSource.set(t.getKey());
			} else {
				this.rows.stream().filter(DestinationEntry::isPrimary)
						.map(DestinationEntry::getKey)
						.findFirst()
						.ifPresent(statusSource::set);
			}

			Holder<JComponent> status = new Holder<>();
			if (statusSource.get() != null) {
				dialogResult.findRow(statusSource.get()).map(FormRow::getStatusLabel).ifPresent(status::set);
			}

			t.setStatus(new ValidationResult(t.getPanel(), status.get()));
		});
	}

	/**
	 * Toggles every component in the row, so the label, the button and the panel hide together; an
	 * unknown key does nothing.
	 */
	private void setRowVisible(Form result, String key, boolean visible) {
		if (result == null || key == null) {
			return;
		}

		result.findRow(key).ifPresent(d ->
				d.getComponents().forEach(c -> {
					c.setVisible(visible);
				}));
	}

	/**
	 * Builds a path bar bound to the model's path for the target next to a drop-down folder menu;
	 * it is used both for the source and for the destinations.
	 */
	private JPanel createDestinationPanel(ObjectProperty<Directory> target, String placeholderKey,
			String folderSelectorKey, List<String> recentDirectoryNames) {

		// create path bar
		PathBar pathBar = new PathBar();
		pathBar.setPlaceholder(createInternalDriveLabel(Resources.getMessage(placeholderKey)));
		// The suppliers read target.get() each time they are called, so the root and the location
		// type follow later changes to the selection.
		pathBar.setRootSupplier(() -> this.model.getRootPath(target.get()));
		pathBar.setLocationTypeSupplier(() -> this.model.getLocationType(target.get()));
		pathBar.setBorder(BorderFactory.createEmptyBorder(0, ScaleUtils.scale(5), 0, ScaleUtils.scale(5)));
		pathBar.setBackground(Theme.DARK_45);

		SwingBindings.bind(pathBar, this.model.pathProperty(target));

		// create drop down to choose folders
		DropDownButton button = new DropDownButton(folderSelectorKey,
				createFolderMenu(target, recentDirectoryNames));

		JButton jb = (JButton) button.getButton();
		StyleClassUtils.addStyleClasses(jb, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);

		JPanel panel = new JPanel(new MigLayout("insets 0, gap -1, fill", "[grow,push,fill][]"));
		// Height is the sum of the vertical insets of three themes, with half of INSETS_TOP_1,
		// plus 15; the sum is then scaled when added to the layout.
		int height = Theme.INSETS_2.top + Theme.INSETS_2.bottom
				+ Theme.INSETS_TOP_1.top / 2 + Theme.INSETS_TOP_1.bottom / 2
				+ Theme.INSETS_2_12.top + Theme.INSETS_2_12.bottom + 15;

		// In MigLayout, "!" makes the width fixed, so long paths do not widen the dialog.
		panel.add(pathBar, "w " + (Layouts.units(5) + Layouts.fieldInset) + "!, hmin " + ScaleUtils.scale(height));
		panel.add(jb);

		return panel;
	}

	/**
	 * The menu lists the recently used folders first, then the connected devices, then an entry
	 * that opens a folder chooser, with separators and disabled header items between the groups.
	 */
	private JPopupMenu createFolderMenu(ObjectProperty<Directory> target, List<String> recentDirectoryNames) {
		JPopupMenu menu = new JPopupMenu();

		JMenuItem lru = new JMenuItem(Resources.getMessage("OffloadingDialog.FolderSelector.RecentlyUsed"));
		lru.setEnabled(false);
		menu.add(lru);

		for (String folder : recentDirectoryNames) {
			try {
				File f = new File(folder);

				JMenuItem item = new JMenuItem(PathNames.displayName(Paths.get(folder)),
						StatusIconBuilder.create(LocationType.FOLDER)
								.setFlags(AccessFlag.WRITEABLE)
								.build());

				// A recent folder that no longer exists stays listed but disabled; an existing one
				// gets an icon reflecting its location type and whether it is writable.
				if (f.exists()) {
					Directory fi = this.model.toDirectory(f);
					if (fi != null) {
						item.setIcon(
								StatusIconBuilder.create(this.model.getLocationType(fi))
										.setFlags(fi.isWritable() ? AccessFlag.WRITEABLE : AccessFlag.READABLE)
										.build());

						item.addActionListener(e -> {
							// A folder already selected elsewhere is ignored, so the same
							// directory is not assigned to two slots.
							if (!this.model.isAlreadySelected(fi)) {
								target.setValue(fi);
							}
						});
					}
				} else {
					item.setEnabled(false);
				}

				menu.add(item);
			} catch (IOException e) {
				LOG.error("Unable to build menu item for folder " + folder, e);
			}
		}

		menu.addSeparator();

		JMenuItem devices = new JMenuItem(Resources.getMessage("OffloadingDialog.FolderSelector.ConnectedDevices"));
		devices.setEnabled(false);
		menu.add(devices);

		addDeviceItems(menu, target);

		menu.addSeparator();
		JMenuItem chooseFolder = new JMenuItem(Resources.getMessage("OffloadingDialog.FolderSelector.ChooseFolder"),
				StatusIconBuilder.create(LocationType.FOLDER).setFlags(AccessFlag.WRITEABLE).build());

		chooseFolder.addActionListener(event -> {
			// The chooser is owned by the window of the triggering event, so it opens above the
			// dialog.
			Window parent = EventWindows.windowOf(event);
			File selectedFile = new FileChooser()
					.owner(parent)
					.title(Resources.getMessage("OffloadingDialog.DirectoryDialog.Titles.ChooseSource"))
					.show()
					.orElse(null);

			if (selectedFile != null) {
				try {
					Directory fi = this.model.toDirectory(selectedFile);
					if (!this.model.isAlreadySelected(fi)) {
						target.setValue(fi);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		menu.add(chooseFolder);

		return menu;
	}

	private void addDeviceItems(JPopupMenu menu, ObjectProperty<Directory> target) {
		this.model.getMountPoints().forEach(m -> {
			JMenuItem item = createDeviceItem(m, target);
			menu.add(item);
		});
	}

	/**
	 * Device items always carry the writable flag and set the mount point's volume directory
	 * directly as the target.
	 */
	private JMenuItem createDeviceItem(MountPoint mp, ObjectProperty<Directory> target) {
		String name = FileDisplayNames.displayName(new File(mp.getVolume().getDirectory().getPath()));
		StatusIconBuilder builder = StatusIconBuilder
				.create(mp.isNetwork() ? LocationType.NETWORK_DEVICE : LocationType.REMOVABLE_DEVICE);

		builder.setFlags(AccessFlag.WRITEABLE);

		JMenuItem result = new JMenuItem(name, builder.build());
		result.addActionListener(e -> target.setValue(mp.getVolume().getDirectory()));
		return result;
	}

	/**
	 * Placeholder shown by an empty path bar, using the unavailable internal-drive icon and
	 * disabled text color.
	 */
	private JLabel createInternalDriveLabel(String name) {
		JLabel label = new JLabel(name,
				StatusIconBuilder.create(LocationType.INTERNAL_DRIVE)
						.setFlags(AccessFlag.UNAVAILABLE)
						.build(),
				JLabel.LEFT);

		label.setForeground(Theme.DISABLED_TEXT);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		return label;
	}

	/**
	 * Builds the job from the model's state at the time of the call.
	 */
	protected OffloadJob getSourceTree() {
		return this.model.createJob();
	}

	@Override
	protected void onDispose() {
		// The model is released before the base class finishes disposing the dialog.
		this.model.release();
		super.onDispose();
	}

	@Override
	protected Object getResult() {
		// The dialog's result is always a newly created job, whatever button closed it.
		return getSourceTree();
	}
}

/*
 * Builds and runs the modal dialog that collects the settings for an offload copy: a source
 * folder, one fixed and several optional destination folders, a backup name, a comment, a
 * verification method and option check boxes, all bound to the injected view model. buildContent
 * lays out the form and registers a DestinationRow per destination property in the shared
 * destinations list. It then gives each row a FieldValidator and combines those with a backup-name
 * validator into a binding that enables OK only when the inputs pass. Each folder field is a path
 * bar plus a menu button whose popup offers recently used folders, connected volumes and a file
 * chooser. Empty removable rows are hidden except the first one, and the dialog is repacked as
 * destinations change. Closing saves the view model's settings.
 */
package de.lanteno.mediatool.offload;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.base.Holder;
import de.lanteno.graphics.RoundedBorder;
import de.lanteno.media.components.hashlist.OffloadJob;
import de.lanteno.media.components.mm.Volume;
import de.lanteno.media.components.mm.VolumeNames;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.FileLocations;
import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.ValidationPanelFactory;
import de.lanteno.mediatool.validation.ValidatorLists;
import de.lanteno.platform.AppDirectories;
import de.lanteno.process.Platform;
import de.lanteno.content.Folder;
import de.lanteno.storage.checksum.ChecksumAlgorithm;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.IconShape;
import de.lanteno.swing.IconStyle;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.PathBar;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.FileChooserDialog;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.Form;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.form.FormRow;
import de.lanteno.swing.icons.AccessState;
import de.lanteno.swing.icons.IconBuilder;
import de.lanteno.swing.icons.IconType;
import de.lanteno.swing.async.DpiScaler;

import java.awt.BorderLayout;
import java.awt.Color;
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

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadingDialog extends ButtonDialog {

	/**
	 * Component name of the backup name field, used later to find its form row and label for the
	 * validator.
	 */
	private static final String backupNameKey = "backupName";
	/**
	 * Prefix of every destination row name; the row index is appended, so the first destination
	 * row is named removablePathBar0 even though it is not removable.
	 */
	private static final String pathBarKeyPrefix = "removablePathBar";

	private static final Logger log = LoggerFactory.getLogger(OffloadingDialog.class);
	/**
	 * Whether this resource resolves to a non-empty string decides if the dialog has a Help button
	 * and if onHelp does anything.
	 */
	private static final String userGuideKey = "de.lanteno.mediatool.userGuide.copyAndVerify";

	/**
	 * Package-visible so ReplaceCorruptedWarningDialog can bind its check box to this model.
	 */
	final OffloadingDialogModel viewModel;
	private final ValidationPanelFactory backupService;
	/**
	 * Filled by buildContent in destination order, so index 0 is the primary row; visibility,
	 * validator setup and the OK binding all walk this list.
	 */
	final List<DestinationRow> destinations = Lists.newArrayList();
	/**
	 * Handed to the validation panel in the options section, so validators added to this list are
	 * the ones that panel works with.
	 */
	private final ObservableList<FieldValidator> validators = ValidatorLists.newList();
	private FieldValidator backupNameValidator;

	@Inject
	public OffloadingDialog(final Window parent, final OffloadingDialogModel viewModel,
	        final ValidationPanelFactory backupService) {
		super(parent, Resources.getString("OffloadingDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL,
		        dialogButtons());

		this.viewModel = viewModel;
		this.backupService = backupService;
		setOkButtonText(Resources.getString("OffloadingDialog.Buttons.OK"));
	}

	/**
	 * Called inside the constructor's super call, so it must be static; a missing or empty guide
	 * link gives only OK and Cancel.
	 */
	private static ButtonType[] dialogButtons() {
		return Strings.isNullOrEmpty(Resources.getOptionalString(userGuideKey))
		        ? new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON }
		        : new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.HELP_BUTTON };
	}

	@Override
	protected void onHelp() {
		// Any failure, such as a malformed URI or a desktop without browse support, is only logged
		// as a warning.
		final String userGuideLink = Resources.getOptionalString(userGuideKey);

		if (Strings.isNullOrEmpty(userGuideLink)) {
			return;
		}

		try {
			Desktop.getDesktop().browse(new URI(userGuideLink));
		} catch (final Exception ex) {
			log.warn("Could not parse and open link {}", userGuideLink);
		}
	}

	@Override
	protected void buildContent(final Container contentPane) {
		// Filled only after the form is built; listeners that fire earlier call
		// refreshRowVisibility with an empty holder, which then returns at once.
		final Holder<Form> formHolder = new Holder<>();
		final JTextField backupNameField;
		final JTextArea commentTextArea;
		final JComboBox<ChecksumAlgorithm> hashesChecksumCombo;
		final JCheckBox replaceCorruptedCheckBox;
		final JCheckBox createMediaHashListCheckBox;
		final JCheckBox ignoreHiddenFilesCheckBox;
		final JLabel mediaBorder;
		final JCheckBox ejectAfterAnalysisCheckBox;
		final ValidationPanel validators;

		contentPane.setLayout(new BorderLayout());

		final JPanel legendPanel = new JPanel(
		        new MigLayout(LayoutConstants.defaultInsets(), LayoutConstants.columnConstraints(10)));

		legendPanel.setBackground(ThemeConstants.resolve(ThemeConstants.PANEL_BACKGROUND, false));

		// This label shows the view model's status message across the top of the dialog.
		mediaBorder = new JLabel();

		legendPanel.add(mediaBorder,
		        "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));

		mediaBorder.setBorder(BorderFactory.createEmptyBorder(0, LayoutConstants.GAP / 2, 0,
		        LayoutConstants.GAP / 2));

		legendPanel.setBorder(new RoundedBorder(5, 1, true, true));
		contentPane.add(legendPanel, "North");
		Bindings2.bind(mediaBorder, viewModel.statusMessageBinding());
		// The message text can change size, so the dialog is repacked later on the event thread to
		// fit it.
		viewModel.statusMessageBinding().addListener((obs, old, newValue) -> {
			SwingUtilities.invokeLater(this::pack);
		});

		final JPanel bodyPanel = new JPanel();

		contentPane.add(bodyPanel, "Center");

		final JPanel sourcePanel = buildDestinationPanel(
		        viewModel.sourceProperty(), "OffloadingDialog.Placeholder.NoSource",
		        Resources.getString("OffloadingDialog.Buttons.SelectSource"), viewModel.getSourceHistory());

		backupNameField = new JTextField();
		backupNameField.setName(backupNameKey);

		Bindings2.bind(backupNameField, viewModel.backupNameProperty());

		commentTextArea = new JTextArea();
		commentTextArea.setLineWrap(true);
		commentTextArea.setRows(4);

		Bindings2.bind(commentTextArea, viewModel.commentProperty());

		final SelectableListModel<ChecksumAlgorithm> checkSumModel = new SelectableListModel<>(ChecksumAlgorithm.values());

		// the empty entry stands for verification by file size only
		checkSumModel.insertItem(null);
		// Preselects the model's current method; null selects the size-only entry.
		checkSumModel.setSelectedItem(viewModel.checksumMethodProperty().get());

		hashesChecksumCombo = new JComboBox<>(checkSumModel);

		// Null shows the file-size-only text; any algorithm uses a resource key ending in its enum
		// constant name.
		ComboBoxSupport.setLabelProvider(hashesChecksumCombo,
		        checkSum -> checkSum == null
		                ? Resources.getString("OffloadingDialog.Labels.Verification.FileSizeOnly")
		                : Resources.getString("OffloadingDialog.Labels.Verification." + checkSum.name()));
		// The predicate is true only for the null entry, so that is the one entry ComboBoxSupport
		// treats as a separator point.
		ComboBoxSupport.setSeparatorPredicate(hashesChecksumCombo,
		        (checkSum, i) -> checkSum == null);

		Bindings2.bind(hashesChecksumCombo, viewModel.checksumMethodProperty());

		createMediaHashListCheckBox = new JCheckBox(Resources.getString("OffloadingDialog.Labels.CreateMediaHashList"));
		Bindings2.bind(createMediaHashListCheckBox, viewModel.createMediaHashListProperty());

		replaceCorruptedCheckBox = new JCheckBox(Resources.getString("OffloadingDialog.Labels.ReplaceCorruptedFiles"));
		Bindings2.bind(replaceCorruptedCheckBox, viewModel.replaceCorruptedFilesProperty());

		// Warns only when the box becomes ticked and the user has not opted out; the warning opens
		// later on the event thread, after the click has been handled.
		replaceCorruptedCheckBox.addActionListener(event -> {
			if (!viewModel.doNotShowWarningAgainProperty().get()
			        && (event.getSource() instanceof JCheckBox)
			        && ((JCheckBox) event.getSource()).isSelected()) {
				SwingUtilities.invokeLater(() -> {
					new ReplaceCorruptedWarningDialog(this, SwingUtilities.getWindowAncestor(replaceCorruptedCheckBox),
					        Resources.getString("OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.Title"),
					        ButtonType.OK_BUTTON).showDialog();
				});
			}
		});

		ignoreHiddenFilesCheckBox = new JCheckBox(Resources.getString("OffloadingDialog.Labels.IgnoreHiddenFiles"));

		Bindings2.bind(ignoreHiddenFilesCheckBox, viewModel.ignoreHiddenFilesProperty());

		ejectAfterAnalysisCheckBox = new JCheckBox(Resources.getString("OffloadingDialog.Labels.EjectSourcesAfterCopy"));

		Bindings2.bind(ejectAfterAnalysisCheckBox, viewModel.ejectSourcesAfterCopyProperty());

		final JCheckBox preAnalyzeAfterCopyCheckbox = new JCheckBox(Resources.getString("OffloadingDialog.Labels.PreAnalyzeAfterCopy"));

		Bindings2.bind(preAnalyzeAfterCopyCheckbox, viewModel.preAnalyzeAfterCopyProperty());

		// The panel starts collapsed and is given the field list of validators, not the local
		// variable of the same name.
		validators = backupService.builder().expanded(new SimpleBooleanProperty(false)).validators(this.validators).build();

		final FormBuilder builder = FormBuilder.create().layout(FormLayout.REGULAR_3_COLUMN_LAYOUT_WITH_SHORT_LABELS)
		        .container(bodyPanel)
		        .fillWidth(true)
		        .resources(Resources.getBundle())
		        .field("OffloadingDialog.Labels.Source", sourcePanel,
		                FieldAlignment.FLEX);

		// Index 0 becomes the fixed primary row and every later property gets a removable row;
		// each property change re-runs the visibility rule.
		for (int i = 0; i < viewModel.destinationFoldersProperty().size(); i++) {
			final ObjectProperty<Folder> destinationFolder = viewModel.destinationFoldersProperty().get(i);

			destinationFolder.addListener((Observable o) -> refreshRowVisibility(formHolder));

			if (i == 0) {
				addDestinationRow(builder, destinationFolder, pathBarKeyPrefix + i,
				        Resources.formatText("OffloadingDialog.Buttons.SelectDestination", i + 1));
			} else {
				addRemovableDestinationRow(builder, destinationFolder, pathBarKeyPrefix + i,
				        Resources.formatText("OffloadingDialog.Buttons.SelectDestination", i + 1), formHolder);
			}
		}

		builder.field("OffloadingDialog.Labels.BackupName", backupNameField, FieldAlignment.L)
		        .field("OffloadingDialog.Labels.LogInfo", commentTextArea, FieldAlignment.L);

		// The verification combo is added to the form only when the model allows choosing a
		// checksum; its binding exists in either case.
		if (viewModel.isConfigurableChecksum()) {
			builder.field("OffloadingDialog.Labels.Verification", hashesChecksumCombo);
		}

		builder.section("OffloadingDialog.Labels.Options")
		        .row(createMediaHashListCheckBox, replaceCorruptedCheckBox, ignoreHiddenFilesCheckBox)
		        .row()
		        .field(null, validators, FieldAlignment.FULL);

		final Form form = builder.build();

		// From here on the holder is filled, so visibility refreshes act; this first one hides all
		// empty removable rows but one.
		formHolder.set(form);
		refreshRowVisibility(formHolder);

		// The validator marks the label of the row found by the field's component name, or no
		// label if no such row is found.
		backupNameValidator = new FieldValidator(backupNameField,
		        form.findRowByComponentName(backupNameKey).map(FormRow::getLabel)
		                .orElse(null));

		// Row validators are created only now because they need labels from the built form.
		bindRowPanels(form);

		// Row validators are added as a set, followed by the backup name validator.
		this.validators.addAll(this.destinations.stream()
		        .map(DestinationRow::getValidator)
		        .filter(Objects::nonNull)
		        .collect(Collectors.toSet()));
		this.validators.add(backupNameValidator);

		// Re-evaluated when the backup name, the destination list, the total size or the model's
		// validity changes. Each run clears all messages and rebuilds them: a backup name problem
		// returns false before any destination is checked; otherwise each filled destination is
		// checked in turn.
		final BooleanBinding hasValidSelectionBinding = Bindings.createBooleanBinding(() -> {
			backupNameValidator.clear();
			this.destinations.stream()
			        .map(DestinationRow::getValidator)
			        .filter(Objects::nonNull)
			        .forEach(FieldValidator::clear);

			// An empty name is an error and skips the destination checks.
			if (viewModel.backupNameProperty().isEmpty().get()) {
				backupNameValidator.setError(Resources.getString("OffloadingDialog.StatusMessage.BackupNameRequired"));
				return false;
			}

			if (!AppDirectories.isValidFileName(viewModel.backupNameProperty().get())) {
				Set<Character> invalidCharacters;
				String warning;

				// On Windows a reserved name, compared ignoring case, gets its own message; any
				// other invalid name shows the count of invalid characters and lists them
				// separated by spaces.
				if (Platform.isWindows()
				        && AppDirectories.RESERVED_NAMES.stream()
				                .anyMatch(reservedName -> reservedName
				                        .equalsIgnoreCase(viewModel.backupNameProperty().get()))) {
					warning = Resources.getString("OffloadingDialog.StatusMessage.BackupNameReserved");
				} else {
					invalidCharacters = AppDirectories.getInvalidCharacters();
					warning = Resources.formatText("OffloadingDialog.StatusMessage.BackupNameInvalid",
					        invalidCharacters.size(), invalidCharacters.stream()
					                .map(String::valueOf)
					                .collect(Collectors.joining(" ")));
				}

				backupNameValidator.setError(warning);

				return false;
			}

			// Empty rows are skipped; for a filled row the first failing check sets its message
			// and returns from the lambda, so the next row is still checked.
			this.destinations.stream()
			        .filter(destinationRow -> destinationRow.getProperty().get() != null)
			        .forEach(destinationRow -> {
				        final Folder resourceLocation = destinationRow.getProperty().get();
				        final Path path = viewModel.createPathBinding(destinationRow.getProperty()).get();
				        final FieldValidator formValidator = destinationRow.getValidator();

				        // An unwritable destination is an error whatever its free space.
				        if (!resourceLocation.isWritable()) {
					        formValidator.setError(Resources.formatText("OffloadingDialog.StatusMessage.DestinationNotWritable",
					                path));
					        return;
				        }

				        final boolean validBackupName = viewModel.hasValidBackupName(destinationRow.getProperty());

				        // When space is short, hasValidBackupName for this destination decides
				        // between a non-blocking warning and a blocking error.
				        if (!(viewModel.hasEnoughFreeSpace(destinationRow.getProperty()))) {
					        if (validBackupName) {
						        formValidator.setWarning(
						                Resources.formatText("OffloadingDialog.StatusMessage.IncrementalBackupInsufficientSpaceWarning",
						                        path));
					        } else {
						        formValidator.setError(Resources.formatText("OffloadingDialog.StatusMessage.InsufficientSpaceWarning",
						                path));
					        }

					        return;
				        }

				        // With enough space, the incremental backup warning goes on the name
				        // field, but only while that validator reports valid, so an earlier
				        // message there is not replaced.
				        if (validBackupName
				                && backupNameValidator.isValid()) {
					        backupNameValidator
					                .setWarning(Resources.getString("OffloadingDialog.StatusMessage.IncrementalBackupWarning"));
				        }
			        });

			// Only errors block OK; the warnings set above leave it enabled.
			if (this.destinations.stream()
			        .map(DestinationRow::getValidator)
			        .anyMatch(FieldValidator::hasError)) {
				return false;
			}

			// With no destination errors, the model's own selection check decides.
			return viewModel.hasValidSelectionProperty().get();
		}, viewModel.backupNameProperty(), viewModel.destinationFoldersProperty(), viewModel.totalSizeProperty(),
		        viewModel.hasValidSelectionProperty());

		Bindings2.bind(okButton, hasValidSelectionBinding);
	}

	/**
	 * Adds the primary, non-removable row; its label key is the plural one when the model has more
	 * than one destination property.
	 */
	private void addDestinationRow(
	        final FormBuilder builder,
	        final ObjectProperty<Folder> destinationProperty,
	        final String name,
	        final String buttonName) {
		final JPanel destPanel = buildDestinationPanel(destinationProperty,
		        "OffloadingDialog.Placeholder.NoDestination",
		        buttonName, viewModel.getDestinationHistory());

		builder.namedField(name, viewModel.destinationFoldersProperty().size() > 1
		        ? "OffloadingDialog.Labels.Destinations"
		        : "OffloadingDialog.Labels.Destination", () -> destPanel, FieldAlignment.FLEX);

		this.destinations.add(new DestinationRow(destinationProperty, name, destPanel, false, true));
	}

	/**
	 * Adds an optional row whose label position holds a minus button; clicking it passes the row's
	 * current folder to the model's removeDestination and re-applies the visibility rule.
	 */
	private void addRemovableDestinationRow(
	        final FormBuilder builder,
	        final ObjectProperty<Folder> destinationProperty,
	        final String name,
	        final String buttonName,
	        final Holder<Form> formHolder) {
		final JPanel destPanel = buildDestinationPanel(destinationProperty,
		        "OffloadingDialog.Placeholder.NoDestination",
		        buttonName, viewModel.getDestinationHistory());

		final Icon minusIcon = SwingResources.createIcon(IconShape.MINUS_CIRCLE.getGlyph(),
		        IconStyle.REGULAR, ThemeConstants.ICON_FOREGROUND);
		final JButton removeButton = new JButton(minusIcon);

		removeButton.addActionListener(event -> {
			this.viewModel.removeDestination(destinationProperty.get());

			refreshRowVisibility(formHolder);
		});

		// While the row is empty the button is disabled and shows no icon; this is set on each
		// change and once below for the initial value.
		destinationProperty.addListener((obs, oldValue, newValue) -> {
			removeButton.setEnabled(newValue != null);
			removeButton.setIcon(newValue != null ? minusIcon : null);
		});

		removeButton.setEnabled(destinationProperty.get() != null);
		removeButton.setIcon(destinationProperty.get() != null ? minusIcon : null);

		StyleClasses.addStyleClasses(removeButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS,
		        StyleClass.EMPHASIZED);

		builder.namedFieldWithLabel(name, () -> removeButton, () -> destPanel, FieldAlignment.FLEX);

		this.destinations.add(new DestinationRow(destinationProperty, name, destPanel, true, false));
	}

	// Filled removable rows stay visible; of the empty ones only the first is shown.
	private void refreshRowVisibility(final Holder<Form> formHolder) {
		final Form form = formHolder.get();

		if (form == null) {
			return;
		}

		// getAndSet clears the flag at the first empty row, so every later empty row evaluates to
		// false.
		final AtomicBoolean firstEmptyDestination = new AtomicBoolean(true);

		// Example: removable rows filled, empty, empty give shown, shown, hidden. The primary row
		// is never hidden, and each row's enabled flag mirrors its visibility.
		this.destinations.stream()
		        .filter(DestinationRow::isRemovable)
		        .forEach(destinationRow -> {
			        boolean visible = destinationRow.getProperty().get() != null
			                || firstEmptyDestination.getAndSet(false);

			        destinationRow.setEnabled(visible);

			        setRowVisible(form, destinationRow.getName(), visible);
		        });

		// Showing or hiding rows changes the preferred size, so the dialog is repacked.
		pack();
	}

	// Every row reports its messages at the label of the primary destination row.
	private void bindRowPanels(final Form form) {
		// For a non-primary row the first primary row's name is used; if no primary row or no
		// matching form row exists, the validator gets a null label. Each validator wraps its own
		// row's panel.
		this.destinations.forEach(destinationRow -> {
			final Holder<String> primary = new Holder<>();

			if (destinationRow.isPrimary()) {
				primary.set(destinationRow.getName());
			} else {
				this.destinations.stream()
				        .filter(DestinationRow::isPrimary)
				        .map(DestinationRow::getName)
				        .findFirst()
				        .ifPresent(primary::set);
			}

			final Holder<JComponent> labelHolder = new Holder<>();

			if (primary.get() != null) {
				form.findRow(primary.get()).map(FormRow::getLabel)
				        .ifPresent(labelHolder::set);
			}

			destinationRow.setValidator(new FieldValidator(destinationRow.getPanel(), labelHolder.get()));
		});
	}

	private void setRowVisible(final Form form, final String name, final boolean visible) {
		// A null form or name is ignored; an unknown name finds no row and changes nothing.
		if ((form == null)
		        || (name == null)) {
			return;
		}

		form.findRow(name)
		        .ifPresent(formGroup -> formGroup.getComponents().forEach(component -> component.setVisible(visible)));
	}

	/**
	 * Builds the path bar and menu button used for the source and for each destination; the bar
	 * follows the model's path binding for the target and has a drive label as its placeholder.
	 */
	private JPanel buildDestinationPanel(
	        ObjectProperty<Folder> target,
	        String placeholderNoneSelected,
	        String buttonLabel,
	        List<String> recentlyUsed) {
		PathBar pathBar = new PathBar();

		pathBar.setPlaceholder(buildDriveLabel(Resources.getString(placeholderNoneSelected)));

		pathBar.setLabelSupplier(() -> viewModel.createSourceModel(target.get()));
		pathBar.setIconSupplier(() -> viewModel.createDestinationModel(target.get()));

		pathBar.setBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(5), 0, DpiScaler.scale(5)));
		pathBar.setBackground(new Color(0x2E, 0x2E, 0x2E));
		Bindings2.bind(pathBar, viewModel.createPathBinding(target));

		final MenuButton folderSelect = new MenuButton(buttonLabel,
		        buildFolderMenu(target, recentlyUsed));
		final JButton folderSelectButton = (JButton) folderSelect.getButton();
		StyleClasses.addStyleClasses(folderSelectButton, StyleClass.BUTTON_SEGMENT,
		        StyleClass.LAST);

		// A gap of -1 overlaps bar and button by one pixel; the first column grows and the button
		// column keeps its size.
		final JPanel destPanel = new JPanel(new MigLayout("insets 0, gap -1, fill", "[grow,push,fill][]"));

		// The bar gets a fixed width of five column widths plus one field width, and a minimum
		// height of 22 scaled pixels.
		destPanel.add(pathBar, "w " + (LayoutConstants.columnWidth(5) + LayoutConstants.FIELD_WIDTH) + "!, hmin "
		        + DpiScaler.scale(22));
		destPanel.add(folderSelectButton);

		return destPanel;
	}

	private JPopupMenu buildFolderMenu(
	        final ObjectProperty<Folder> property,
	        final List<String> recentlyUsed) {
		// Menu order: disabled header, recent folders, separator, disabled devices header, one
		// item per volume, separator, then the choose-folder item.
		final JPopupMenu menu = new JPopupMenu();
		final JMenuItem header = new JMenuItem(
		        Resources.getString("OffloadingDialog.FolderSelector.RecentlyUsed"));

		header.setEnabled(false);

		menu.add(header);

		// A recent path that no longer exists stays listed but disabled; if an existing one maps
		// to a null Folder, the item keeps its default icon and does nothing; an IOException drops
		// just that entry and is logged.
		for (final String item : recentlyUsed) {
			try {
				final File itemFile = new File(item);
				final JMenuItem menuItem = new JMenuItem(FileLocations.getDisplayName(Paths.get(item)),
				        IconBuilder.forType(IconType.FOLDER).withOverlay(AccessState.WRITEABLE).build());

				if (itemFile.exists()) {
					Folder itemFolder = viewModel.toFolder(itemFile);

					if (itemFolder != null) {
						menuItem.setIcon(IconBuilder
						        .forType(viewModel.createDestinationModel(itemFolder))
						        .withOverlay(itemFolder.isWritable() ? AccessState.WRITEABLE : AccessState.READABLE)
						        .build());
						// The click is ignored when the model reports this folder as already
						// selected as a destination.
						menuItem.addActionListener(event -> {
							if (!viewModel.isDestinationSelected(itemFolder)) {
								property.setValue(itemFolder);
							}
						});
					}
				} else {
					menuItem.setEnabled(false);
				}

				menu.add(menuItem);
			} catch (final IOException ex) {
				log.error("Unable to build menu item for folder " + item, ex);
			}
		}

		menu.addSeparator();

		final JMenuItem devices = new JMenuItem(Resources.getString("OffloadingDialog.FolderSelector.ConnectedDevices"));

		devices.setEnabled(false);

		menu.add(devices);
		addDeviceItems(menu, property);
		menu.addSeparator();

		final JMenuItem selectFolderItem = new JMenuItem(
		        Resources.getString("OffloadingDialog.FolderSelector.ChooseFolder"),
		        IconBuilder.forType(IconType.FOLDER).withOverlay(AccessState.WRITEABLE).build());

		// A cancelled chooser gives null and changes nothing; a chosen folder goes through the
		// same already-selected check, and an IOException is only printed.
		selectFolderItem.addActionListener(event -> {
			final Window window = EventWindows.getWindow(event);
			final FileChooserDialog dialog = new FileChooserDialog();
			final File selectedFolder = (File) dialog.withParent(window)
			        .withTitle(Resources.getString("OffloadingDialog.DirectoryDialog.Titles.ChooseSource"))
			        .choose()
			        .orElse(null);

			if (selectedFolder != null) {
				try {
					Folder selectedResourceLocation = viewModel.toFolder(selectedFolder);

					if (!viewModel.isDestinationSelected(selectedResourceLocation)) {
						property.setValue(selectedResourceLocation);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});

		menu.add(selectFolderItem);

		return menu;
	}

	private void addDeviceItems(final JPopupMenu menu,
	        final ObjectProperty<Folder> property) {
		viewModel.listVolumes().forEach(volume -> menu.add(buildDeviceItem(volume, property)));
	}

	/**
	 * Builds one volume item: network volumes get a network icon and others a removable one,
	 * read-only ones a readable overlay, and a click sets the volume's root location on the
	 * property.
	 */
	private JMenuItem buildDeviceItem(
	        final Volume device,
	        final ObjectProperty<Folder> property) {
		final String displayName = VolumeNames.getDisplayName(
		        new File(device.getRoot().getLocation().getPath()));
		final IconType deviceType = device.isNetwork()
		        ? IconType.NETWORK_DEVICE
		        : IconType.REMOVABLE_DEVICE;
		final IconBuilder builder = IconBuilder.forType(deviceType);

		if (device.isReadOnly()) {
			builder.withOverlay(AccessState.READABLE);
		} else {
			builder.withOverlay(AccessState.WRITEABLE);
		}

		final JMenuItem item = new JMenuItem(displayName, builder.build());

		item.addActionListener(event -> property.setValue(device.getRoot().getLocation()));

		return item;
	}

	/**
	 * Placeholder for an empty path bar: an internal drive icon with an unavailable overlay, in
	 * the theme's placeholder colour.
	 */
	private JLabel buildDriveLabel(final String labelText) {
		final JLabel removeableSourceLabel = new JLabel(labelText,
		        IconBuilder.forType(IconType.INTERNAL_DRIVE)
		                .withOverlay(AccessState.UNAVAILABLE)
		                .build(),
		        SwingConstants.LEFT);

		removeableSourceLabel.setForeground(ThemeConstants.PLACEHOLDER_FOREGROUND);
		removeableSourceLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		return removeableSourceLabel;
	}

	/**
	 * Builds the job from the current settings through the view model; getHelpKey returns this as
	 * the help key.
	 */
	protected OffloadJob getHelpTopic() {
		return this.viewModel.buildOptions();
	}

	@Override
	protected void cleanUp() {
		// The model's settings are saved before the base class cleanup runs.
		viewModel.saveSettings();
		super.cleanUp();
	}

	@Override
	protected Object getHelpKey() {
		return getHelpTopic();
	}
}

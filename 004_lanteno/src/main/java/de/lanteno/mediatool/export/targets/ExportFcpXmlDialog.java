/*
 * Builds the modal options dialog for the XML export and moves values between stored preferences,
 * the action's shared ExportOptionsProperties and the ExportOptions object returned to the action.
 * It overrides OptionsDialog hooks. initOptions loads persisted values into the properties and the
 * action's flags. buildContent binds Swing controls to those properties. saveOptions writes them
 * back both to preferences and into the returned options. The XMP checkbox, the open-after-export
 * checkbox and the application combo write directly into the action's fields instead of the
 * properties. Which rows are shown, and what the application combo offers, depend on
 * sendToApplication.
 */
package de.lanteno.mediatool.export.targets;

import com.google.common.base.Strings;

import de.lanteno.apple.fcpxml.model.UpdateBehaviour;
import de.lanteno.core.actions.MediaSelection;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.cache.options.BinRootFinder;
import de.lanteno.media.components.cache.options.DialogOptions;
import de.lanteno.media.components.cache.options.fcpxml.ExportOptions;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.OptionsDialog;
import de.lanteno.mediatool.services.ExportApplication;
import de.lanteno.mediatool.services.ExportApplicationType;
import de.lanteno.content.RegularFile;
import de.lanteno.model.ResourcePath;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.dialogs.ConfirmDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialogs.DialogResult;
import de.lanteno.swing.forms.FieldAlignment;
import de.lanteno.swing.forms.FormBuilder;
import de.lanteno.swing.forms.FormLayout;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class ExportFcpXmlDialog extends OptionsDialog {

    /**
     * May be null or empty. The action adds a Help button only when it is non-empty, and onHelp
     * opens it.
     */
    final String helpUrl;
    /**
     * Supplies the candidate bin roots and, for the root entry, the volume name of its first file.
     */
    final MediaSelection selection;
    final ExportFcpXmlAction exportAction;

    ExportFcpXmlDialog(
            ExportFcpXmlAction exportAction,
            Window dialogParent,
            String title,
            Dialog.ModalityType modality,
            DataStore prefs,
            ButtonType[] buttons,
            String helpUrl,
            MediaSelection selection) {
        super(dialogParent, title, modality, prefs, buttons);
        this.exportAction = exportAction;
        this.helpUrl = helpUrl;
        this.selection = selection;
    }

    /**
     * Any failure, whether a malformed URI, an unsupported desktop or a browser error, is only
     * logged, and the dialog stays open.
     */
    @Override
    protected void onHelp() {
        try {
            Desktop.getDesktop().browse(new URI(helpUrl));
        } catch (Exception ex) {
            ExportFcpXmlAction.logger.warn("Could not parse and open link {}", helpUrl);
        }
    }

    @Override
    protected void buildContent(Container contentPanel) {

        // Offers every UpdateBehaviour constant. Each label comes from a resource key built from
        // the constant's name, and a null item is shown as an empty label.
        JComboBox<UpdateBehaviour> updateBehaviour =
                new JComboBox<>(new SelectableListModel<UpdateBehaviour>(UpdateBehaviour.values()));
        ComboBoxSupport.setLabelProvider(
                updateBehaviour,
                item -> (item == null ? "" : Resources.getString("ExportFcpXmlDialog.UpdateBehaviour." + item.name())));
        SwingBindings.bindSelectedItem(updateBehaviour, exportAction.dialogProperties.updateBehaviourProperty());

        JRadioButton binsNoneRadio = new JRadioButton(Resources.getString("ExportFcpXmlDialog.Lables.Bins.None"));
        // The "none" radio is not bound to a property. It starts selected only when both bin flags
        // are false, and selecting it deselects the two bound radios through the button group.
        binsNoneRadio.setSelected(
                exportAction.dialogProperties.binsFromFoldersProperty().not().get()
                        && exportAction.dialogProperties.binsFromSpecifiedProperty().not().get());

        JRadioButton binsFromFoldersRadio =
                new JRadioButton(Resources.getString("ExportFcpXmlDialog.Lables.Bins.FromFolders"));
        SwingBindings.bindSelected(binsFromFoldersRadio, exportAction.dialogProperties.binsFromFoldersProperty());
        JRadioButton binsFromSpecifiedRadio =
                new JRadioButton(Resources.getString("ExportFcpXmlDialog.Lables.Bins.FromSpecified"));
        SwingBindings.bindSelected(binsFromSpecifiedRadio, exportAction.dialogProperties.binsFromSpecifiedProperty());

        // The group keeps the three bin modes mutually exclusive.
        ButtonGroup binsRadioGroup = new ButtonGroup();
        binsRadioGroup.add(binsNoneRadio);
        binsRadioGroup.add(binsFromFoldersRadio);
        binsRadioGroup.add(binsFromSpecifiedRadio);

        // The candidate roots depend on the current selection. A remembered root that is not among
        // them is cleared, so the combo falls back to its null entry.
        List<ResourcePath> possibleBinRoots = BinRootFinder.findRoots(selection.iterator());
        if (!possibleBinRoots.contains(exportAction.dialogProperties.binsRootProperty().get())) {
            exportAction.dialogProperties.binsRootProperty().set(null);
        }

        // The root combo is enabled only while bins-from-folders is on.
        JComboBox<ResourcePath> binsRootCombo = new JComboBox<ResourcePath>(new SelectableListModel<ResourcePath>());
        SwingBindings.bindSelectedItem(binsRootCombo, exportAction.dialogProperties.binsRootProperty());
        SwingBindings.bindEnabled(binsRootCombo, exportAction.dialogProperties.binsFromFoldersProperty());
        ComboBoxSupport.enableWidePopup(binsRootCombo);
        // A null entry means only the containing folder. ROOT is labelled with the first selected
        // file's volume name, and any other path with its own name. Example: a path ending in
        // "Footage" shows as "<FoldersUpTo text>: Footage".
        ComboBoxSupport.setLabelProvider(
                binsRootCombo,
                path -> path == null
                        ? Resources.getString("ExportFcpXmlDialog.Lables.Bins.OnlyContainingFolder")
                        : (Resources.getString("ExportFcpXmlDialog.Lables.Bins.FoldersUpTo")
                        + ": "
                        + (path.equals(ResourcePath.ROOT)
                        ? ((RegularFile) selection.first()).getVolume().getName()
                        : path.getName())));
        // The null entry is added first, so "only containing folder" heads the list.
        binsRootCombo.addItem(null);
        possibleBinRoots.forEach(binsRootCombo::addItem);

        // The free-text bin path is editable only while the specified-bin mode is selected.
        JTextField optionalBin = new JTextField();
        SwingBindings.bindText(optionalBin, exportAction.dialogProperties.binsFromSpecifiedPathProperty());
        SwingBindings.bindEnabled(optionalBin, exportAction.dialogProperties.binsFromSpecifiedProperty());

        JCheckBox createSubClipsCheckbox =
                new JCheckBox(Resources.getString("ExportFcpXmlDialog.Lables.SubclipsAsMarkers"));
        SwingBindings.bindSelected(createSubClipsCheckbox, exportAction.dialogProperties.subclipsAsMarkersProperty());
        JCheckBox createOnlyMarkersCheckbox =
                new JCheckBox(Resources.getString("ExportFcpXmlDialog.Lables.CreateSubclips"));
        SwingBindings.bindSelected(createOnlyMarkersCheckbox, exportAction.dialogProperties.createSubclipsProperty());

        JCheckBox relativePathsCheckbox =
                new JCheckBox(Resources.getString("ExportFcpXmlDialog.Lables.UseRelativePaths"));
        SwingBindings.bindSelected(relativePathsCheckbox, exportAction.dialogProperties.useRelativePathsProperty());

        // The checkbox is not bound, because switching it on may need a confirmation. The listener
        // below sets the property instead.
        JCheckBox writeXmpCheckbox = new JCheckBox(Resources.getString("ExportFcpXmlDialog.Lables.WriteXMP"));
        writeXmpCheckbox.setSelected(exportAction.dialogProperties.writeXmpProperty().get());
        writeXmpCheckbox.addActionListener(
                ae -> {
                    JCheckBox cb = (JCheckBox) ae.getSource();
                    boolean result = cb.isSelected();
                    // The user is asked only when ticking the box and permission was not given
                    // before. The do-not-ask-again callback stores the checkbox state in
                    // writeXmpAllowed, which saveSettings persists.
                    if (cb.isSelected() && !exportAction.writeXmpAllowed) {
                        DialogResult ask =
                                ConfirmDialog.ask(
                                        EventWindows.getWindow(ae),
                                        "",
                                        UI.toHtmlWithWidth(
                                                Resources.getString("ExportFcpXmlDialog.WarningDialog.Message"),
                                                LayoutConstants.scaledWidth(5)),
                                        Resources.getString("DoNotAskAgain"),
                                        allways -> exportAction.writeXmpAllowed = allways);
                        // Anything but OK unticks the box, and the property then receives false.
                        result = DialogResult.OK.equals(ask);
                        if (!result) {
                            cb.setSelected(false);
                        }
                    }
                    exportAction.dialogProperties.writeXmpProperty().set(result);
                });

        List<ExportApplication> applications = new ArrayList<>();
        // In send mode the combo holds only the default application, which is also preselected.
        if (exportAction.sendToApplication) {
            applications.add(exportAction.defaultApplication);
            exportAction.selectedApplication = exportAction.defaultApplication;
        } else {
            // Entries that are null or have no type are dropped. Entries of the same type are
            // ordered by version string in reverse, with a null version first, and entries of
            // different types are ordered by name.
            exportAction.exportApplications.stream()
                    .filter(Objects::nonNull)
                    .filter(e -> e.getType() != null)
                    .sorted(
                            (left, right) -> {
                                if (left.getType().equals(right.getType())) {
                                    return Comparator.nullsLast(String::compareTo).reversed()
                                            .compare(left.getVersion(), right.getVersion());
                                } else {
                                    return left.getName().compareTo(right.getName());
                                }
                            })
                    .forEachOrdered(applications::add);
            // A trailing null entry is labelled as the default. The action treats a null selection
            // as a generic export, and the worker opens the file with the desktop default.
            applications.add(null);
        }
        JComboBox<ExportApplication> application =
                new JComboBox<ExportApplication>(new SelectableListModel<ExportApplication>(applications));
        ComboBoxSupport.setLabelProvider(
                application,
                item -> {
                    if (item == null) {
                        return Resources.getString("ExportFcpXmlDialog.ExportApplication.Default");
                    } else {
                        // The version is appended only when the injected applications of this type
                        // have more than one distinct version. Example: two entries of one type
                        // with versions "14" and "15" show as "Name 15" and "Name 14", while a
                        // single entry shows just its name.
                        Set<String> versions =
                                exportAction.exportApplications.stream()
                                        .filter(app -> Objects.equals(app.getType(), item.getType()))
                                        .map(ExportApplication::getVersion)
                                        .collect(Collectors.toSet());
                        if (versions.size() > 1 && item.getVersion() != null) {
                            return item.getName() + " " + item.getVersion();
                        } else {
                            return item.getName();
                        }
                    }
                });
        // The null default entry is drawn as separated from the named applications, except when it
        // is the list's only entry.
        ComboBoxSupport.setSeparatorPredicate(
                application,
                (item, index) -> (application.getModel().getSize() > 1 && item == null));

        // In save mode the combo is usable only while open-after-export is ticked, and it restores
        // the previously chosen application. In send mode it is fixed.
        if (!exportAction.sendToApplication) {
            application.setEnabled(exportAction.openAfterExport);
            application.setSelectedItem(exportAction.selectedApplication);
        } else {
            application.setEnabled(false);
        }
        // Only SELECTED events update the action, so the DESELECTED event for the previous item
        // never overwrites the field.
        application.addItemListener(ie -> {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                exportAction.selectedApplication = (ExportApplication) ie.getItem();
            }
        });

        JCheckBox openWithCheckbox = new JCheckBox(Resources.getString("ExportFcpXmlDialog.Lables.OpenAfterExport"));
        openWithCheckbox.setSelected(exportAction.openAfterExport);
        // Ticking or unticking updates the action's flag and enables or disables the application
        // combo to match.
        openWithCheckbox.addItemListener(ie -> {
            exportAction.openAfterExport = openWithCheckbox.isSelected();
            application.setEnabled(exportAction.openAfterExport);
        });

        FormBuilder fb =
                FormBuilder.create().layout(FormLayout.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS).container(contentPanel)
                        .localized(true)
                        .resources(Resources.getBundle());

        // The update-behaviour row is hidden only in send mode when the default application is
        // null or is Premiere Pro.
        if (!exportAction.sendToApplication
                || (exportAction.defaultApplication != null
                && !ExportApplicationType.ADOBE_PREMIERE_PRO.equals(exportAction.defaultApplication.getType()))) {
            fb.addRow("ExportFcpXmlDialog.Lables.UpdateBehaviour", updateBehaviour);
        }

        fb.addRadio("ExportFcpXmlDialog.Lables.Bins", binsNoneRadio)
                .addRadios(binsFromFoldersRadio)
                .addRadios(binsFromFoldersRadio)
                .addAlignedRow(null, binsRootCombo, FieldAlignment.L)
                .addRadios(binsFromSpecifiedRadio)
                .addAlignedTextRow(null, optionalBin, FieldAlignment.L)
                .addSection("Media.Subclips")
                .addCheckBox(createSubClipsCheckbox)
                .addCheckBox(createOnlyMarkersCheckbox).addGap()
                .addSection("ExportFcpXmlDialog.Lables.XMP").addCheckBox(writeXmpCheckbox).addGap();

        // Relative paths and open-after-export are offered only in save mode. saveSettings also
        // forces relative paths off in send mode.
        if (!exportAction.sendToApplication) {
            fb.addCheckBoxes(relativePathsCheckbox);
            fb.addCheckBoxes(openWithCheckbox);
        }

        fb.addRow("ExportFcpXmlDialog.Lables.OpenWith", application)
                .build();
    }

    /**
     * Copies the loaded options into the shared properties and restores the action's flags. In
     * save mode it also restores the application by its stored type name, picking the first
     * injected application of that type, and a missing or empty ID leaves the selection as it was.
     */
    protected void loadSettings(DataStore prefs, ExportOptions options) {
        exportAction.dialogProperties.applyOptions(options);
        exportAction.writeXmpAllowed = prefs.getBoolean("allwaysAllowWriteXMP");
        if (!exportAction.sendToApplication) {
            exportAction.openAfterExport = prefs.getBoolean("openAfterExport");
            String applicationId = prefs.getString("applicationID");
            if (!Strings.isNullOrEmpty(applicationId)) {
                exportAction.selectedApplication = exportAction.exportApplications.stream()
                        .filter(e -> ExportApplicationType.valueOf(applicationId).equals(e.getType()))
                        .findFirst()
                        .orElse(null);
            }
        }
    }

    /**
     * Transient defaults: XMP writing needs confirmation, open-after-export is on, and no
     * application is stored.
     */
    @Override
    protected void registerDefaults(DataStore prefs) {
        prefs.putTransientBoolean("allwaysAllowWriteXMP", false);
        prefs.putTransientBoolean("openAfterExport", true);
        prefs.putTransientString("applicationID", "");
    }

    /**
     * Reads through the ExportSettings the action created for this namespace, so dialogSettings
     * must already be set by actionPerformed.
     */
    protected ExportOptions readOptions(DataStore prefs) {
        return exportAction.dialogSettings.load();
    }

    /**
     * Builds options from the properties the controls edited, persists them, and copies each field
     * into the options object the dialog returns to the action.
     */
    protected void saveSettings(ExportOptions options, DataStore prefs) {
        ExportOptions updatedOptions = exportAction.dialogProperties.buildOptions();
        exportAction.dialogSettings.save(updatedOptions);
        options.setUpdateBehaviour(updatedOptions.getUpdateBehaviour());
        options.setCreateSubclips(updatedOptions.isCreateSubclips());
        options.setSubclipsAsMarkers(updatedOptions.isSubclipsAsMarkers());
        // Relative paths are always off in send mode, whatever the stored choice.
        options.setUseRelativePaths(!exportAction.sendToApplication && updatedOptions.isUseRelativePaths());
        options.setBinsFromFolders(updatedOptions.isBinsFromFolders());
        options.setBinsFromFoldersRoot(updatedOptions.getBinsFromFoldersRoot());
        options.setBinsFromSpecified(updatedOptions.isBinsFromSpecified());
        options.setBinsFromSpecifiedPath(updatedOptions.getBinsFromSpecifiedPath());
        options.setWriteXmp(updatedOptions.isWriteXmp());

        prefs.putBoolean("allwaysAllowWriteXMP", exportAction.writeXmpAllowed);
        if (!exportAction.sendToApplication) {
            prefs.putBoolean("openAfterExport", exportAction.openAfterExport);
            if (exportAction.selectedApplication != null) {
                ExportFcpXmlAction.logger.debug("Application ID stored: {}", exportAction.selectedApplication.getType());
                // The application is stored by type name, so on reload the first application of
                // that type is selected.
                prefs.put("applicationID", exportAction.selectedApplication.getType().toString());
            } else {
                prefs.remove("applicationID");
            }
        }
    }

    /**
     * The options passed to this dialog must be ExportOptions, because each of these adapters
     * casts to that type.
     */
    @Override
    protected void saveOptions(DialogOptions options, DataStore settings) {
        saveSettings((ExportOptions) options, settings);

    }

    @Override
    protected DialogOptions loadOptions(DataStore settings) {
        return readOptions(settings);
    }

    @Override
    protected void initOptions(DataStore settings, DialogOptions options) {
        loadSettings(settings, (ExportOptions) options);
    }
}

/*
 * Builds the options dialog for the XML export and converts between its stored settings and a
 * ClipOptions model. loadData supplies a transient default for every key that readSettings reads.
 * readSettings turns the stored values into ClipOptions, and storeSettings writes the model back.
 * loadSettings copies the remaining stored values into the owning action, and buildOptions binds
 * the widgets to the model. Besides the model, the dialog reads and writes the owner's
 * alwaysAllowWriteXmp, openAfterExport and selectedService fields, which the export worker later
 * reads. In temp file mode several controls are hidden or disabled, and the relative-path,
 * open-after-export and application settings are not stored.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Strings;

import de.lanteno.apple.bin.InsertMode;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsPath;
import de.lanteno.datastore.DataStore;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.components.export.UriPaths;
import de.lanteno.media.components.export.clip.ClipOptions;
import de.lanteno.media.components.export.clip.ClipOptionsBuilder;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.MarkerDialogBase;
import de.lanteno.mediatool.services.EditingAppType;
import de.lanteno.mediatool.services.EditingApplication;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.Dialogs;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class ExportFcpXmlDialog extends MarkerDialogBase<ClipOptions> {

    /**
     * Link opened by the help button; the action only adds that button when this is non-empty.
     */
    final String helpUrl;

    /**
     * Selected files; they supply the root folder choices for folder bins and the label for the
     * root path.
     */
    final Sequence<RegularFile> selection;

    /**
     * Action whose fields carry state between this dialog and the export worker.
     */
    final ExportFcpXmlAction owner;

    ExportFcpXmlDialog(ExportFcpXmlAction owner, Window parent, String title, Dialog.ModalityType modality,
        DataStore settings, ButtonType[] buttons, String helpUrl, Sequence<RegularFile> selection) {
        super(parent, title, modality, settings, buttons);
        this.owner = owner;
        this.helpUrl = helpUrl;
        this.selection = selection;
    }

    @Override
    protected void openHelpLink() {
        // Any failure, from a malformed URI to a desktop without browse support, is only logged.
        try {
            Desktop.getDesktop().browse(new URI(helpUrl));
        } catch (Exception e) {
            ExportFcpXmlAction.LOG.warn("Could not parse and open link {}", helpUrl);
        }
    }

    @Override
    protected void buildOptions(Container container) {
        // Offers every InsertMode constant, each labelled by a resource key built from the
        // constant's name, e.g. ExportFcpXmlDialog.UpdateBehaviour.ADDIFNOTFOUND.
        JComboBox<InsertMode> updateBehaviour =
                new JComboBox<>(new SelectableListModel<>(InsertMode.values()));
        ComboBoxSupport.setLabelFunction(updateBehaviour,
            (InsertMode b) -> (b == null) ? "" : Resources.getText("ExportFcpXmlDialog.UpdateBehaviour."
                    + b.name()));
        Bindings2.comboSelectionBinding(updateBehaviour, getModel().getAddAction());

        JRadioButton noBins = new JRadioButton(Resources.getText("ExportFcpXmlDialog.Lables.Bins.None"));
        // This button has no binding: it starts selected only when both bin flags are off, and
        // picking it only deselects the other two buttons of the group.
        noBins.setSelected(getModel().getFolderBinEnabled().not().get() && getModel().getBinNameEnabled().not().get());

        JRadioButton binsFromFolders = new JRadioButton(Resources.getText("ExportFcpXmlDialog.Lables.Bins.FromFolders"));
        Bindings2.toggleSelectedBinding(binsFromFolders, getModel().getFolderBinEnabled());

        JRadioButton binsFromSpecified =
                new JRadioButton(Resources.getText("ExportFcpXmlDialog.Lables.Bins.FromSpecified"));
        Bindings2.toggleSelectedBinding(binsFromSpecified, getModel().getBinNameEnabled());

        ButtonGroup group = new ButtonGroup();
        group.add(noBins);
        group.add(binsFromFolders);
        group.add(binsFromSpecified);

        // Candidate roots come from UriPaths.commonAncestorPath over the selection; a stored root
        // that is not among them is reset to null, the containing-folder-only choice.
        List<FsPath> rootFolders = UriPaths.commonAncestorPath(selection.iterator());
        if (!rootFolders.contains(getModel().getFolderBinRoot().get())) {
            getModel().getFolderBinRoot().set(null);
        }

        JComboBox<FsPath> rootFolder = new JComboBox<>(new SelectableListModel<>());
        Bindings2.comboSelectionBinding(rootFolder, getModel().getFolderBinRoot());
        // Usable only while folder bins are chosen.
        Bindings2.componentEnabledBinding(rootFolder, getModel().getFolderBinEnabled());
        ComboBoxSupport.setDefaultPlaceholder(rootFolder);

        final Sequence<RegularFile> selectionSnapshot = selection;
        // FsPath.ROOT is labelled with the first selected file's file system name and any other
        // path with its file name, e.g. a path ending in Footage gives the FoldersUpTo text plus
        // ": Footage".
        ComboBoxSupport.setLabelFunction(rootFolder, (FsPath item) -> {
            if (item == null) {
                return Resources.getText("ExportFcpXmlDialog.Lables.Bins.OnlyContainingFolder");
            } else {
                String path = item.equals(FsPath.ROOT) ? selectionSnapshot.first().getFileSystem().getName() :
                        item.getFileName();
                return Resources.getText("ExportFcpXmlDialog.Lables.Bins.FoldersUpTo") + ": " + path;
            }
        });
        // The null entry comes first and stands for bins from the containing folder only.
        rootFolder.addItem(null);
        rootFolders.forEach(rootFolder::addItem);

        JTextField specifiedPath = new JTextField();
        Bindings2.textBinding(specifiedPath, getModel().getBinName());
        // Editable only while a specified bin name is chosen.
        Bindings2.componentEnabledBinding(specifiedPath, getModel().getBinNameEnabled());

        JCheckBox subclipsAsMarkers = new JCheckBox(Resources.getText("ExportFcpXmlDialog.Lables.SubclipsAsMarkers"));
        // Subclips as markers maps to the model's default-enabled flag.
        Bindings2.toggleSelectedBinding(subclipsAsMarkers, getModel().getDefaultEnabled());

        JCheckBox createSubclips = new JCheckBox(Resources.getText("ExportFcpXmlDialog.Lables.CreateSubclips"));
        Bindings2.toggleSelectedBinding(createSubclips, getModel().getSubclipEnabled());

        JCheckBox relativePaths = new JCheckBox(Resources.getText("ExportFcpXmlDialog.Lables.UseRelativePaths"));
        Bindings2.toggleSelectedBinding(relativePaths, getModel().getRelativePaths());

        JCheckBox writeXmp = new JCheckBox(Resources.getText("ExportFcpXmlDialog.Lables.WriteXMP"));
        // Not bound like the other checkboxes: the listener below can veto the change, so it sets
        // the model itself.
        writeXmp.setSelected(getModel().getWriteMetadata().get());
        writeXmp.addActionListener(e -> {
            JCheckBox checkBox = (JCheckBox) e.getSource();

            boolean useXmp = checkBox.isSelected();
            // Ticking the box asks for confirmation unless the owner already allows XMP writing;
            // the do-not-ask-again choice is written straight to the owner. Any answer but OK
            // unticks the box and stores false, and unticking also stores false.
            if (checkBox.isSelected() && !owner.alwaysAllowWriteXmp) {
                DialogResult res = Dialogs.warning(EventWindows.windowOf(e),
                    "",
                    UI.toWrappedHtml(Resources.getText("ExportFcpXmlDialog.WarningDialog.Message"),
                        LayoutConstants.spanWidth(5)),
                    Resources.getText("DoNotAskAgain"),
                    b -> owner.alwaysAllowWriteXmp = b);
                useXmp = DialogResult.OK.equals(res);
                if (!useXmp) {
                    checkBox.setSelected(false);
                }
            }
            getModel().getWriteMetadata().set(useXmp);
        });

        // In temp file mode only the default service is listed and it is preselected; otherwise
        // every export service is listed plus a null entry for the desktop default.
        List<EditingApplication> editingApps = new ArrayList<>();
        if (owner.tempFileMode) {
            editingApps.add(owner.defaultService);
            owner.selectedService = owner.defaultService;
        } else {
            owner.exportServices.forEach(editingApps::add);
            editingApps.add(null);
        }

        JComboBox<EditingApplication> applications = new JComboBox<>(new SelectableListModel<>(editingApps));
        ComboBoxSupport.setLabelFunction(applications,
            (EditingApplication app) -> app == null ? Resources.getText("ExportFcpXmlDialog.ExportApplication.Default")
                                                    : app.getName());
        // The null entry is drawn as a separator only when the list holds more than one entry.
        ComboBoxSupport.setSeparatorPredicate(applications,
            (EditingApplication app, Integer index) -> applications.getModel().getSize() > 1 && app == null);

        // The application only matters when the result is opened, so the combo follows the
        // checkbox; in temp file mode its single entry cannot be changed.
        if (!owner.tempFileMode) {
            applications.setEnabled(owner.openAfterExport);
            applications.setSelectedItem(owner.selectedService);
        } else {
            applications.setEnabled(false);
        }
        // Each selection is written to the owner as soon as it is made, not when the dialog is
        // confirmed.
        applications.addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                owner.selectedService = (EditingApplication) e.getItem();
            }
        });

        JCheckBox openAfterExport = new JCheckBox(Resources.getText("ExportFcpXmlDialog.Lables.OpenAfterExport"));
        openAfterExport.setSelected(owner.openAfterExport);
        // Keeps the owner flag and the application combo's enabled state in step with the
        // checkbox.
        openAfterExport.addItemListener((ItemEvent e) -> {
            owner.openAfterExport = openAfterExport.isSelected();
            applications.setEnabled(owner.openAfterExport);
        });

        FormBuilder builder = FormBuilder.create()
            .style(LayoutStyle.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
            .into(container)
            .withDefaults(true)
            .withFactory(Resources.getFactory());
        // The update behaviour row is shown outside temp file mode; in temp file mode it is hidden
        // when there is no default service or that service's type equals the one tested here.
        if (!owner.tempFileMode || ((owner.defaultService != null) && !(EditingAppType.ADOBE_PREMIERE_PRO).equals(
            owner.defaultService.getType()))) {
            builder.labelled("ExportFcpXmlDialog.Lables.UpdateBehaviour", updateBehaviour);
        }
        builder
            .labelledGroup("ExportFcpXmlDialog.Lables.Bins", noBins)
            .addGroup(binsFromFolders)
            .addGroup(binsFromFolders)
            .labelledWide(null, rootFolder, WidthSize.L)
            .addGroup(binsFromSpecified)
            .labelledWide(null, specifiedPath, WidthSize.L)
            .section("Media.Subclips")
            .add(subclipsAsMarkers)
            .add(createSubclips)
            .nextRow()
            .section("ExportFcpXmlDialog.Lables.XMP")
            .add(writeXmp)
            .nextRow();
        // Temp file mode forces relative paths off and always opens the result, so these two
        // checkboxes are left out.
        if (!owner.tempFileMode) {
            builder.addCheckBoxes(relativePaths);
            builder.addCheckBoxes(openAfterExport);
        }
        builder
            .labelled("ExportFcpXmlDialog.Lables.OpenWith", applications)
            .finish();
    }

    /**
     * In temp file mode the owner's fields keep whatever they held; otherwise they are replaced
     * from the stored settings.
     */
    @Override
    protected void loadSettings(DataStore settings, ClipOptions data) {
        if (owner.tempFileMode) {
            // relative paths are always off in temp file mode
            data.getRelativePaths().set(false);
        } else {
            owner.alwaysAllowWriteXmp = settings.getBoolean("allwaysAllowWriteXMP");

            owner.openAfterExport = settings.getBoolean("openAfterExport");
            // An empty stored ID leaves selectedService unchanged; otherwise it becomes the first
            // export service of that type, or null when none matches. A stored value that is not
            // an EditingAppType constant makes valueOf throw, but only once there is a service to
            // test.
            String applicationId = settings.getString("applicationID");
            if (!Strings.isNullOrEmpty(applicationId)) {
                owner.selectedService = owner.exportServices.stream().filter(app -> EditingAppType.valueOf(
                    applicationId).equals(app.getType())).findFirst().orElse(null);
            }
        }
    }

    @Override
    protected void loadData(DataStore data) {
        // Transient values for every key readSettings reads; updateBehaviour must be an
        // InsertMode name, because it is parsed with valueOf.
        data.putTransientString("updateBehaviour", InsertMode.ADDIFNOTFOUND.name());

        // Bins start off, both subclip options on and XMP writing off.
        data.putTransientBoolean("binsFromFolders", false);
        data.putTransientBoolean("binsFromSpecified", false);
        // Empty strings mean unset: readSettings skips them.
        data.putTransientString("binsFromFoldersRoot", "");
        data.putTransientString("binsFromSpecifiedPath", "");

        data.putTransientBoolean("subclipsAsMarkers", true);
        data.putTransientBoolean("createSubclips", true);

        data.putTransientBoolean("useRelativePaths", false);
        data.putTransientBoolean("writeXMP", false);
        data.putTransientBoolean("allwaysAllowWriteXMP", false);

        // Opening the result after export defaults to on.
        data.putTransientBoolean("openAfterExport", true);
        data.putTransientString("applicationID", "");
    }

    @Override
    protected ClipOptions readSettings(DataStore data) {
        // InsertMode.valueOf throws if the stored update behaviour is not a constant name.
        ClipOptionsBuilder model = ClipOptions.newBuilder()
            .setDefaultEnabled(data.getBoolean("subclipsAsMarkers"))
            .setSubclipEnabled(data.getBoolean("createSubclips"))
            .setRelativePaths(data.getBoolean("useRelativePaths"))
            .setAddAction(InsertMode.valueOf(data.getString("updateBehaviour")))
            .setFolderBinEnabled(data.getBoolean("binsFromFolders"))
            .setBinNameEnabled(data.getBoolean("binsFromSpecified"))
            .setWriteMetadata(data.getBoolean("writeXMP"));

        // An empty root leaves the model's folder bin root unset, e.g. "" yields no root rather
        // than FsPath.of("").
        if (!Strings.isNullOrEmpty(data.getString("binsFromFoldersRoot"))) {
            model.setFolderBinRoot(FsPath.of(data.getString("binsFromFoldersRoot")));
        }
        if (!Strings.isNullOrEmpty(data.getString("binsFromSpecifiedPath"))) {
            model.setBinName(data.getString("binsFromSpecifiedPath"));
        }

        return model.build();
    }

    @Override
    protected void storeSettings(ClipOptions data, DataStore settings) {
        // Stored as the constant's name so readSettings can parse it back with valueOf.
        settings.putString("updateBehaviour", data.getAddAction().get().name());

        settings.putBoolean("binsFromFolders", data.getFolderBinEnabled().get());
        settings.putBoolean("binsFromSpecified", data.getBinNameEnabled().get());

        // A null root removes the key, so the next load sees the empty transient default; a
        // non-null root is only written while folder bins are enabled, otherwise the root stored
        // earlier stays.
        if (data.getFolderBinRoot().get() == null) {
            settings.remove("binsFromFoldersRoot");
        } else if (data.getFolderBinEnabled().get()) {
            settings.putString("binsFromFoldersRoot", data.getFolderBinRoot().get().toString());
        }

        // The bin name is only written while enabled; otherwise the name stored earlier is kept.
        if (data.getBinNameEnabled().get()) {
            settings.putString("binsFromSpecifiedPath", data.getBinName().get());
        }

        settings.putBoolean("subclipsAsMarkers", data.getDefaultEnabled().get());
        settings.putBoolean("createSubclips", data.getSubclipEnabled().get());

        settings.putBoolean("writeXMP", data.getWriteMetadata().get());
        // Persists the owner's XMP permission, which the warning's do-not-ask-again choice may
        // have set.
        settings.putBoolean("allwaysAllowWriteXMP", owner.alwaysAllowWriteXmp);

        // Temp file runs leave these settings untouched, so they cannot overwrite the choices of a
        // regular export.
        if (!owner.tempFileMode) {
            settings.putBoolean("useRelativePaths", data.getRelativePaths().get());
            settings.putBoolean("openAfterExport", owner.openAfterExport);
            // The type is stored as text and matched again by loadSettings through
            // EditingAppType.valueOf; with no service the key is removed, so the next load keeps
            // the owner's current value.
            if (owner.selectedService != null) {
                ExportFcpXmlAction.LOG.debug("Application ID stored: {}", owner.selectedService.getType());
                settings.putString("applicationID", owner.selectedService.getType().toString());
            } else {
                settings.remove("applicationID");
            }
        }
    }
}

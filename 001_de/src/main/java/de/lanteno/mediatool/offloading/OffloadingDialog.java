/*
 * Builds a modal offloading dialog whose Swing controls are bound to an OffloadingViewModel: a
 * status header, a source selector, one selector per destination property, a backup name, notes
 * and option checkboxes. Each path selector pairs a breadcrumb display with a popup button that
 * lists recently used folders, connected mount points and a folder chooser, and picking an entry
 * writes a Folder into the bound property. Destination rows after the first are removable, and
 * updateRowVisibility shows or hides them after the form is built, on every destination change and
 * after a removal. The OK button's enabled state follows the model's ready status, onOk persists
 * the model, and resultValue returns the settings the model builds.
 */
package de.lanteno.mediatool.offloading;

import com.google.common.collect.Maps;

import de.lanteno.base.Holder;
import de.lanteno.content.Folder;
import de.lanteno.media.components.hashlist.OffloadingSettings;
import de.lanteno.media.components.index.DisplayNames;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.PathUtils;
import de.lanteno.swing.BreadcrumbPanel;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.FileChooser;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.icon.FileIconBuilder;
import de.lanteno.swing.icon.FileKind;
import de.lanteno.swing.icon.FileState;
import de.lanteno.ui.EdgeShadowBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.ObjectProperty;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

public class OffloadingDialog extends ButtonDialog  {

    private static final Logger LOG = LoggerFactory.getLogger(OffloadingDialog.class);

    /**
     * Package-private so that ReplaceCorruptedWarningDialog can bind its checkbox to this model's
     * properties.
     */
    final OffloadingViewModel model;

    @Inject
    public OffloadingDialog(Window aOwner, OffloadingViewModel aModel) {
        super(aOwner, Resources.getText("OffloadingDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON);
        model = aModel;

        setOkText(Resources.getText("OffloadingDialog.Buttons.OK"));
    }

    @Override
    protected void buildContent(Container aContainer) {

        // The form components exist only after build() at the end of this method, so listeners
        // registered earlier read them through this holder, and updateRowVisibility does nothing
        // while it is still empty.
        Holder<FormComponents> formComponentsHolder = new Holder<>();
        // Maps each removable destination property to the name of its form row; the first
        // destination is never added, so its row is never hidden.
        HashMap<ObjectProperty<Folder>, String> destinationKeys = Maps.newHashMap();

        // OK stays in step with the model's ready status, so the dialog can only be confirmed when
        // the model reports it is ready.
        Bindings2.componentEnabledBinding(okButton, model.statusReadyProperty());

        aContainer.setLayout(new BorderLayout());

        JPanel headPanel = new JPanel(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(10)));
        headPanel.setBackground(ThemeConstants.shiftLevel(ThemeConstants.DARK_GRAY, false));
        JLabel statusLabel = new JLabel();
        // The status label spans the whole header, is centered on both axes and gets a DPI-scaled
        // minimum height and bottom gap.
        headPanel.add(statusLabel, "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, LayoutConstants.ROW_HEIGHT / 2, 0, LayoutConstants.ROW_HEIGHT / 2));
        headPanel.setBorder(new EdgeShadowBorder(5, 1, true, true));
        aContainer.add(headPanel, BorderLayout.NORTH);

        Bindings2.labelBinding(statusLabel, model.statusBinding());
        // A new status text can change the label's size, so the dialog is repacked later on the
        // Swing event thread to fit it.
        model.statusBinding().addListener((obs, o, n) -> SwingUtilities.invokeLater(this::pack));

        JPanel content = new JPanel();
        aContainer.add(content, BorderLayout.CENTER);

        JPanel sourcePanel = createDestinationPanel(model.sourceProperty(), Resources.getText("OffloadingDialog.Placeholder.NoSource"), Resources.getText("OffloadingDialog.Buttons.SelectSource"), model.getSourceHistory());

        JTextField backupNameTextField = new JTextField();
        Bindings2.textBinding(backupNameTextField, model.backupNameProperty());

        JTextArea notesTextField = new JTextArea();
        notesTextField.setLineWrap(true);
        notesTextField.setRows(4);
        Bindings2.textBinding(notesTextField, model.notesProperty());


        JCheckBox createHashListCheckBox = new JCheckBox(Resources.getText("OffloadingDialog.Labels.CreateMediaHashList"));

        Bindings2.toggleSelectedBinding(createHashListCheckBox, model.createHashListProperty());

        JCheckBox replaceCorruptedFilesCheckBox = new JCheckBox(Resources.getText("OffloadingDialog.Labels.ReplaceCorruptedFiles"));
        Bindings2.toggleSelectedBinding(replaceCorruptedFilesCheckBox, model.replaceCorruptedFilesProperty());
        // The warning opens only when the box becomes selected and the model's do-not-show-again
        // flag is false; clearing the box never shows it.
        replaceCorruptedFilesCheckBox.addActionListener(ev -> {
           if ( !model.doNotShowWarningAgainProperty().get() ) {
               if ( ev.getSource() instanceof JCheckBox && ((JCheckBox) ev.getSource()).isSelected()  ) {
                  // Passes this dialog so the warning can reach the model, and defers opening
                  // until the current click has been handled.
                  SwingUtilities.invokeLater(() -> new ReplaceCorruptedWarningDialog(this, SwingUtilities.getWindowAncestor(replaceCorruptedFilesCheckBox), Resources.getText("OffloadingDialog.Labels.ReplaceCorruptedFiles.WarningMessage.Title"), ButtonType.OK_BUTTON).showDialog());
               }
           }
        });

        JCheckBox ejectAfterCopyCheckBox = new JCheckBox(Resources.getText("OffloadingDialog.Labels.EjectSourcesAfterCopy"));
        Bindings2.toggleSelectedBinding(ejectAfterCopyCheckBox, model.ejectSourcesAfterCopyProperty());

        JCheckBox preAnalyzeCheckBox = new JCheckBox(Resources.getText("OffloadingDialog.Labels.PreAnalyzeAfterCopy"));
        Bindings2.toggleSelectedBinding(preAnalyzeCheckBox, model.preAnalyzeAfterCopyProperty());

        FormBuilder formBuilder = FormBuilder.create().layoutStyle(LayoutStyle.REGULAR_3_COLUMN_LAYOUT_WITH_SHORT_LABELS).container(content).withInsets(true)
                .resources(Resources.getFactory())
                .row("OffloadingDialog.Labels.Source", sourcePanel, WidthSize.FLEX);

                // Destination 0 gets a fixed row; every later index gets a removable row named
                // "removablePathBar" plus its index, for example "removablePathBar2" for index 2.
                for (int i = 0; i < model.destinationsProperty().size(); i++) {
                    ObjectProperty<Folder> destination = model.destinationsProperty().get(i);
                    // Any change of a destination re-runs the visibility pass; changes made before
                    // the form is built are ignored because the holder is still empty.
                    destination.addListener((ev) -> updateRowVisibility(destinationKeys, formComponentsHolder));
                    if ( i == 0) {
                        addDestinationRow(formBuilder, destination, Resources.formatText("OffloadingDialog.Buttons.SelectDestination", i + 1));
                    } else {
                        addRemovableDestinationRow(formBuilder, destination, "removablePathBar" + i, Resources.formatText("OffloadingDialog.Buttons.SelectDestination", i + 1), formComponentsHolder, destinationKeys);
                    }
                }

        formBuilder.row("OffloadingDialog.Labels.BackupName", backupNameTextField, WidthSize.L)
                .row("OffloadingDialog.Labels.LogInfo", notesTextField, WidthSize.L)
                .section("OffloadingDialog.Labels.Options")
                .addComponents(createHashListCheckBox, replaceCorruptedFilesCheckBox)
                .build();

        // Stored only after build() so that the visibility pass and the remove buttons can look
        // rows up by name.
        formComponentsHolder.setValue(formBuilder.getFormComponents());

        // First visibility pass, which hides removable rows beyond the first empty one.
        updateRowVisibility(destinationKeys, formComponentsHolder);
    }

    private void addDestinationRow(FormBuilder formBuilder, ObjectProperty<Folder> destination, String buttonLabel) {
        JPanel destinationPanel = createDestinationPanel(destination, Resources.getText("OffloadingDialog.Placeholder.NoDestination"), buttonLabel, model.getDestinationHistory());
        // The label reads plural when the model has more than one destination property, even
        // though only this first row carries it.
        formBuilder.row(model.destinationsProperty().size() > 1 ? "OffloadingDialog.Labels.Destinations" : "OffloadingDialog.Labels.Destination", destinationPanel, WidthSize.FLEX);
    }

    private void addRemovableDestinationRow(FormBuilder aFormBuilder, ObjectProperty<Folder> aDestination, String aKey, String aButtonLabel, Holder<FormComponents> aFormComponentsHolder, HashMap<ObjectProperty<Folder>, String> aDestinationKeys) {

        JPanel destinationPanel = createDestinationPanel(aDestination, Resources.getText("OffloadingDialog.Placeholder.NoDestination"), aButtonLabel, model.getDestinationHistory());

        // Kept in a variable so the listener below can restore the same icon when a folder is set
        // again.
        Icon removeIcon = SwingResources.getIcon(IconName.MINUS_CIRCLE.onHoverStart(), Size.REGULAR, ThemeConstants.RED);
        JButton removeButton = new JButton(removeIcon);
        removeButton.addActionListener(ev -> {
            // Clears this destination in the model, then recomputes which removable rows are
            // shown.
            model.removeDestination(aDestination.get());
            updateRowVisibility(aDestinationKeys, aFormComponentsHolder);
        });
        // An empty destination has nothing to remove, so the button is disabled and shows no icon.
        aDestination.addListener((ev, o, n) -> {
            removeButton.setEnabled(n != null);
            removeButton.setIcon(n != null ? removeIcon : null);
        });
        // Applies the same rule once for the property's current value, since the listener only
        // reacts to later changes.
        removeButton.setEnabled(aDestination.get() != null);
        removeButton.setIcon(aDestination.get() != null ? removeIcon : null);
        StyleClasses.addStyleClasses(removeButton, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS, StyleClass.EMPHASIZED);

        // The row is registered under aKey, the name that setRowVisible later passes to
        // findByName.
        aFormBuilder.customRow(aKey, () -> removeButton, () -> destinationPanel, WidthSize.FLEX);
        aDestinationKeys.put(aDestination, aKey);
    }

    // A removable row is shown if it holds a folder or if every row before it is filled.
    private void updateRowVisibility(HashMap<ObjectProperty<Folder>, String> aDestinationKeys, Holder<FormComponents> aFormComponentsHolder) {
        // Example with destinations [A, empty, empty, B]: A has no key and is filled, so the flag
        // stays true; the first empty row is shown and then clears the flag; the next empty row is
        // hidden; B is shown because it holds a folder.
        FormComponents formComponents = aFormComponentsHolder.get();
        if ( formComponents == null ) {
            return;
        }
        // A lambda cannot reassign a captured local, so the running flag is held in an
        // AtomicBoolean.
        AtomicBoolean notifyAfter = new AtomicBoolean(true);
        model.destinationsProperty().forEach(destination -> {
            String key = aDestinationKeys.get(destination);
            if ( key != null ) {
                setRowVisible(formComponents, key, destination.get() != null || notifyAfter.get());
            }
            if ( destination.get() == null ) {
                // Once any destination is empty, later empty rows stay hidden for the rest of the
                // pass.
                notifyAfter.getAndSet(false);
            }
        });
        // Repacks so the dialog shrinks or grows with the rows that were shown or hidden.
        pack();
    }

    private void setRowVisible(FormComponents aFormComponents, String aKey, boolean aIsVisible) {
        if ( aFormComponents != null && aKey != null ) {
            // Sets visibility on every component in the named row, both the button and the path
            // panel; an unknown name leaves the form unchanged.
            aFormComponents.findByName(aKey).ifPresent(row -> row.getComponents().forEach(component -> component.setVisible(aIsVisible)));
        }
    }

    /**
     * Used for the source as well as the destinations; the returned panel holds a fixed-width
     * breadcrumb followed by the popup select button.
     */
    private JPanel createDestinationPanel(ObjectProperty<Folder> aDestinationPath, String aPlaceHolder, String aButtonLabel, List<String> aRecentlyUsed) {
        BreadcrumbPanel breadcrumbPanel = new BreadcrumbPanel();
        breadcrumbPanel.setLeadingComponent(createInternalDriveLabel(aPlaceHolder));
        // The icon suppliers read the property each time they are called, so the icons follow the
        // currently selected folder.
        breadcrumbPanel.setFolderIconSupplier(() -> PathUtils.locationType(aDestinationPath.get()));
        breadcrumbPanel.setFileIconSupplier(() -> PathUtils.rootLocationType(aDestinationPath.get()));
        breadcrumbPanel.setBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(5), 0, DpiScaler.scale(5)));
        breadcrumbPanel.setBackground(new Color(46, 46, 46));

        // The breadcrumb shows the path produced by the model's binding for this property.
        Bindings2.pathBinding(breadcrumbPanel, model.createPathBinding(aDestinationPath));

        // PopupButton wraps a button that opens the folder menu; its component is cast to JButton
        // so style classes can be added to it.
        JButton selectButton = (JButton) new PopupButton(aButtonLabel, createFolderMenu(aDestinationPath, aRecentlyUsed)).getComponent();
        StyleClasses.addStyleClasses(selectButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);

        JPanel sourcePathSelector = new JPanel(new MigLayout("insets 0, gap -1, fill", "[grow,push,fill][]"));
        // The trailing "!" fixes the width at five spanned columns plus one row gap, so long paths
        // do not widen the dialog.
        sourcePathSelector.add(breadcrumbPanel, "w " + (LayoutConstants.spanWidth(5) + LayoutConstants.ROW_GAP) + "!, hmin " + DpiScaler.scale(22));
        sourcePathSelector.add(selectButton);
        return sourcePathSelector;
    }

    /**
     * The disabled items act as section headings: recently used, connected devices, and a final
     * choose-folder entry.
     */
    private JPopupMenu createFolderMenu(ObjectProperty<Folder> aDestinationPath, List<String> aRecentlyUsed) {
        JPopupMenu result = new JPopupMenu();

        JMenuItem recentlyUsed = new JMenuItem(Resources.getText("OffloadingDialog.FolderSelector.RecentlyUsed"));
        recentlyUsed.setEnabled(false);
        result.add(recentlyUsed);

        // Folders that no longer exist are listed but disabled; if toFolder returns null, the item
        // stays enabled with the default icon but has no action; any exception drops that entry
        // and is logged.
        for (String folderLocation : aRecentlyUsed) {
            try {
                File folder = new File(folderLocation);
                JMenuItem item = new JMenuItem(PathUtils.displayName(Paths.get(folderLocation)), FileIconBuilder.forKind(FileKind.FOLDER).withStates(FileState.WRITEABLE).build());
                if ( folder.exists() ) {
                    Folder f = model.toFolder(folder);
                    if ( f != null ) {
                        item.setIcon(FileIconBuilder.forKind(PathUtils.rootLocationType(f)).withStates(f.isWritable() ? FileState.WRITEABLE : FileState.READABLE).build());
                        item.addActionListener(ev -> {
                            // A folder the model already reports as a destination is ignored, so
                            // choosing it again changes nothing.
                            if (!model.containsDestination(f)) {
                                aDestinationPath.setValue(f);
                            }
                        });
                    }
                } else {
                    item.setEnabled(false);
                }
                result.add(item);
            } catch (Exception ex) {
                LOG.error("Unable to build menu item for folder " + folderLocation, ex);
            }
        }

        result.addSeparator();

        JMenuItem connectedDevices = new JMenuItem(Resources.getText("OffloadingDialog.FolderSelector.ConnectedDevices"));
        connectedDevices.setEnabled(false);
        result.add(connectedDevices);

        addDeviceItems(result, aDestinationPath);

        result.addSeparator();

        JMenuItem chooseItem = new JMenuItem(Resources.getText("OffloadingDialog.FolderSelector.ChooseFolder"), FileIconBuilder.forKind(FileKind.FOLDER).withStates(FileState.WRITEABLE).build());
        chooseItem.addActionListener(ev -> {
            Window window = EventWindows.windowOf(ev);
            // The chooser yields an empty Optional when cancelled, which becomes null and leaves
            // the property unchanged.
            File chosen = new FileChooser().parent(window).title(Resources.getText("OffloadingDialog.DirectoryDialog.Titles.ChooseSource")).show().orElse(null);
            if (chosen != null) {
                try {
                    Folder chosenFolder = model.toFolder(chosen);
                    if (!model.containsDestination(chosenFolder)) {
                        aDestinationPath.setValue(chosenFolder);
                    }
                } catch (Exception ex) {
                    // On a conversion failure the stack trace is printed and the property keeps
                    // its old value.
                    ex.printStackTrace();
                }
            }
        });
        result.add(chooseItem);

        return result;
    }

    private void addDeviceItems(JPopupMenu aMenu, ObjectProperty<Folder> aDestination) {
        // Adds one menu item for each mount point the model returns, in the order the model
        // returns them.
        model.listMediaItems().forEach(mp -> aMenu.add(createDeviceItem(mp, aDestination)));
    }

    private JMenuItem createDeviceItem(MountPoint mp, ObjectProperty<Folder> aDestination) {
        // The label is the display name of the mount point's root path.
        String label = DisplayNames.displayNameOf(new File(mp.getLocation().getRoot().getPath().toString()));
        FileIconBuilder b = FileIconBuilder.forKind(FileKind.REMOVABLE_DEVICE);
        if (mp.isReadOnly()) {
            b.withStates(FileState.READABLE);
        } else {
            b.withStates(FileState.WRITEABLE);
        }
        JMenuItem mi = new JMenuItem(label, b.build());
        // Sets the device root folder directly; unlike recent and chosen folders, no
        // containsDestination check runs here.
        mi.addActionListener(ev -> aDestination.setValue(mp.getLocation().getRoot()));
        return mi;
    }


    private JLabel createInternalDriveLabel(String aText) {
        // Placeholder shown at the start of the breadcrumb, drawn with a dimmed unavailable-drive
        // icon.
        JLabel result = new JLabel(aText, FileIconBuilder.forKind(FileKind.INTERNAL_DRIVE).withStates(FileState.UNAVAILABLE).build(), SwingConstants.LEFT);
        result.setForeground(ThemeConstants.LIGHT_GRAY_DIM);
        result.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        return result;
    }

    @Override
    protected Object resultValue() {
        // Builds a fresh job from the model each time the result is requested.
        return getCopyJob();
    }

    protected OffloadingSettings getCopyJob() {
        return model.buildJob();
    }

    @Override
    protected void onOk() {
        // The model is persisted before the superclass handles OK.
        model.persist();
        super.onOk();
    }
}

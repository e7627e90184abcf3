/*
 * Preferences form for conversion settings: a spinner for the maximum number of parallel
 * conversions, the custom preset list with remove, import and export buttons, and buttons that
 * clear stored input values and output folder history. The spinner writes each change straight to
 * the prefs store. Remove and import act on the PresetManager and then call reloadPresets, so the
 * list mirrors the store. Remove and export follow the list selection, and failed imports are
 * gathered and shown together in an ImportErrorDialog.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.content.ResourceException;
import de.lanteno.datastore.DataStore;
import de.lanteno.base.Comparators;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.PathNames;
import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.FormPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.LayoutDensity;
import de.lanteno.mediatool.PermissionUtils;
import de.lanteno.mediatool.SpanSize;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.process.AppDirectories;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.FileChooser;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresetsPanel extends FormPanel {

    private static final Logger log = LoggerFactory.getLogger(PresetsPanel.class);

    /**
     * List model behind presetList; reloadPresets replaces its whole contents, so selected indices
     * refer to this model.
     */
    private ArrayListModel<Preset> presets = new ArrayListModel<>();

    private JXList presetList = new JXList(presets);

    private final PresetManager presetStore;

    private final DataStore prefs;

    /**
     * Regex character class built from every character AppDirectories reports as invalid in names;
     * sanitizeFileName replaces each match with a hyphen.
     */
    private static final String invalidNameChars = "[" + AppDirectories.getInvalidCharacters().stream().map(String::valueOf).collect(Collectors.joining()) + "]";

    /**
     * Appended to a file base name that matches a reserved name.
     */
    private static final String suffix = "-Kyno";

    /**
     * Joins each failure's file-and-message text with LineSeparators.repeated(2) between entries,
     * for the import error dialog.
     */
    private static String describeFailures(List<ImportFailure> failures) {
        return failures.stream().map(ImportFailure::describe).collect(Collectors.joining(LineSeparators.repeated(2)));
    }

    public PresetsPanel(PresetManager presetStore, DataStore prefs) {
        super(LayoutDensity.WIDE);

        this.presetStore = presetStore;
        this.prefs = prefs;

        add(UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Conversion.Labels.MaxParallelConversions")), createCC(true));

        // Starts at the stored value and allows 1 to 16 in steps of 1; SpinnerNumberModel throws
        // IllegalArgumentException if the stored value lies outside that range.
        SpinnerNumberModel maxConcurrentModel = new SpinnerNumberModel(prefs.getInt("maxConcurrentTranscodings"), 1, 16, 1);
        JSpinner maxConcurrentConversions = new JSpinner(maxConcurrentModel);
        TextComponents.useDecimalEditor(maxConcurrentConversions);
        // Every spinner change is stored immediately, with no separate apply step.
        maxConcurrentConversions.addChangeListener(ev -> {
            prefs.putInt("maxConcurrentTranscodings", maxConcurrentModel.getNumber().intValue());
        });
        PermissionUtils.applyPermission(maxConcurrentConversions, "maxConcurrentTranscodings", prefs);
        add(maxConcurrentConversions, createCC(SpanSize.S));

        add(UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Conversion.Labels.UserDefinedPresets")), createCC());
        add(new JScrollPane(presetList), createTallCC());

        JButton removeButton = new JButton(Resources.getString("PreferencesDialog.Tabs.Conversion.Buttons.Remove"));
        add(removeButton, createFlexFullCC().split());
        removeButton.setEnabled(false);
        removeButton.addActionListener(ev -> {
            // showConfirmDialog returns 0 for Yes; No or closing the dialog returns another value
            // and leaves the presets untouched. The message is formatted with the number of
            // selected presets.
            if (0 != JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                    Resources.formatText("PreferencesDialog.Tabs.Conversion.RemoveDialog.Message", new Object[]{presetList.getSelectedValuesList().size()}),
                    Resources.getString("PreferencesDialog.Tabs.Conversion.RemoveDialog.Title"),
                    JOptionPane.YES_NO_OPTION)) {
                return;
            }
            // The model is not changed until reloadPresets runs after the loop, so every selected
            // index still points at the preset the user chose.
            for (int idx : presetList.getSelectedIndices()) {
                presetStore.deleteCustomPreset(presets.getElementAt(idx));
            }
            reloadPresets();
        });
        // Accepts only names whose extension is xml in any letter case; shared by the import and
        // single export dialogs.
        FilenameFilter filter = (d, n) -> "xml".equalsIgnoreCase(FileUtils.getExtension(n));
        JButton importButton = new JButton(Resources.getString("PreferencesDialog.Tabs.Conversion.Buttons.Import"));
        importButton.addActionListener(ev -> {
            Window windowAncestor = EventWindows.fromEvent(ev);
            FileDialog importDialog = FileDialogs.createFileDialog(windowAncestor, Resources.getString("PreferencesDialog.Tabs.Conversion.FileDialogs.Import.Title"), FileDialog.LOAD);
            importDialog.setMultipleMode(true);
            importDialog.setFilenameFilter(filter);
            importDialog.setVisible(true);
            // A cancelled multi-file dialog yields an empty array, which ends the action without
            // reloading.
            File[] files = importDialog.getFiles();
            if (files.length == 0) {
                return;
            }
            List<ImportFailure> failures = new ArrayList<>();
            // Each file is imported on its own; a failing file is logged and recorded but does not
            // stop the rest.
            for (File file : files) {
                try {
                    presetStore.importPreset(FileUtils.toItem(file));
                } catch (Exception e) {
                    log.warn("Failed to import custom preset from file {}", file, e);
                    failures.add(new ImportFailure(file, e));
                }
            }
            // Reloads even when some imports failed, so the ones that succeeded are listed before
            // the error dialog opens.
            reloadPresets();
            if (!failures.isEmpty()) {
                new ImportErrorDialog(this, windowAncestor,
                        Resources.getString("PreferencesDialog.Tabs.Conversion.MessageDialogs.ImportError.Title"),
                        new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.RESIZABLE},
                        failures).open();
            }
        });
        add(importButton);
        JButton exportButton = new JButton(Resources.getString("PreferencesDialog.Tabs.Conversion.Buttons.Export"));
        exportButton.addActionListener(e -> {
            Window windowAncestor = EventWindows.fromEvent(e);
            List<Preset> selected = presetList.getSelectedValuesList();
            // One selected preset goes through a save dialog prefilled with its sanitized name
            // plus .xml. The export button is enabled only with a non-empty selection, so the else
            // branch handles two or more.
            if (selected.size() == 1) {
                FileDialog exportDialog = FileDialogs.createFileDialog(windowAncestor, Resources.getString("PreferencesDialog.Tabs.Conversion.FileDialogs.Export.Single.Title"), FileDialog.SAVE);
                Preset preset = selected.get(0);
                exportDialog.setFile(sanitizeFileName(preset.getName()) + ".xml");
                exportDialog.setFilenameFilter(filter);
                exportDialog.setVisible(true);
                // A cancelled save dialog leaves the file or directory null, so nothing is
                // written.
                if (exportDialog.getFile() == null || exportDialog.getDirectory() == null) {
                    return;
                }
                // The chosen name is sanitized again because the user may have typed characters
                // that are invalid in file names.
                File target = new File(exportDialog.getDirectory(), sanitizeFileName(exportDialog.getFile()));
                try {
                    presetStore.exportPreset(preset, FileUtils.toItem(target));
                } catch (ResourceException exc) {
                    log.warn("Failed to export preset {} to target {}", preset, target, exc);
                }

            } else {
                FileChooser exportFolderChooser = new FileChooser().parent(windowAncestor).title(Resources.getString("PreferencesDialog.Tabs.Conversion.FileDialogs.Export.Multi.Title"));

                // An empty result, as when the chooser is dismissed, exports nothing; otherwise
                // each preset is written into the folder as its sanitized name plus .xml.
                File targetFolder = exportFolderChooser.show().orElse(null);
                if (targetFolder != null) {
                    for (Preset preset : selected) {
                        File target = new File(targetFolder, sanitizeFileName(preset.getName()) + ".xml");
                        try {
                            presetStore.exportPreset(preset, FileUtils.toItem(target));
                        } catch (ResourceException exc) {
                            log.warn("Failed to export preset {} to target {}", preset, target, exc);
                        }
                    }
                }


            }
        });
        add(exportButton, "wrap");

        JComponent[] comps = {removeButton, exportButton};
        // Remove and export start disabled and are enabled only while the list has a selection;
        // import stays enabled.
        ComponentUtils.setEnabledAll(false, comps);
        presetList.addListSelectionListener(ev -> {
            ComponentUtils.setEnabledAll(!presetList.isSelectionEmpty(), comps);
        });

        JButton clearInputHistory = new JButton(Resources.getString("PreferencesDialog.Tabs.Conversion.Buttons.ClearHistory"));
        clearInputHistory.addActionListener(ev -> {
            presetStore.shutdown();
            clearInputHistory();
        });
        add(clearInputHistory, createFlexFullCC());

        reloadPresets();

        add(UI.createFieldLabel(Resources.getString("PreferencesDialog.Tabs.Conversion.Labels.OutputFolders")), createCC());
        JButton clearOutputHistory = new JButton(Resources.getString("PreferencesDialog.Tabs.Conversion.Buttons.ClearHistory"));

        clearOutputHistory.addActionListener(ev -> {
            clearDirectoryHistory();
        });
        add(clearOutputHistory, createFlexCC());


    }

    private void reloadPresets() {
        presets.clear();
        // Custom presets are sorted with Comparators.descendingOrder, the same comparator
        // TranscodingMenuBuilder applies to a category named custom.
        presets.setAllElements(presetStore.getCustomPresets().stream().sorted(Comparators.descendingOrder()).collect(Collectors.toList()));
    }

    private void clearDirectoryHistory() {
        // Empties both the directory history array and the most recent directory stored under the
        // fileNamingFormDialog namespace.
        DataStore namespace = prefs.namespace("fileNamingFormDialog");
        namespace.putStringArray("fileNamingDirectoryHistory", new String[0]);
        namespace.putString("fileNamingDirectoryRecent", "");
    }

    private void clearInputHistory() {
        // Replaces the stored map of file-naming input values with an empty map.
        prefs.putStringMap("fileNamingUserInputValues", Collections.emptyMap());
    }

    // Replaces invalid characters and appends a suffix to reserved base names
    private String sanitizeFileName(String candidate) {
        // Each invalid character becomes its own hyphen, so a name with three invalid characters
        // gains three hyphens.
        String sanitized = candidate.replaceAll(invalidNameChars, "-");
        // Reserved names are compared with the base name only, ignoring case. For a reserved base
        // B with extension xml the result is B, then the suffix, then .xml; without an extension
        // it is just B and the suffix.
        if (AppDirectories.reservedNames.stream().anyMatch(reserved -> PathNames.getBaseName(sanitized).equalsIgnoreCase(reserved))) {
            return PathNames.getBaseName(sanitized) + suffix + (PathNames.getFileExtension(sanitized) == null ? "" : "." + PathNames.getFileExtension(sanitized));
        } else {
            return sanitized;
        }
    }

    /**
     * Lists the preset files that failed to import, each with its error message.
     */
    static class ImportErrorDialog extends ButtonDialog<Void> {
        private final List<ImportFailure> failures;

        ImportErrorDialog(PresetsPanel owner, Window window, String title, ButtonType[] options, List<ImportFailure> failures) {
            super(window, title, options);
            this.failures = failures;
        }

        @Override
        protected void buildContent(Container content) {
            content.setLayout(new BorderLayout());
            // The failure text sits in a scroll pane that fills the dialog's center, so long
            // failure lists can be scrolled.
            content.add(new JScrollPane(TextComponents.newSizedTextArea(describeFailures(failures), 60, 10)), BorderLayout.CENTER);
        }

        void open() {
            showDialog();
        }
    }
}

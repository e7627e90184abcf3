/*
 * Dialog that edits still-frame export settings and then writes the frame to a file the user
 * picks. On OK the settings are rebuilt from the panel, a native save dialog chooses the target,
 * the extension is forced to one the chosen format lists, and the settings are stored before a
 * SaveFrameWorker writes the frame in the background. It relies on the owning
 * ExportStillFrameAction for logging, storage access and the player.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.file.FileUtils;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.batchtransform.ImageSaveControls;
import de.lanteno.mediatool.export.StillExportSettingsStore;
import de.lanteno.mediatool.export.StillFrameExportSettings;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.LayoutConstants;

import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

class SaveFrameDialog extends BaseDialog<Void> {

    private ImageSaveControls panel;
    final VideoTrack frame;
    final StillFrameExportSettings settings;
    final ExportStillFrameAction action;

    SaveFrameDialog(ExportStillFrameAction owner, Window owner0, String title, VideoTrack frame,
            StillFrameExportSettings settings) {
        super(owner0, title);

        this.action = owner;
        this.frame = frame;
        this.settings = settings;
        // The panel is offered the track's display resolution as its only resolution choice.
        this.panel = new ImageSaveControls(Collections.singleton(frame.getDisplayResolution()),settings);

    }

    @Override
    protected void layoutContent(Container owner) {
        // Set layout
        owner.setLayout(new MigLayout(LayoutConstants.dialogLayout(),
                LayoutConstants.createRowConstraints(11)));
        panel.layoutControls(owner);
    }

    @Override
    protected void onOk() {
        StillFrameExportSettings settings = panel.buildSettings();
        FileDialog chooser = new FileDialog(this);
        chooser.setMode(FileDialog.SAVE);
        chooser.setVisible(true);

        String selected = chooser.getFile();
        // A null file means the save dialog was cancelled; nothing is saved and super.onOk is not
        // called.
        if (selected != null) {
            File out = new File(new File(chooser.getDirectory()),selected);
            boolean extensionChanged = false;
            List<String> exts = settings.getFormat().getExtensions();

            String ext = FileUtils.getExtension(selected);
            // A name without an extension, or with one the format does not list, is given the
            // format's first listed extension through FileUtils.withExtension.
            if (ext == null || !exts.contains(ext)) {
                out = FileUtils.withExtension(out, exts.get(0));
                extensionChanged = true;
            }

            if (out.exists()) {
                // Overwrite confirmation is asked only when the extension was changed here; any
                // answer other than Yes returns without saving.
                if (extensionChanged) {
                    int a = JOptionPane.showConfirmDialog(this,Resources.getString("SaveFrameDialog.ConfirmOverwriteDailog.Text"),Resources.getString("SaveFrameDialog.ConfirmOverwriteDialog.Title"),JOptionPane.YES_NO_OPTION);
                    if (JOptionPane.YES_OPTION != a)
                        return;
                }
            }

            settings.setFile(out);
            action.log.debug("selected {}", settings.getFile());
            super.onOk();

            // Existence is checked before the worker writes anything and is passed to it as its
            // flag.
            boolean exists = out.exists();

            // Settings are stored before the background write starts, so they persist even if the
            // write later fails.
            StillExportSettingsStore.save(settings, action.appStorage.getDataStore());
            new SaveFrameWorker(this,settings,exists).execute();
        }
    }
}

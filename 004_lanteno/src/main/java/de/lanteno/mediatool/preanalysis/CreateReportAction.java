/*
 * Menu action that opens a modal report-options dialog for the current media selection. It holds
 * the metadata cache, the media session and the logger, which the dialog's report worker reaches
 * through it while computing. It also supplies the highest-count-first comparator that report
 * sections use to order their rows.
 */
package de.lanteno.mediatool.preanalysis;

import com.google.common.base.MoreObjects;

import de.lanteno.app.actions.ActionDataSource;
import de.lanteno.app.actions.ActionRegistry;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateReportAction extends BaseAction<MediaItem> {

    /**
     * Instance logger that ReportWorker uses, through dialog.action.LOG, for duration and
     * metadata-extraction warnings.
     */
    Logger LOG = LoggerFactory.getLogger(CreateReportAction.class.getName());
    /**
     * ReportWorker calls analyze on this cache for each selected item's file before counting it.
     */
    MetaDataCache analyzer;
    /**
     * ReportWorker asks this session for a file's descriptive metadata (markers and clip length),
     * and only when the metadata option is checked.
     */
    final MediaSession mediaProvider;

    @Inject
    public CreateReportAction(ActionDataSource<MediaItem> source,
                              ActionRegistry actionRegistry,
                              MetaDataCache analyzer,
                              MediaSession mediaProvider) {
        super(Resources.getString("Browser.Actions.CreateReport"), source, actionRegistry);
        this.analyzer = analyzer;
        this.mediaProvider = mediaProvider;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The same window is passed as both the dialog's parent and its owner; the owner is kept
        // to parent the progress and report dialogs later.
        Window parent = ComponentUtils.windowFor(e);
        CreateReportDialog dlg =
            new CreateReportDialog(
                    this,
                    ComponentUtils.windowFor(e),
                    Resources.getString("CreateReportDialog.Title"),
                    Dialog.ModalityType.APPLICATION_MODAL,
                    new ButtonType[]{ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON},
                    parent);
        dlg.open();
    }

    /**
     * Gives the localized "Unknown" text in place of a null value, then returns the string form of
     * whichever value was chosen.
     */
    private static String valueOrUnknown(Object value) {
        return MoreObjects.firstNonNull(value, Resources.getString("Unknown")).toString();
    }

    /**
     * Compares e2 against e1, which reverses the natural order; counts 3, 7 and 1 sort as 7, 3, 1.
     */
    static Comparator<Map.Entry<?, Integer>> byCountDescending() {
        return (e1, e2) -> e2.getValue().compareTo(e1.getValue());
    }
}

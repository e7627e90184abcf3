/*
 * Builds and shows a plain-text diagnostic report for one view item. The report covers the item's
 * system ID, last-modified time, cache folder, whether technical metadata is cached, its
 * descriptive metadata and where that metadata lives, and the item's own debug text. Every service
 * it queries is reached through the owning ShowDebugInfoAction, so the dialog holds no services of
 * its own. The text is placed under an optional thumbnail in a fixed-height scroll pane with a
 * code font.
 */
package de.lanteno.mediatool.item.actions;

import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.format.PrettyPrinter;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.VideoStreamHolder;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.mm.SystemId;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.item.ViewItem;
import de.lanteno.resource.MediaContent;
import de.lanteno.resource.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsNode;

import de.lanteno.resource.TargetItem;
import de.lanteno.resource.util.IndexStore;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.widgets.SpinnerUtils;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class DebugInfoDialog extends ButtonDialog {
    private final ViewItem item;
    /**
     * Supplies the media info provider, metadata cache, descriptive metadata store and error
     * reporter used while the report is built.
     */
    final ShowDebugInfoAction owner;

    DebugInfoDialog(final ShowDebugInfoAction owner,
                    Window window, final ViewItem item) {
        // The title carries the item name, and the single OK button is relabelled with the Close
        // resource text.
        super(window, "Debug info " + item.getName(), ButtonType.OK_BUTTON);
        this.owner = owner;
        this.item = item;
        setApproveButtonText(Resources.getString("Actions.Close"));
    }

    @Override
    protected void createContent(Container content) {
        // Gives the layout 12 columns (6 * 2); the thumbnail and the scroller span all of them.
        content.setLayout(new MigLayout(LayoutConstants.dialogConstraints().fillX(), LayoutConstants.columnConstraints(6 * 2)));

        BufferedImage thumb = item.getThumbnail();
        // The thumbnail is optional; without one the scrolling report is the only content.
        if (thumb != null) {
            content.add(new JLabel(new ImageIcon(thumb)), "span, growx, wrap 20");
        }

        StringBuilder sb = new StringBuilder();

        try {
            sb.append("Debug info:" + LineSeparators.newlines(2));
            sb.append("Item:" + LineSeparators.newline());
            final RegularFile mediaItem = item.getMediaItem();
            MediaContent content1 = mediaItem.getContent();
            // Picks the cache key type for the cached-metadata line: video or audio gives
            // AvMetadataHolder, otherwise a stream gives VideoStreamHolder, and anything else
            // leaves null so that line is skipped. Video and audio are tested first, so content
            // that is both a stream and video uses AvMetadataHolder.
            Class<?> metadataType = null;
            if (content1.isVideo() || content1.isAudio()) {
                metadataType = AvMetadataHolder.class;
            } else if (content1.isStream()) {
                metadataType = VideoStreamHolder.class;
            }

            // The system ID is also used further down to locate the descriptive metadata file.
            final SystemId systemId = owner.mediaInfoProvider.getSystemId((TargetItem) mediaItem);
            sb.append("System ID:" + systemId + LineSeparators.newline());
            sb.append("Last modified:" + mediaItem.getLastModified() + LineSeparators.newline());
            sb.append("Cache folder:" + IndexStore.describe(owner.metadataCache.getCacheDir(mediaItem)) + LineSeparators.newline());
            if (metadataType != null) {
                // A null pair prints "no"; otherwise the pair's second value is treated as epoch
                // milliseconds and printed as a Date next to "yes".
                Pair<?, Long> v = owner.metadataCache.getCached((MediaInput) mediaItem, metadataType);
                sb.append("Technical metadata cached:"
                        + (v != null ? "yes (" + new Date(v.second) + ")" : "no") + LineSeparators.newline());
            }

            sb.append("Descriptive metadata last modified:"
                    + owner.metadataSession.getLastModified(mediaItem) + LineSeparators.newline());
            final DescriptiveMetaData mirage = owner.metadataSession.read((TargetItem) mediaItem);
            // A null result prints "-"; otherwise the serialized metadata is pretty-printed
            // starting on the next line.
            sb.append("Descriptive metadata:"
                    + (mirage != null ? LineSeparators.newline()
                    + PrettyPrinter.print(owner.metadataSession.serialize(mirage))
                    : "-")
                    + LineSeparators.newline());
            sb.append("Descriptive metadata location:"
                    + IndexStore.describe((FsNode) owner.metadataSession.getMetadataFile(systemId)) + LineSeparators.newline());

            sb.append(LineSeparators.newline());
            sb.append("View item:" + LineSeparators.newline());
            sb.append(item.getDebugInfo());
        } catch (IOException e) {
            ErrorDialogs.showError(owner.errorReporter, this, e);
        }

        JTextComponent area = SpinnerUtils.createTextComponent(sb.toString(), 0, 0, true,
                false);

        // The 12-point size is scaled by DpiScaler so the code font keeps its apparent size on
        // high-DPI screens.
        area.setFont(ThemeConstants.CODE_FONT.deriveFont(DpiScaler.scale(12f)));
        JScrollPane scroller = new JScrollPane(area);
        // "h 400!" fixes the height at 400, so a long report scrolls instead of enlarging the
        // dialog.
        content.add(scroller, "span, grow, h 400!");
    }
}

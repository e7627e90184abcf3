/*
 * Writes every item into one shared sheet and reuses the shot-list row writers. prepareFor creates
 * the sheet once and may write an asset count. Each item with markers then appends its info rows
 * and a column header, and the inherited addTrack adds its markers as rows below. finishSheet
 * leaves a two-row gap before the next item. Items without markers clear dirty, so their tracks
 * and the gap are skipped.
 */
package de.lanteno.media.components.excel;

import de.lanteno.assets.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.assets.store.IndexStore;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.metadata.MediaStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.media.components.i18n.Translations;
import de.lanteno.spreadsheet.ExcelUtil;

import java.util.List;

public class ClipListWriter extends ShotListWriter {

    /*
     * Constructors
     */
    public ClipListWriter(MediaInput input, ExportSettings settings, MetaDataCache exportContext) {
        super(input, settings, exportContext);
    }

    /*
     * Actions
     */
    @Override
    public void prepareFor(List<RegularFile> items) {
        super.prepareFor(items);
        // The shared sheet is created when the items include a movie, audio or a still.
        if (contentFlags.getHasMovie() || contentFlags.getHasAudio() || contentFlags.getHasStill()) {
            createSheet(settings.getTitle());
            if (settings.isShowAssetCount()) {
                // Both post-increments step past the count line and its separator, so the first
                // item starts two rows lower.
                ExcelUtil.writeCell(sheet, row++, 0, Translations.translate("ExcelExport.ClipList.AssetCount", items.size()), noWrapStyle);
                ExcelUtil.writeSeparator(sheet, row++, cellStyle);
            }
            // Sizes the columns once for the whole sheet; it must follow createSheet because it
            // works on the current sheet.
            reset();
        }
    }

    @Override
    public void addVideoItem(VideoRecord content) {
        clip = content.getMetadata();
        DescriptiveMetaData clip2 = content.getDescriptiveMetadata();

        if ((clip2 != null) && (clip2.getMarkers().size() > 0)) {  // Don't add empty row
            // Unlike the parent, there is no createSheet or reset here: the item's rows continue
            // below the previous item on the shared sheet.
            sheetTitle = clip2.getTitle();
            if (sheetTitle == null) {
                sheetTitle = IndexStore.titleOf(content.getItem().getPath());
            }

            writeInfoRows(content);
            // Timecodes stay on TimeBase.DEFAULT unless the video stream reports a non-null frame
            // rate; then timeBase becomes one frame's duration, which addTrack subtracts from
            // marker ends.
            timecodeRef = TimeBase.DEFAULT;
            if ((clip != null)) {
                MediaStream videoInfo = clip.getVideoStream();
                if ((videoInfo != null) && videoInfo.hasFrameRate()) {
                    if (videoInfo.getFrameRate() != null) {
                        FrameRate frameRate = videoInfo.getFrameRate();
                        timeBase = frameRate.getFrameDuration();
                        timecodeRef = TimeBase.forRate(frameRate.getRate());
                    }
                }
            }
            writeHeaderRow();
        } else {
            dirty = false;
        }
    }

    @Override
    public void addStillItem(VideoRecord content) {
        clip = content.getMetadata();
        DescriptiveMetaData clip2 = content.getDescriptiveMetadata();

        if ((clip2 != null) && (clip2.getMarkers().size() > 0)) {  // Don't add empty row
            sheetTitle = clip2.getTitle();
            if (sheetTitle == null) {
                sheetTitle = IndexStore.titleOf(content.getItem().getPath());
            }
            writeInfoRows(content);
            // Stills never read a frame rate, so their marker timecodes use the default base.
            timecodeRef = TimeBase.DEFAULT;
            writeHeaderRow();
        } else {
            dirty = false;
        }
    }

    @Override
    public void finishSheet() {
        // Two blank rows separate items; they are skipped when the item wrote nothing.
        if (dirty) {
            row = row + 2;
        }
        super.finishSheet();
    }
}

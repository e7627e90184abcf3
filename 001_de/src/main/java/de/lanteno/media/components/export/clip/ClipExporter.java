/*
 * Builds an in-memory bin project of media items from export callbacks and writes it as
 * pretty-printed XML to the export file. onItemsChanged starts a fresh project. Each loaded,
 * failed or picture event opens an item through applyItem, which creates the media item, files it
 * into a bin and raises the exporting flag. While that flag is up, onTrackChanged turns incoming
 * markers into subclips and markers. onStart then copies descriptive metadata onto the item,
 * optionally writes XMP into the media file, and lowers the flag; getResult serializes the whole
 * project.
 */
package de.lanteno.media.components.export.clip;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.apple.bin.BinFolder;
import de.lanteno.apple.bin.BinTree;
import de.lanteno.apple.bin.MediaItem;
import de.lanteno.apple.bin.MediaItemFactory;
import de.lanteno.apple.bin.model.MediaStream;
import de.lanteno.apple.bin.StreamInfo;
import de.lanteno.apple.fcp.library.BinTreeLibrary;
import de.lanteno.apple.fcp.library.XmemlConverter;
import de.lanteno.base.LineSeparators;
import de.lanteno.content.FsPath;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.export.ExportProvider;
import de.lanteno.media.components.export.UriPaths;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.ContentRecord;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.PictureRecord;
import de.lanteno.media.components.xmp.XmpMetadataHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ClipExporter extends ExportProvider {
    // Model
    private BinTree project;
   
    /**
     * Item opened by the most recent applyItem call; later markers and metadata are attached to it
     * until the next item replaces it.
     */
    private MediaItem mediaItem;

    /**
     * Units into which marker times and in/out points are converted so they match the current
     * item.
     */
    private TimeBase timeBase;

    /**
     * Record behind mediaItem; onStart reads its descriptive metadata and content from here.
     */
    private ContentRecord currentItem;

    /**
     * True between a successful applyItem and the next onStart, and it gates both onTrackChanged
     * and the work in onStart, so markers arriving for a record without metadata are ignored.
     */
    private boolean exporting = false;

    /**
     * Reindexes content whose metadata onStart had to save.
     */
    @Inject
    private IndexControl itemFactory;

    /**
     * Persists descriptive metadata when onStart has to save it.
     */
    @Inject
    private DescriptiveMetadataStore clipFactory;

    @Override
    public void onItemsChanged(List pSelectedItems, List pPreviousItems) {
        // Every selection change starts an empty bin tree, so items from earlier selections are
        // not in the written project.
        project = new BinTree();
    }

    @Override
    public void onLoaded(final ContainerResult result) {
        applyItem(result);
    }

    @Override
    public void onFailed(final ContainerResult result) {
        applyItem(result);
    }

    @Override
    public void onEvent(final PictureRecord picture) {
        applyItem(picture);
    }

    @Override
    public void onTrackChanged(final Marker marker, final MediaBuffer previous, final MediaBuffer next) {
        // Markers that arrive while no item is open have no media item to attach to.
        if (!exporting)
            return;

        String type = marker.getType();

        String name = marker.getTitle();

        // Untitled subclips fall back to the type name before being made unique.
        if (type.equals("subclip")) {
            if (Strings.isNullOrEmpty(marker.getTitle()))
                name = type;

            // Append a counter until no existing subclip bears the name
            name = LineSeparators.uniqueName(name, (n) -> mediaItem.getSubclips().stream().noneMatch(old -> {
                return old.getName().equals(n);
            }), "{0} {1}");

        }

        String description = marker.getDescription();

        TimeValue startV = marker.getTimestamp();
        // Start and duration are both converted from the marker's own timebase into timeBase, so
        // they share units with the media item.
        long start = timeBase.convert(startV.ticks, startV.timebase);
        TimeValue durationV = marker.getDuration();
        long dur = timeBase.convert(durationV.ticks, durationV.timebase);

        // A subclip marker becomes a subclip only when subclips are enabled; the next check may
        // also turn it into a plain marker.
        if (((ClipOptions) getItem()).getSubclipEnabled().get() && type.equals("subclip")) {
            StreamInfo subclip = new StreamInfo(mediaItem, name, start, dur);
            mediaItem.addSubclip(subclip);
        }

        // Default markers are always kept as markers, while subclip markers are copied as markers
        // only when default output is enabled, so with both options on one subclip marker yields a
        // subclip and a marker; markers of any other type are dropped.
        if (type.equals("default")
                || (((ClipOptions) getItem()).getDefaultEnabled().get() && (type.equals("subclip")))) {
            MediaStream stream = new MediaStream(name, description, start, dur);

            mediaItem.addMarker(stream);
        }
    }

    @Override
    public void onStart() {
        // Closes the item opened by applyItem; when nothing is open, only the flag reset at the
        // end runs.
        if (exporting) {
            DescriptiveMetaData descriptiveMetaData = currentItem.getDescriptiveMetaData();
            if (descriptiveMetaData != null) {
                // In and out points are applied only for container results, while picture records
                // skip this but still get the other metadata.
                if (currentItem instanceof ContainerResult) {
                    TimeValue inPoint = descriptiveMetaData.getInPoint() == null ? null
                            : TimeValue.of(descriptiveMetaData.getInPoint().ticks, descriptiveMetaData.getInPoint().timebase);

                    TimeValue outPoint = descriptiveMetaData.getOutPoint() == null ? null
                            : TimeValue.of(descriptiveMetaData.getOutPoint().ticks, descriptiveMetaData.getOutPoint().timebase);

                    if (inPoint != null) {
                        mediaItem.setInPoint(timeBase.convert(inPoint.ticks, inPoint.timebase));
                    }

                    // An out point is set only when there is no in point or it lies after the in
                    // point, so an out point equal to or before the in point is dropped.
                    if (outPoint != null && (inPoint == null || outPoint.isGreaterThan(inPoint))) {
                        mediaItem.setOutPoint(timeBase.convert(outPoint.ticks, outPoint.timebase));
                    }
                }

                // When ensureMediaId returns true, the metadata is saved and the content reindexed
                // before the id is copied onto the item below; a failure is printed and the export
                // goes on.
                if (descriptiveMetaData.ensureMediaId()) {
                    try {
                        clipFactory.saveMetadataForContext(currentItem.getContent(), descriptiveMetaData);

                        itemFactory.reindexItems(Collections.singleton(currentItem.getContent()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An empty or null title keeps the item's existing name.
                if (!Strings.isNullOrEmpty(descriptiveMetaData.getTitle()))
                    mediaItem.setName(descriptiveMetaData.getTitle());

                mediaItem.setUuid(descriptiveMetaData.getMediaId());
                mediaItem.setDescription(descriptiveMetaData.getDescription());
                mediaItem.setAngle(descriptiveMetaData.getAngle());
                mediaItem.setScene(descriptiveMetaData.getScene());
                mediaItem.setTake(descriptiveMetaData.getShot());
                mediaItem.setReel(descriptiveMetaData.getReel());

                if (((ClipOptions) getItem()).getWriteMetadata().get()) {
                    // Existing embedded or sidecar XMP is merged into; without it a new packet is written.
                    try {
                        // The same file is read and rewritten, and the record's metadata is passed
                        // along only when it is Extensible, otherwise null.
                        File file = FileUtils.fromResource(currentItem.getContent());
                        Extensible media = currentItem.getMetaData() instanceof Extensible ? (Extensible) currentItem.getMetaData() : null;
                        XMPMeta xmp = XmpMetadataHandler.readMetadataFromFile(file);
                        XmpMetadataHandler.writeMetadataToFile(file, xmp == null ? XmpMetadataHandler.createMetadata(descriptiveMetaData, media)
                                : XmpMetadataHandler.applyClipInfo(xmp, descriptiveMetaData, media));
                    } catch (XMPException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A null add action leaves the item's import policy as it is.
            if (((ClipOptions) getItem()).getAddAction().get() != null) {
                mediaItem.setImportPolicy(((ClipOptions) getItem()).getAddAction().get());                
            }
        }

        // Reset even when nothing was open, so markers stop flowing into the finished item until
        // the next applyItem.
        exporting = false;

    }

    @Override
    public void onFinish() {
        getFile().delete();
    }

    /**
     * Converts the bin tree into a library, then into an XML document, and writes it
     * pretty-printed as UTF-8 over the export file; checked exceptions escape unchecked through
     * SneakyThrows, and the return value is null.
     */
    @SneakyThrows
    public Void writeProject() {
        XmemlConverter module = new XmemlConverter();

        try (FileOutputStream out = new FileOutputStream(getFile())) {
            XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());

            xmlOut.output(module.toDocument(BinTreeLibrary.toLibrary(project)), new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));
        }
        
        return null;
    }

    /**
     * Opens pItem for export, resolving its URI against the root folder (and, with relative paths
     * on, against the export file's folder) with the host set to localhost.
     */
    @SneakyThrows
    private void applyItem(ContentRecord pItem) {
        // The flag goes up before the metadata check and comes down again when there is none, so
        // onTrackChanged and onStart then do nothing for that record.
        exporting = true;
        currentItem = pItem;

        if (pItem.getMetaData() != null) {

            BinFolder target = resolveBinRule(pItem);

            mediaItem = MediaItemFactory.create(pItem.getContent(), (MediaObject) pItem.getMetaData(), project,
                    UriPaths.resolveUriWithHost(((ClipOptions) getItem()).getRootFolder().get(),
                            ((ClipOptions) getItem()).getRelativePaths().get() ? getFile().getParentFile().toURI() : null, pItem.getContent(), "localhost"));

            // Only container results reset timeBase, which is derived from the item's timebase.
            if (pItem instanceof ContainerResult) {
                timeBase = TimeBase.of(1l, mediaItem.getTimebase());
            }

            // Without a resolved bin the item goes to the project root.
            if (target == null) {
                project.addItem(mediaItem);
            } else {
                target.addFile(mediaItem);
            }
        } else {
            exporting = false;
        }
    }

    /**
     * Picks the bin for an item, with folder bins taking precedence over a fixed bin name; null
     * means the project root.
     */
    @Nullable
    private BinFolder resolveBinRule(ContentRecord pItem) {
        if (((ClipOptions) getItem()).getFolderBinEnabled().get()) {
            FsPath f = pItem.getContent().getPath().getParent();

            // Items whose content has no parent folder stay at the root.
            if (f == null)
                return null;

            FsPath r = ((ClipOptions) getItem()).getFolderBinRoot().get();

            if (r != null) {
                // A root that does not contain the item's folder throws IllegalArgumentException
                // out of applyItem.
                Preconditions.checkArgument(r.isAncestorOf(f) || r.equals(f),
                        "Folder bin root " + r + " is no ancestor of item " + currentItem.getContent());

                // An empty root keeps the whole folder path, prefixed with the file system's name,
                // as nested bins.
                if (r.size() == 0) {
                    final String path = pItem.getContent().getFileSystem().getName();
                    f = FsPath.of(path).resolve(f);

                    return project.resolvePath(f.iterator());

                } else {
                    // Cuts the folder path from the root's last segment on: for a 2-segment root
                    // and a 3-segment folder this takes subpath(1, 3), so the root's own name
                    // heads the bin path.
                    final FsPath resolve = f.subpath(r.size() - 1, f.size());

                    return project.resolvePath(resolve.iterator());
                }
            } else {
                // Without a root, a single top-level bin named after the immediate parent folder
                // is used, and an empty name falls through to the project root.
                String name = f.getFileName();

                if (!Strings.isNullOrEmpty(name)) {
                    return project.getOrCreateFolder(name);
                }
            }
        } else if (((ClipOptions) getItem()).getBinNameEnabled().get() && !Strings.isNullOrEmpty(((ClipOptions) getItem()).getBinName().get())) {
            // The configured bin name is parsed as a path and resolved within the bin tree.
            return project.resolvePath(FsPath.of(((ClipOptions) getItem()).getBinName().get()).iterator());

        }

        return null;
    }

    /**
     * Writes the project file anew each time the result is requested.
     */
    @Override
    public Object getResult() {
        return writeProject();
    }

}

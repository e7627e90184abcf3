/*
 * Assembles the list of files for a delivery package from selected media files, driven by an
 * ExportOptions and its DialogOptions. buildDeliveryItems is the single entry point. It writes
 * generated files such as comments, spreadsheets, XML exports and sidecar copies into one lazily
 * created temp directory. It then adds the media files themselves with descriptive and container
 * metadata, and finally a delivery.xml that describes every item gathered before it. The private
 * helpers each write one file and wrap it in a DeliveryItem. The Excel and both XML helpers share
 * exportClips, which names the output file and runs an export job over all media files.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import de.lanteno.core.prefs.PreferenceStore;
import de.lanteno.media.av.container.AudioContainer;
import de.lanteno.media.av.container.VideoContainer;
import de.lanteno.media.components.app.ApplicationContext;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.DeliveryMetadataWriter;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.cache.export.Exporter;
import de.lanteno.media.components.cache.export.ExportSettingsBase;
import de.lanteno.media.components.cache.export.excel.ExcelExportSettings;
import de.lanteno.media.components.cache.export.excel.ExcelExporter;
import de.lanteno.media.components.cache.export.excel.ExportMarkerType;
import de.lanteno.media.components.cache.export.fcpxml.FcpxmlExportSettings;
import de.lanteno.media.components.cache.export.fcpxml.FcpxmlExporter;
import de.lanteno.media.components.cache.export.fcpxxml.FcpxmlXmlExportSettings;
import de.lanteno.media.components.cache.export.fcpxxml.FcpxmlXmlExporter;
import de.lanteno.media.components.cache.jobs.ExportJobBuilder;
import de.lanteno.media.components.endpoint.DeliveryItem;
import de.lanteno.media.components.mediamanager.SystemIdItem;
import de.lanteno.mediatool.excelexport.ExcelExportDialogBuilder;
import de.lanteno.mediatool.export.fcpxml.FcpxmlExportDialogBuilder;
import de.lanteno.mediatool.export.fcpxxml.FcpxmlXmlExportDialogBuilder;
import de.lanteno.vfs.AccessOption;
import de.lanteno.vfs.ByteSource;
import de.lanteno.vfs.Content;
import de.lanteno.vfs.CopyDestination;
import de.lanteno.vfs.Digest;
import de.lanteno.vfs.FileCopier;
import de.lanteno.vfs.FileNames;
import de.lanteno.content.FsPath;

import de.lanteno.content.RegularFile;
import de.lanteno.vfs.filevolume.FileVolume;
import de.lanteno.xml.XmlFiles;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exporter that builds a delivery package from one or more media items.
 */
public class DeliveryExporter {
    private static final Logger LOG = LoggerFactory.getLogger(DeliveryExporter.class);

    /**
     * Fixed names for generated files. The list names also act as the "kind" part of the
     * spreadsheet file name built in exportClips.
     */
    private static final String CLIP_LIST_NAME = "Cliplist";
    private static final String SHOT_LIST_NAME = "Shotlist";
    private static final String COMMENTS_FILE_NAME = "Comments.txt";
    private static final String DELIVERY_FILE_NAME = "delivery.xml";

    /**
     * Preference keys read by sidecarFileName to decide whether the sidecar keeps the media file's
     * extension and which extension it gets.
     */
    public static final String INCLUDE_ORIGINAL_EXTENSION_KEY = "includeOriginalExtensionInSidecarFilename";
    public static final String SIDECAR_EXTENSION_KEY = "sidecarFileExtension";

    private final ExcelExporter excelExporter;
    private final ExportJobBuilder exportRunner;
    private final MediaItemService mediaService;
    private final MetadataCache containerService;
    private final FcpxmlXmlExporter xmlExporter;
    private final FcpxmlExporter fcpxmlExporter;
    private final ApplicationContext appContext;
    private final PreferenceStore preferences;

    @Inject
    public DeliveryExporter(ExportJobBuilder exportRunner,
                            MediaItemService mediaService,
                            MetadataCache containerService,
                            ApplicationContext appContext,
                            ExcelExporter excelExporter,
                            FcpxmlExporter fcpxmlExporter,
                            FcpxmlXmlExporter xmlExporter) {
        this.containerService = containerService;
        this.mediaService = mediaService;
        this.appContext = appContext;
        // The preferences are captured once here and read again for each sidecar file name.
        this.preferences = appContext.getPreferences();

        this.exportRunner = exportRunner;
        this.excelExporter = excelExporter;
        this.fcpxmlExporter = fcpxmlExporter;
        this.xmlExporter = xmlExporter;
    }

    /**
     * Builds the list of delivery items from the supplied media items.
     *
     * @param mediaItems Selected media items.
     * @param exportOptions Options that describe what should be delivered.
     * @return List of delivery items.
     */
    public List<DeliveryItem> buildDeliveryItems(List<RegularFile> mediaItems, ExportOptions exportOptions) {
        List<DeliveryItem> deliveryItems = Lists.newArrayList();
        // Stays null until a file actually has to be written, so a delivery with nothing generated
        // creates no directory. Every generated file goes into this one directory.
        File tempDir = null;
        /*
         * Attach .LP_Store sidecars
         */
        List<DeliveryItem> systemIdItems = new ArrayList<>();
        DialogOptions dialogOptions = exportOptions.settings;
        if (dialogOptions.isIncludeMetadata()) {
            for (RegularFile mediaItem : mediaItems) {
                try {
                    // Items without a system ID yield null and get no store entry.
                    SystemIdItem systemId = mediaItem.getAdapter(SystemIdItem.class);
                    if (systemId != null) {
                        RegularFile lpStore = mediaService.getStoreItem(systemId);
                        if (lpStore.exists()) {
                            // With sidecar files on, the store is copied into the temp dir under a
                            // sidecar-style name next to the other outputs. Otherwise the store
                            // file itself is delivered under the relative path .LP_Store.
                            if (dialogOptions.isSidecarFiles()) {
                                if (tempDir == null) {
                                    tempDir = Files.createTempDir();
                                }
                                RegularFile mi = FileVolume.itemFor(new File(tempDir, sidecarFileName(mediaItem)));
                                FileCopier.create().source((ByteSource) lpStore).target((CopyDestination) mi).build().run();
                                systemIdItems.add(new DeliveryItem(mi));
                            } else {
                                systemIdItems.add(new DeliveryItem(lpStore, FsPath.parse(".LP_Store")));
                            }
                        }
                    }
                } catch (Exception ex) {
                    DeliveryExporter.LOG.warn("Failed to retrieve system ID of item {}", mediaItem, ex);
                }
            }
        }
        // The sidecar branch may already have created the directory. This covers every case that
        // writes a file below, because hasOutputs is true whenever comments, a list, an XML export
        // or delivery.xml is requested.
        if (exportOptions.hasOutputs() && tempDir == null) {
            tempDir = Files.createTempDir();
        }
        /*
         * Attach any comments as plain text file
         */
        if (!Strings.isNullOrEmpty(dialogOptions.getComments())) {
            deliveryItems.add(writeComments(tempDir, dialogOptions.getComments()));
        }
        /*
         * Add Cliplist and Shotlist in Excel format
         */
        if (dialogOptions.isCliplist()) {
            deliveryItems.add(exportSpreadsheet(mediaItems, tempDir, CLIP_LIST_NAME, dialogOptions.getProjectTitle(),
                    ExportMarkerType.CLIPLIST));
        }
        if (dialogOptions.isShotlist()) {
            deliveryItems.add(exportSpreadsheet(mediaItems, tempDir, SHOT_LIST_NAME, dialogOptions.getProjectTitle(),
                    ExportMarkerType.SHOTLIST));
        }
        /*
         * Export FCP7 XML
         */
        if (dialogOptions.isFcp7Xml()) {
            deliveryItems.add(exportXmlClips(mediaItems, tempDir, dialogOptions.getProjectTitle()));
        }
        /*
         * Export FCPX XML
         */
        if (dialogOptions.isFcpxXml()) {
            deliveryItems.add(exportFcpxmlClips(mediaItems, tempDir, dialogOptions.getProjectTitle()));
        }
        // The list order is comments, cliplist, shotlist, FCP7 XML, FCPX XML, store entries,
        // media, and then delivery.xml.
        deliveryItems.addAll(systemIdItems);
        /*
         * Process each media item individually and attach descriptive and/or technical metadata as needed
         */
        if (dialogOptions.isIncludeMedia()) {
            // The dialog flag decides whether media files are added at all.
            // ExportOptions.getIncludeMedia only decides whether metadata is attached to them.
            mediaItems.forEach(mediaItem -> {
                DeliveryItem deliveryItem = new DeliveryItem(mediaItem);
                if (exportOptions.getIncludeMedia()) {
                    try {
                        if (dialogOptions.isIncludeMetadata()) {
                            deliveryItem.addMetadata(mediaService.getDescriptiveMetadata((Content) mediaItem));
                        }
                    } catch (IOException ex) {
                        LOG.warn("Failed to retrieve descriptive metadata for item", ex);
                    }
                    try {
                        Digest digest = mediaItem.getDigest();
                        // Video and image sequences get video container data, audio gets audio
                        // container data, and any other kind gets none. A failure is only logged,
                        // and the item is still added.
                        if (digest.isVideo() || digest.isImageSequence()) {
                            deliveryItem.addMetadata(containerService.getMetadata(mediaItem, VideoContainer.class));
                        } else if (digest.isAudio()) {
                            deliveryItem.addMetadata(containerService.getMetadata(mediaItem, AudioContainer.class));
                        }
                    } catch (Exception ex) {
                        LOG.warn("Failed to retrieve media container for item", ex);
                    }
                }
                deliveryItems.add(deliveryItem);
            });
        }
        // Built after every other item is in the list, so the XML lists all of them but not
        // delivery.xml itself, which is appended last.
        if (dialogOptions.isIncludeMetadata() && dialogOptions.isDeliveryXml()) {
            Element element = buildDeliveryXml(deliveryItems, dialogOptions);
            deliveryItems.add(this.writeDeliveryXml(tempDir, new Document(element)));
        }
        return deliveryItems;
    }

    /**
     * Produces a delivery root holding project-title, an optional comments element and one item
     * element per delivery item. Each item has a path and, if present, its metadata serialized by
     * DeliveryMetadataWriter.
     */
    private Element buildDeliveryXml(List<DeliveryItem> deliveryItems, DialogOptions dialogOptions) {
        Element element = new Element("delivery");
        element.addContent(new Element("project-title").addContent(dialogOptions.getProjectTitle()));
        if (!Strings.isNullOrEmpty(dialogOptions.getComments())) {
            element.addContent(new Element("comments").addContent(dialogOptions.getComments()));
        }
        DeliveryMetadataWriter metadataWriter = new DeliveryMetadataWriter(mediaService);
        for (DeliveryItem item : deliveryItems) {
            RegularFile mi = item.getItem();
            FsPath fp = item.getPath();
            DescriptiveMetaData clipMetadata = item.getMetadata();
            Element itemElement = new Element("item");
            Element pathElement = new Element("path");
            // Items with a relative path get their file name resolved under it, so a store entry
            // lists its name below .LP_Store. Other items list just their file name.
            pathElement.addContent(fp != null ? FsPath.resolve(fp, new String[]{mi.getName()}).toString() : mi.getName());
            itemElement.addContent(pathElement);
            if (clipMetadata != null) {
                itemElement.addContent(metadataWriter.toElement(clipMetadata));
            }
            element.addContent(itemElement);
        }
        return element;
    }

    /**
     * Writes the comments text as Comments.txt in the temp dir. Any exception, checked or not, is
     * passed on unchanged through rethrow.
     */
    private DeliveryItem writeComments(File tempDir, String comments) {
        try {
            File commentsFile = new File(tempDir, COMMENTS_FILE_NAME);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(commentsFile))) {
                writer.write(comments);
            }
            return new DeliveryItem(FileVolume.itemFor(commentsFile));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private DeliveryItem writeDeliveryXml(File tempDir, Document finalDeliveryDocument) {
        RegularFile mediaItem = FileVolume.itemFor(new File(tempDir, DELIVERY_FILE_NAME));
        // Written pretty-printed as UTF-8 with the ATOMIC access option.
        XmlFiles.write(finalDeliveryDocument, mediaItem, "UTF-8", Format.getPrettyFormat(), AccessOption.ATOMIC);
        return new DeliveryItem(mediaItem);
    }

    private DeliveryItem exportSpreadsheet(List<RegularFile> mediaItems,
                                           File dir,
                                           String name,
                                           String title,
                                           ExportMarkerType markerType) {
        // The settings come from the preference node of the Excel export dialog, so they use that
        // dialog's stored choices. The marker type is always forced, and the title is only
        // overridden when non-empty.
        ExcelExportSettings excelSettings = new ExcelExportDialogBuilder(appContext.getPreferences().node(
                "exportMarkerAsExcelDialog")).createSettings();
        excelSettings.setMarkerType(markerType);
        if (!Strings.isNullOrEmpty(title)) {
            excelSettings.setTitle(title);
        }
        RegularFile export = exportClips(mediaItems, dir, name, title, ".xls", excelExporter, excelSettings);
        return new DeliveryItem(export);
    }

    private DeliveryItem exportXmlClips(List<RegularFile> mediaItems, File dir, String title) {
        // The file name says "clips" for more than one media file and "clip" for exactly one.
        String kind = mediaItems.size() > 1 ? "clips" : "clip";
        FcpxmlExportSettings xmlSettings =
                new FcpxmlExportDialogBuilder(appContext.getPreferences().node("exportAsFCPXMLDialog")).createSettings();
        // Base path "./" makes the export refer to media relative to the package rather than to
        // their source locations.
        xmlSettings.setBasePath(FsPath.parse("./"));
        RegularFile export = exportClips(mediaItems, dir, kind, title, ".xml", fcpxmlExporter, xmlSettings);
        return new DeliveryItem(export);
    }

    private DeliveryItem exportFcpxmlClips(List<RegularFile> mediaItems, File dir, String title) {
        String kind = mediaItems.size() > 1 ? "clips" : "clip";
        FcpxmlXmlExportSettings xmlSettings =
                new FcpxmlXmlExportDialogBuilder(appContext.getPreferences().node("exportAsFCPXXMLDialog")).createSettings();
        // Same relative base path as the FCP7 export. Unlike that export, the FCPX settings also
        // take the project title when one is given.
        xmlSettings.setBasePath(FsPath.parse("./"));
        if (!Strings.isNullOrEmpty(title)) {
            xmlSettings.setTitle(title);
        }
        RegularFile export = exportClips(mediaItems, dir, kind, title, ".fcpxml", xmlExporter, xmlSettings);
        return new DeliveryItem(export);
    }

    private <T extends ExportSettingsBase> RegularFile exportClips(List<RegularFile> mediaItems,
                                                                 File dir,
                                                                 String kind,
                                                                 String title,
                                                                 String extension,
                                                                 Exporter<T> exporter,
                                                                 T settings) {
        // The title, if non-empty, is put before the kind with a dash. For example, title "Promo",
        // kind "clips" and ".xml" give Promo-clips.xml, while an empty title gives clips.xml.
        String fileName = kind;
        if (!title.isEmpty()) {
            fileName = title + "-" + kind;
        }
        String finalFileName = fileName + extension;
        // The exporter instance is injected and shared, so its settings and output file are set
        // again on each call before the job runs.
        exporter.setSettings(settings);
        File file = new File(dir, finalFileName);
        exporter.setOutputFile(file);
        // The job is built and run here, and only after run returns is the output file wrapped and
        // handed back.
        this.exportRunner.exporter(exporter).items(mediaItems).build().run();
        return FileVolume.itemFor(file);
    }

    private String sidecarFileName(RegularFile mediaItem) {
        // The name is the base name, then the original extension if the include preference is
        // true, then the configured sidecar extension. For example, if baseName gives "clip" and
        // extension gives "mov" with "xmp" configured, the result is clip.mov.xmp, or clip.xmp
        // with the preference off.
        String fileName = FileNames.baseName(mediaItem.getName());
        if (preferences.getBoolean(INCLUDE_ORIGINAL_EXTENSION_KEY)) {
            fileName = fileName + "." + FileNames.extension(mediaItem.getName());
        }
        fileName = fileName + "." + preferences.getString(SIDECAR_EXTENSION_KEY);
        return fileName;
    }

    /*
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

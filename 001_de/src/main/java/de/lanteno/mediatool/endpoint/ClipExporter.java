/*
 * Builds the list of upload items for one delivery. It can add copies of descriptive-metadata
 * sidecar files, a comments text file, clip list and shot list spreadsheets, a clip XML export and
 * an FCPXML export, all written into one temporary folder, followed by the media files themselves.
 * Each generated file goes through writeExport, which points the shared ExtractionTask at the
 * chosen ExportProvider and runs it. The items come out in a fixed order: generated documents
 * first, then metadata items, then media items.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import de.lanteno.content.ByteSource;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsPath;
import de.lanteno.content.IoSource;
import de.lanteno.content.PathNames;
import de.lanteno.content.RegularFile;
import de.lanteno.content.CopyBuilder;
import de.lanteno.file.FileUtils;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.export.ExportItem;
import de.lanteno.media.components.export.ExportProvider;
import de.lanteno.media.components.export.clip.ClipOptions;
import de.lanteno.media.components.export.excel.ExportOptions;
import de.lanteno.media.components.export.excel.LayoutType;
import de.lanteno.media.components.export.excel.MarkerExcelExporter2;
import de.lanteno.media.components.export.fcpxml.ExportOptionsBuilder;
import de.lanteno.media.components.export.fcpxml.FcpXmlExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipExporter {
    private static final Logger log = LoggerFactory.getLogger(ClipExporter.class);
    private static final String clipListName = "Cliplist";
    private static final String shotListName = "Shotlist";
    private static final String commentsFileName = "Comments.txt";

    /**
     * Settings keys read by sidecarFileName on every call, so a change to the stored settings
     * applies to the next export.
     */
    public static final String includeExtensionKey = "includeOriginalExtensionInSidecarFilename";
    public static final String sidecarExtensionKey = "sidecarFileExtension";

    private final MarkerExcelExporter2 spreadsheetWriter;
    private final ExtractionTask exportEngine;
    private final DescriptiveMetadataStore itemResolver;
    private final MediaMetadataCache containerResolver;
    private final FcpXmlExporter fcpxmlWriter;

    /**
     * Fully qualified because its simple name clashes with this class.
     */
    private final de.lanteno.media.components.export.clip.ClipExporter xmlWriter;
    private final DataStore settings;

    @Inject
    public ClipExporter(ExtractionTask exportEngine, DescriptiveMetadataStore itemResolver, MediaMetadataCache containerResolver, CustomConfigLoader configLoader, MarkerExcelExporter2 spreadsheetWriter, de.lanteno.media.components.export.clip.ClipExporter clipWriter, FcpXmlExporter fcpxmlWriter) {
        this.containerResolver = containerResolver;
        this.itemResolver = itemResolver;
        // The DataStore is fetched once here and kept for later sidecarFileName lookups.
        settings = configLoader.getSettings();
        this.exportEngine = exportEngine;
        this.spreadsheetWriter = spreadsheetWriter;
        xmlWriter = clipWriter;
        this.fcpxmlWriter = fcpxmlWriter;
    }

    /**
     * Sidecars are copied only when descriptive metadata is asked for and includeMetadata is not. A failure on one
     * item is logged and that item is skipped; the rest still run.
     */
    public List<UploadItem> exportItems(List<RegularFile> items, DeliveryRequest opts, boolean includeMetadata) {
        List<UploadItem> deliverableItems = Lists.newArrayList();

        // Stays null until something needs it. It is created at most once per call and shared by
        // the sidecar copies and every generated file.
        File deliveryFolder = null;

        List<UploadItem> mediaItems = new ArrayList<>();
        // Separate metadata items are built only in this case. When includeMetadata is true, the
        // metadata is attached to each media item further down instead.
        if(opts.isAddDescriptiveMetaData() && !includeMetadata) {
            for(RegularFile item : items) {
                try {
                    // Items that do not adapt to MountPath are skipped without a log entry.
                    MountPath p = item.adaptTo(MountPath.class);
                    if(p != null) {
                        RegularFile mediaItem = itemResolver.getMetadataItem(p);
                        if(mediaItem.exists()) {
                            if(opts.isSendDescriptiveMetaDataAsSidecarFiles()) {
                                if(deliveryFolder == null) {
                                    deliveryFolder = Files.createTempDir();
                                }
                                // The copy lands in the temporary folder under the name from
                                // sidecarFileName. The cast below requires the metadata item to be
                                // a ByteSource, and a failed cast is caught and logged like any
                                // other per-item error.
                                RegularFile ref = FileUtils.toItem(new File(deliveryFolder, sidecarFileName(item)));
                                CopyBuilder.from((ByteSource) mediaItem).to(ref).build().execute();
                                mediaItems.add(new UploadItem(ref));
                            } else {
                                // Without sidecar copies, the metadata item itself is delivered,
                                // paired with the relative path .LP_Store.
                                mediaItems.add(new UploadItem(mediaItem, FsPath.of(".LP_Store")));
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to retrieve system ID of item {}", item, e);
                }
            }
        }

        // Makes sure generated files have a folder when the request needs one and no sidecar copy
        // created it already.
        if(opts.needsDeliveryFolder() && deliveryFolder == null) {
            deliveryFolder = Files.createTempDir();
        }

        // A null or empty comment text produces no comments file.
        if(!Strings.isNullOrEmpty(opts.getComments())) {
            deliverableItems.add(writeCommentsFile(deliveryFolder, opts.getComments()));
        }

        if(opts.isGenerateClipList()) {
            deliverableItems.add(writeSpreadsheet(items, deliveryFolder, clipListName, opts.getProjectTitle(), LayoutType.CLIPLIST));
        }
        if(opts.isGenerateShotList()) {
            deliverableItems.add(writeSpreadsheet(items, deliveryFolder, shotListName, opts.getProjectTitle(), LayoutType.SHOTLIST));
        }
        if(opts.isAddFCPXML()) {
            deliverableItems.add(writeXmlExport(items, deliveryFolder, opts.getProjectTitle()));
        }

        if(opts.isAddFCPXXML()) {
            deliverableItems.add(writeFcpxmlExport(items, deliveryFolder, opts.getProjectTitle()));
        }

        // Metadata items are added after all generated documents, so they follow them in the
        // returned list.
        deliverableItems.addAll(mediaItems);

        if(opts.isSendMediaFiles()) {
            // Add metadata of media files
            items.forEach((item) -> {
                // Every source item is delivered, and is added even when both metadata lookups
                // below fail.
                UploadItem uploadItem = new UploadItem(item);
                if(includeMetadata) {
                    try {
                        // The descriptive metadata is attached here because this branch requires
                        // includeMetadata, which skipped its sidecar copy above.
                        if(opts.isAddDescriptiveMetaData()) {
                            uploadItem.setSession(itemResolver.loadMetadataForContext((IoSource) item));
                        }
                    } catch (Exception e) {
                        log.warn("Failed to retrieve descriptive metadata for item", e);
                    }
                    try {
                        // The content type chooses the metadata class: video or audio uses
                        // MediaContainer, images use StreamPair, and any other type gets no
                        // container metadata.
                        ContentType2 type = item.getContentType();
                        if (type.isVideo() || type.isAudio()) {
                            uploadItem.setMetadata(containerResolver.getMetadata((IoSource) item, MediaContainer.class));
                        } else if(type.isImage()) {
                            uploadItem.setMetadata(containerResolver.getMetadata((IoSource) item, StreamPair.class));
                        }
                    } catch (Exception e) {
                        log.warn("Failed to retrieve media container for item", e);
                    }
                }
                deliverableItems.add(uploadItem);
            });
        }
        return deliverableItems;
    }



    /**
     * SneakyThrows lets an IOException escape unchecked, and exportItems does not catch it, so a
     * failed write aborts the whole export.
     */
    @SneakyThrows
    private UploadItem writeCommentsFile(File tmpFolder, String comments) {
        File commentsFile = new File(tmpFolder, commentsFileName);
        // FileWriter replaces any existing file and uses the platform default charset.
        // Try-with-resources closes and flushes the writer before the file is wrapped.
        try(BufferedWriter w = new BufferedWriter(new FileWriter(commentsFile))) {
            w.write(comments);
        }
        return new UploadItem(FileUtils.toItem(commentsFile));
    }

    private UploadItem writeSpreadsheet(List<RegularFile> items, File tmpFolder, String listName, String title, LayoutType layout) {
        ExportOptions opts = ExportOptions.createUntitled();
        opts.getLayout().set(layout);
        // With an empty title the spreadsheet keeps the title from createUntitled.
        if(!title.isEmpty()) {
            opts.getTitle().set(title);
        }
        RegularFile uploadItem = writeExport(items, tmpFolder, listName, title, ".xls", spreadsheetWriter, opts);
        return new UploadItem(uploadItem);
    }

    private UploadItem writeXmlExport(List<RegularFile> items, File tmpFolder, String title) {
        // Example: one item gives "clip", two or more give "clips", and an empty list also gives
        // "clip" because 0 is not greater than 1.
        String uploadListName = items.size() > 1 ? "clips" : "clip";
        ClipOptions opts = ClipOptions.newBuilder().setRootFolder(FsPath.of("./")).build();
        RegularFile uploadItem = writeExport(items, tmpFolder, uploadListName, title, ".xml", xmlWriter, opts);
        return new UploadItem(uploadItem);
    }

    private UploadItem writeFcpxmlExport(List<RegularFile> items, File tmpFolder, String title) {
        String uploadListName = items.size() > 1 ? "clips" : "clip";
        ExportOptionsBuilder builder = de.lanteno.media.components.export.fcpxml.ExportOptions.newBuilder().setDestinationRoot(FsPath.of("./"));
        if(!title.isEmpty()) {
            builder.setTitle(title);
        }
        de.lanteno.media.components.export.fcpxml.ExportOptions opts = builder.build();
        RegularFile uploadItem = writeExport(items, tmpFolder, uploadListName, title, ".fcpxml", fcpxmlWriter, opts);
        return new UploadItem(uploadItem);
    }

    private <T extends ExportItem> RegularFile writeExport(List<RegularFile> sources, File destinationFolder, String destinationName, String title, String extension, ExportProvider<T> provider, T exporterConfig) {
        // Example: title "Promo", name "Cliplist" and extension ".xls" give "Promo-Cliplist.xls";
        // with an empty title the result is "Cliplist.xls".
        String finalDestinationName = destinationName;
        if(!title.isEmpty()) {
            finalDestinationName = title+"-"+destinationName;
        }
        String finalDestinationFileName = finalDestinationName + extension;
        // The provider and exportEngine are shared fields that each call reconfigures right before
        // execute, so export calls on one instance must not overlap.
        provider.setItem(exporterConfig);

        File destinationFile = new File(destinationFolder, finalDestinationFileName);
        provider.setFile(destinationFile);
        exportEngine.setItems(sources);
        exportEngine.setSink(provider);
        exportEngine.execute();
        // Returns a reference to the target path set above; it does not check that a file was
        // written there.
        return FileUtils.toItem(destinationFile);
    }

    private String sidecarFileName(RegularFile item) {
        // Example: "A001.mov" with the include flag true and a sidecar extension setting of "xml"
        // gives "A001.mov.xml"; with the flag false it gives "A001.xml".
        String sidecarName = PathNames.getBaseName(item.getName());
        if(settings.getBoolean(includeExtensionKey)) {
            sidecarName += "."+PathNames.getFileExtension(item.getName());
        }
        sidecarName += "."+settings.getString(sidecarExtensionKey);
        return sidecarName;
    }


}

/*
 * Answers AppKit's lazy pasteboard requests for one dragged resource. For the FCPXML type with a
 * non-null project, each request runs a fresh FCPXML export over the items, pretty-prints the
 * resulting document, copies its UTF-8 bytes into native memory and stores them on the pasteboard
 * item as NSData. For the file URL type it stores the resource's file URL string. Every request
 * that sets no data is logged as a failure, and the finish callback only logs.
 */
package de.lanteno.mediatool.dnd;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.apple.fcpxml.xml.XmlBuilder;
import de.lanteno.apple.frameworks.jni.appkit.NSPasteboard;
import de.lanteno.apple.frameworks.jni.appkit.NSPasteboardItem;
import de.lanteno.apple.frameworks.jni.appkit.NSPasteboardItemDataProvider;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.coreservices.UTCoreTypes;
import de.lanteno.apple.frameworks.jni.foundation.NSData;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.fcpexport.ExportConfig;
import de.lanteno.media.components.export.fcpxml.FcpXmlExporter;
import de.lanteno.media.components.processing.ProcessingException;
import de.lanteno.media.components.processing.TaskBuilderFactory;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.content.RegularFile;
import de.lanteno.model.ResourceEntry;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies pasteboard data lazily for one dragged resource: an FCPXML document built from the
 * RegularFile entries in items, or the resource's file URL. Any other requested type gets no data
 * and is logged as a failure.
 */
public class FcpxmlDataProvider implements NSPasteboardItemDataProvider {

    /**
     * Bridged once per class load from the CoreServices file URL type constant, and compared
     * against each requested type.
     */
    static NSString fileUrlType = CFBase.bridge(UTCoreTypes.kUTTypeFileURL()).toNSString();
    static NSString fcpxmlType = NSString.nsString("com.apple.finalcutpro.xml");
    private static Logger log = LoggerFactory.getLogger(FcpxmlDataProvider.class);

    private final ResourceEntry resource;
    private final List<ResourceEntry> items;
    private final ExportConfig project;
    private final MetaDataCache exporterContext;
    private final MediaSession options;
    private final VolumeService mediaSettings;

    FcpxmlDataProvider(ExportConfig project,
                       MetaDataCache exporterContext,
                       MediaSession options,
                       ResourceEntry resource,
                       List<ResourceEntry> items,
                       VolumeService mediaSettings) {

        this.options = options;
        // A null resource throws NullPointerException here. project may be null, and then every
        // FCPXML request fails.
        Preconditions.checkNotNull(resource);
        this.project = project;
        this.exporterContext = exporterContext;
         if (log.isDebugEnabled()) {
             // Identity hashes tie this line to the request and finish logs of the same provider.
             log.debug("New data provider hash: {}, resource: {}",
                     System.identityHashCode(this), resource.getResource());
         }
        this.resource = resource;
        this.items = items;
        this.mediaSettings = mediaSettings;
    }

    @Override
    public void pasteboard_item_provideDataForType(NSPasteboard sender, NSPasteboardItem item, NSString type) {
        boolean success = false;
        if (log.isDebugEnabled()) {
            log.debug("pasteboard_item_provideDataForType providerHash: {}, type: {}",
                    System.identityHashCode(this), NSString.string(type));
        }

        // A null project falls through to the failure log. Because of else-if, an FCPXML request
        // never reaches the file URL branch.
        if (fcpxmlType.isEqualToString(type) && project != null) {
            try {
                // Each request gets its own exporter. It copies media and uses the drag's export
                // configuration.
                FcpXmlExporter fcpxmlExporter = new FcpXmlExporter(mediaSettings);
                fcpxmlExporter.setCopyMedia(true);
                fcpxmlExporter.setConfig(project);
                // Only RegularFile entries are exported and other entries in items are dropped. The
                // export runs synchronously inside this pasteboard callback.
                new TaskBuilderFactory(exporterContext, options, null).newBuilder(fcpxmlExporter)
                        .withItems(Lists.newArrayList(
                                items.stream()
                                .filter(i -> i instanceof RegularFile)
                                .map(ResourceEntry::getResource).iterator()
                        )).build().run();

                // No document means no data is set, so success stays false and the failure is
                // logged below.
                if (fcpxmlExporter.getDocument() != null) {
                    // The pasteboard data is written without an XML declaration and with Unix line
                    // endings.
                    Format prettyFormat = Format.getPrettyFormat();
                    prettyFormat.setOmitDeclaration(true);
                    prettyFormat.setLineSeparator(LineSeparator.UNIX);
                    String xmlString = new XMLOutputter(prettyFormat).outputString(
                            new XmlBuilder().build(fcpxmlExporter.getDocument())
                    );
                    // ptr is declared outside the try so that finally can release the native copy.
                    BytePointer ptr = null;

                    try {
                        byte[] bytes = xmlString.getBytes(StandardCharsets.UTF_8);
                        ptr = BytePointer.fromBytes(bytes);

                        // dataWithBytes:length: copies the bytes into the NSData, so freeing the
                        // native buffer afterwards is valid.
                        NSData data = NSData.dataWithBytes_length(ptr, bytes.length);
                        success = item.setData_forType(data, fcpxmlType);
                    } finally {
                        STDLib.free(ptr);
                    }
                }
            } catch (ProcessingException e) {
                // Only the cause is logged. success stays false, so the general failure line is
                // logged as well. Other exception types are not caught here.
                log.error("Failed to process fcpxxml exporter for resource '{}' and type '{}'",
                        resource.getResource(), NSString.string(type), e.getCause());
            }
        } else if (fileUrlType.isEqualToString(type)) {
            // The URL comes from the resource's file URL in external form. success is whatever the
            // item reports for the set.
            success = item.setString_forType(
                    NSString.nsString(resource.toUrl("file").toExternalForm()),
                    fileUrlType
            );
        }

        // Reached for unsupported types, a null project, a missing document or a refused set.
        if (!success) {
            log.error("Failed to provide data for resource '{}' and type '{}'",
                    resource.getResource(), NSString.string(type));
        }
    }

    @Override
    public void pasteboardFinishedWithDataProvider() {
        // Nothing is released here. The identity hash matches this line with the provider's
        // earlier logs.
        log.debug("pasteboardFinishedWithDataProvider providerHash: {}",
                System.identityHashCode(this));
    }
}

/*
 * Supplies pasteboard data on demand during a macOS drag: AppKit calls
 * pasteboard_item_provideDataForType with a requested type, and the provider answers with either a
 * file URL for the primary resource or an FCPXML document built from the resource list. For FCPXML
 * it runs an ExtractionTask over the regular files in the list with an FcpXmlExporter as sink,
 * serialises the exporter's document through FcpxmlCodec and JDOM, and stores the UTF-8 bytes on
 * the pasteboard item. Exceptions in the FCPXML branch are caught and logged, and a false result
 * from either setter is logged as well.
 */
package de.lanteno.mediatool.dnd;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.apple.clip.FcpxmlCodec;
import de.lanteno.apple.frameworks.jni.appkit.NSPasteboard;
import de.lanteno.apple.frameworks.jni.appkit.NSPasteboardItem;
import de.lanteno.apple.frameworks.jni.appkit.NSPasteboardItemDataProvider;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.apple.frameworks.jni.coreservices.UTCoreTypes;
import de.lanteno.apple.frameworks.jni.foundation.NSData;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.ExtractionException;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.export.fcpxml.ExportOptions;
import de.lanteno.media.components.export.fcpxml.FcpXmlExporter;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcpxmlDataProvider implements NSPasteboardItemDataProvider {
	private final FsNode resource;
	private final List<FsNode> resources;
	private final ExportOptions timeline;
	private final MediaMetadataCache exportSettings;
	private final DescriptiveMetadataStore context;

	@Override
	public void pasteboardFinishedWithDataProvider() {
		logger.debug("pasteboardFinishedWithDataProvider providerHash: {}", System.identityHashCode(this));
	}

	FcpxmlDataProvider(ExportOptions timeline, MediaMetadataCache exportSettings,
	                   DescriptiveMetadataStore context, FsNode primaryResource, List<FsNode> resources) {
		this.context = context;

		// The primary resource must be non-null because every log message and the file URL branch
		// read its path.
		Preconditions.checkNotNull(primaryResource);

		this.timeline = timeline;
		this.exportSettings = exportSettings;

		if (logger.isDebugEnabled()) {
			logger.debug("New data provider hash: {}, resource: {}", System.identityHashCode(this), primaryResource.getPath());
		}
		this.resource = primaryResource;
		this.resources = resources;
	}


	/**
	 * Pasteboard type identifiers, compared against the requested type with isEqualToString.
	 */
	static NSString fileUrlType = NSString.nsString(CFString.toJavaString(UTCoreTypes.kUTTypeFileURL));
	static NSString fcpxmlType = NSString.nsString("com.apple.finalcutpro.xml");
	private static Logger logger = LoggerFactory.getLogger(FcpxmlDataProvider.class);

	@Override
	public void pasteboard_item_provideDataForType(NSPasteboard nsPasteboard, NSPasteboardItem nsPasteboardItem, NSString nsString) {
		if (logger.isDebugEnabled()) {
			logger.debug("pasteboard_item_provideDataForType providerHash: {}, type: {}",
			             System.identityHashCode(
					             this), NSString.string(nsString));
		}
		boolean success = false;
		// With a null timeline an FCPXML request matches neither branch, leaves success false and
		// is only logged.
		if (fcpxmlType.isEqualToString(nsString) && timeline != null) {
			try {
				FcpXmlExporter exporter = new FcpXmlExporter();
				exporter.setCopyAssets(true);
				exporter.setItem(timeline);

				ExtractionTask task = new ExtractionTask(exportSettings, context);

				// Only RegularFile entries are exported; other node types in the list are dropped.
				task.setItems(Lists.newArrayList(resources.stream().filter(y -> y instanceof RegularFile).map(y -> (RegularFile) y).iterator()));
				task.setSink(exporter);

				task.execute();

				// A null document after the task leaves success false.
				if (exporter.getDocument() != null) {

					Format format = Format.getPrettyFormat();
					// Pretty output without the XML declaration and with UNIX line endings.
					format.setOmitDeclaration(true);
					format.setLineSeparator(LineSeparator.UNIX);
					XMLOutputter out = new XMLOutputter(format);
					String content = out.outputString(new FcpxmlCodec().buildDocument(exporter.getDocument()));

					BytePointer bytePointer = null;
					try {
						byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
						bytePointer = BytePointer.of(bytes);
						// NSData dataWithBytes:length: copies the bytes, so the native buffer can
						// be freed in the finally block right after, whether or not the setter
						// succeeds.
						success = nsPasteboardItem.setData_forType(NSData.dataWithBytes_length(bytePointer, bytes.length), fcpxmlType);
					}
					finally {
						STDLib.free(bytePointer);
					}
				}
			}
			catch (Exception e) {
				logger.error("Failed to process fcpxxml exporter for resource '{}' and type '{}'", resource.getPath(),
				             NSString.string(nsString), e.getCause());
			}
		}
		else if (fileUrlType.isEqualToString(nsString)) {
			// The URL is built with the "file" scheme and handed over as a string.
			success = nsPasteboardItem.setString_forType(NSString.nsString(resource.toUrl("file").toExternalForm()), fileUrlType);
		}

		if (!success) {
			logger.error("Failed to provide data for resource '{}' and type '{}'", resource.getPath(), NSString.string(nsString));
		}
	}
}

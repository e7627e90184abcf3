/*
 * Builds the drag-and-drop payload for the panel's current selection. For each selected item it
 * probes the file's media container; when the container is a raw format and the file is the
 * primary essence of a shot, the shot's file entries are exported instead of the file alone.
 * Otherwise, or when probing throws, the selected file itself is exported.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.base.Pair;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.dragdrop.ExportTransferHandler;
import de.lanteno.mediatool.navigator.NodeTransferable;
import de.lanteno.swing2.SwingApplication;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SelectionTransferHandler extends ExportTransferHandler {
	
	private static final Logger LOG = LoggerFactory.getLogger(SelectionTransferHandler.class);
	private final BrowsePanel model;
	private final IndexControl mediaSource;
	private final MediaMetadataCache detector;
	
    public SelectionTransferHandler(BrowsePanel model, SwingApplication swingApp, IndexControl source, CustomConfigLoader config, MediaMetadataCache detector, DescriptiveMetadataStore metas) {
		super(swingApp, source, config, detector, metas);
		this.model = model;
		this.mediaSource = source;
		this.detector = detector;
    }

	@Override
	public Transferable createTransferable(JComponent c) {
		List<FsNode> items = new ArrayList<>();
		for (ViewItem item : model.selection()) {
			RegularFile src = item.getDetails();
			// Stays true unless the raw-format branch has already added the shot's entries, so the
			// file isn't also added in that case.
			boolean in = true;
			try {
				MediaHandler handler = detector.detectMediaContainer(src, true, false);
				if (handler != null) {
					// Only raw container formats expand to their referenced files; every other
					// format keeps the single selected file.
					if (MediaFormat.RAW_FORMAT_NAMES.contains(handler.getFormatName())) {
						Pair<EssenceRole, ShotInfo> matchInfo = handler.findShot(src);
						if (matchInfo != null) {
							if (matchInfo.first == EssenceRole.PRIMARY_ESSENCE) {
								// It's the source, and it's a raw format, so we should dump all files it refers to.
								items.addAll(matchInfo.second.getEntries());
								in = false;
							}
						}
					}
				}
			} catch (Exception e) {
				// A detection failure doesn't abort the drag: the item falls through and its own
				// file is added.
				LOG.warn("Media container detection failed for item");
			}
			if (in) {
				// Add the original file
				items.add(src);
			}
		}
		LOG.debug("creating transferable with {}", items);
		// An empty result returns null, so no transferable is offered and nothing is dragged.
		if (items.isEmpty()) {
			return null;
		} else {
			return new NodeTransferable(items);
		}
	}
}

package de.lanteno.mediatool.filter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.filter.ImageConverter;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.ThumbnailHelper;
import de.lanteno.swing.ThreadChecks;

/**
 * Loads the thumbnails of a browse panel's visible items from the metadata cache on a background
 * thread and hands each to its item on the EDT, which repaints the item's row. Items that already
 * hold an image are skipped unless reload is set.
 */
class PlayerContext
{
	final MediaMetadataCache cache;


	PlayerContext(MediaMetadataCache cache)
	{
		this.cache = cache;
	}


	void loadVisibleItems(BrowsePanel panel, boolean reload)
	{
		ThreadChecks.assertEventDispatchThread();
		final List<ViewItem> items = new ArrayList<>();
		for (int row : panel.visibleRange()) {
			ViewItem item = panel.getItem(row);
			if (reload || item.getCachedImage() == null) {
				items.add(item);
			}
		}
		if (!items.isEmpty()) {
			new ThumbnailWorker(items).execute();
		}
	}


	class ThumbnailWorker extends SwingWorker<Void, Void>
	{
		final List<ViewItem> items;
		final ImageConverter converter = new ImageConverter();

		ThumbnailWorker(List<ViewItem> items)
		{
			this.items = items;
		}

		@Override
		protected Void doInBackground()
		{
			for (ViewItem item : items) {
				try {
					MediaBuffer thumbnail = cache.getOrExtractThumbnail(item.getDetails(),
							ThumbnailHelper.DEFAULT_SIZE.getWidth(), ThumbnailHelper.DEFAULT_SIZE.getHeight(),
							ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
					if (thumbnail == null) {
						continue;
					}
					BufferedImage image;
					try {
						image = converter.toImage(thumbnail);
					} finally {
						thumbnail.release();
					}
					SwingUtilities.invokeLater(() -> item.setImage(image, true, item.getDetails().toUri()));
				} catch (RuntimeException e) {
					BrowsePanel.LOG.warn("Failed loading thumbnail of {}", item, e);
				}
			}
			return null;
		}
	}
}

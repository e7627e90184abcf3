/*
 * Runs one batch upload over a Connection and reports progress to listeners. upload connects and
 * opens a Volume session through the connection's endpoint. It makes sure the base destination
 * exists and applies subclass-wide settings. Then, for each item, it creates any per-item
 * subfolder and hands the item to the subclass's uploadItem. Listeners hear batch start, per-item
 * start and completion, bytes sent by subclasses, and at the end failure or finish; cleanUp and
 * disconnect run on every exit, and the shared cancelled flag decides whether an early stop counts
 * as a cancel or a failure.
 */
package de.lanteno.media.components.upload;

import com.google.common.base.Preconditions;

import de.lanteno.base.Holder;
import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUploadTask implements UploadTask {
	
	private static final Logger LOG = LoggerFactory.getLogger(AbstractUploadTask.class);
	
	protected final List<UploadItem> items;
	protected Connection connection;
	protected Path2 destination;
	protected Map<String, Object> options;

	/**
	 * Copy-on-write so listeners may be added or removed while a notification loop is iterating,
	 * without a ConcurrentModificationException.
	 */
	private List<UploadListener> listeners = new CopyOnWriteArrayList<>();
	
	/**
	 * Read after each item and when an item throws; subclasses may set it to stop the loop, and
	 * the result then becomes CANCELLED instead of FAILED.
	 */
	protected final Holder<Boolean> cancelled = new Holder<>(false);
	
	protected AbstractUploadTask(List<UploadItem> items,
								 Connection connection,
								 Path2 destination,
								 Map<String, Object> options) {
		// Only the connection is checked; items, destination and options are stored as given.
		Preconditions.checkNotNull(connection, "connection must not be null");
		this.items = items;
		this.connection = connection;
		this.destination = destination;
		this.options = options;
	}
	
	/**
	 * Lets the checked TransferException built in the connection catch leave upload and call
	 * without a throws clause.
	 */
	@SneakyThrows
	public UploadResult upload() {
		List<Entry> uploaded = new ArrayList<>();
		Folder destinationFolder;
		
		try {
			try {

				LOG.debug("Checking connection before upload");

				// A ConnectionException here skips the listeners' failure event and becomes a
				// TransferException, yet the finally block still cleans up and disconnects.
				connection.connect();

				LOG.debug("Creating destination path {}", destination);

				// create the base destination path
				Volume volume = connection.getEndpoint().createSession(connection);
				// Resolved before prepareDestination creates it; this folder is only passed to
				// onFinished.
				destinationFolder = volume.getRoot().resolveFolderPath(FsPath.of(destination.toString()));
				prepareDestination(volume, destination);

				LOG.debug("Applying global configuration");

				applyGlobalConfiguration();

				notifyUploadStarted(getItems());

				for(UploadItem item : items) {

					Path2 itemPath = item.getDestination();

					Path2 itemDestination = destination;
					// A per-item path is resolved against the base destination and created if
					// absent; a null path uploads into the base folder.
					if (itemPath != null) {
						itemDestination = destination.resolve(itemPath.toString());
						prepareDestination(volume, itemDestination);
					}

					Entry entry = item.getItem();
					notifyItemStarted(entry);

					try {
						uploadItem(item, itemDestination);
					} catch (Exception e) {
						// An exception raised while cancelled ends the loop as a cancel; any other
						// is rethrown to the generic catch and yields FAILED.
						if (cancelled.get()) {
							LOG.debug("Upload cancelled after {} items", uploaded.size());
							break;
						}
						throw e;
					}

					// A cancel seen after an item finished leaves that item out of uploaded and
					// skips its completion event.
					if (cancelled.get()) {
						LOG.debug("Upload cancelled after {} items", uploaded.size());
						break;
					}

					uploaded.add(entry);
					notifyItemCompleted(entry);
				}
			} catch (ConnectionException e) {
				throw new TransferException("Transfer failed during connection phase", e);
			}
			catch (Exception e) {
				// The FAILED result keeps the entries finished so far; the finally block still
				// runs before this value is returned.
				notifyFailed(e);
				return new UploadResult(UploadResult.UploadStatus.FAILED, uploaded, e);
			}
		} finally {
			cleanUp();
			try {
				connection.disconnect();
			} catch (ConnectionException ce) {
				LOG.debug("Error closing connection after upload", ce);
			}
		}

		notifyCompleted(destinationFolder, uploaded);
		// COMPLETED only when uploaded equals every entry in order; with three items and a cancel
		// after two, the two-entry list differs and the status is CANCELLED.
		return new UploadResult(uploaded.equals(getItems()) ? UploadResult.UploadStatus.COMPLETED : UploadResult.UploadStatus.CANCELLED, uploaded);
	}

	private static void prepareDestination(Volume volume, Path2 destination) {
		Folder folder = volume.getRoot().resolveFolderPath(FsPath.of(destination.toString()));
		if(!folder.exists()) {
			folder.create();
		}
	}

	/**
	 * Builds a new list on each call, so the checks in the item notify methods scan all entries
	 * for every item.
	 */
	protected List<Entry> getItems() {
		return items.stream().map(UploadItem::getItem).collect(Collectors.toList());
	}

	protected abstract void applyGlobalConfiguration();

	protected abstract void uploadItem(UploadItem item, Path2 destination);

	protected abstract void cleanUp();

	@Override
	public void addListener(UploadListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(UploadListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyUploadStarted(List<Entry> items) {
		LOG.debug("Upload started for items {}", items);
		listeners.stream().forEach(l -> l.onBatchStarted(items));
	}
	
	private void notifyItemStarted(Entry item) {
		Preconditions.checkArgument(getItems().contains(item), "Publishing item started for unknown item %s", item);
		LOG.debug("Upload started for item {}", item);
		listeners.stream().forEach(l -> l.onItemStarted(item));
	}

	private void notifyItemCompleted(Entry item) {
		Preconditions.checkArgument(getItems().contains(item), "Publishing item started for unknown item %s", item);
		LOG.debug("Upload completed for item {}", item);
		listeners.stream().forEach(l -> l.onItemCompleted(item));
		
	}
	
	/**
	 * Protected so subclasses can report progress from inside uploadItem.
	 */
	protected void notifyBytesTransferred(long bytes) {
		if(LOG.isTraceEnabled()) {
			LOG.trace("{} bytes transferred", bytes);
		}
		listeners.stream().forEach(l -> l.onBytesTransferred(bytes));
	}
	
	private void notifyFailed(Exception e) {
		LOG.debug("Upload failed", e);
		listeners.stream().forEach(l -> l.onFailed(e));
	}

	private void notifyCompleted(Folder destination, List<Entry> uploaded) {
		LOG.debug("Upload completed for items {}", uploaded);
		listeners.forEach(l -> l.onFinished(destination));
	}
	
	@Override
	public UploadResult call() {
		return upload();
	}
}

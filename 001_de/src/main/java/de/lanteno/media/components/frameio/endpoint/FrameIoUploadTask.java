/*
 * Uploads files to frame.io as the per-item step of an AbstractUploadTask. Before transfer it
 * opens a FrameIoVolume on the connection and attaches a progress listener to the client. Each
 * item is resolved to a target folder id, declared as an asset with size, type and an optional
 * description, uploaded, and given one comment per session marker. The first finished item records
 * the upload target in the shared activity descriptor.
 */
package de.lanteno.media.components.frameio.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.endpoint.AbstractUploadTask;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.media.components.frameio.FrameIoAssetResource;
import de.lanteno.media.components.frameio.FrameIoCreateAssetResource;
import de.lanteno.media.components.frameio.FrameIoCreateCommentResource;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.frameiovolume.FrameIoResource;
import de.lanteno.media.components.frameiovolume.FrameIoVolume;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class FrameIoUploadTask extends AbstractUploadTask {

	/**
	 * Set in beforeTransfer and read by every transferItem call, so that hook must run first.
	 */
	private FrameIoVolume folder;
	/**
	 * May be null, in which case no target is recorded.
	 */
	private final AtomicReference<ActivityDescriptor> targetReference;

	FrameIoUploadTask(List<UploadItem> items, Connection connection, FsPath destination, Map<String, Object> config, AtomicReference<ActivityDescriptor> targetReference) {
		super(items, connection, destination, config);
		this.targetReference = targetReference;
	}

	@Override
	protected void beforeTransfer() {
		folder = (FrameIoVolume) connection.getEndpoint().openSession(connection);
		((FrameIoConnection)connection).getClient().addListener(new FrameIoProgressListener(this));
	}

	@Override
	protected void transferItem(UploadItem item, FsPath path) throws java.io.IOException {
		// An empty path is refused with IllegalArgumentException before any network call.
		Preconditions.checkArgument(path.size() >= 1, "cannot upload to team, path too short");

		FsNode resource = item.getItem();
		// Only regular files are handled; any other node type fails this cast.
		File file = FileUtils.fromResource((RegularFile) resource);
		
		FrameIoConnection fioConnection = (FrameIoConnection)connection;
		
		// convert path to a folder id

		FrameIoResource targetFolder = (FrameIoResource) folder.findEntry(path);
		// The resolved folder's id becomes the parent of the new asset.
		String targetParent = folder.getId(targetFolder);
		
		
		// Declares the asset before any data is sent; the response is the asset the bytes are then
		// uploaded into.
		FrameIoCreateAssetResource createAsset = new FrameIoCreateAssetResource(resource.getName(), "file")
		.setFilesize(file.length())
		.setFiletype(((RegularFile) resource).getContentType().toString())
		.addProperty("creator", "Kyno");
		
		if(item.getSession() != null) {
			// Joins title and description, e.g. "Day 1" and "Take 3" give "Day 1: Take 3". Either
			// one alone is used as is, and with neither no description is set.
			String annotation = "";
			
			String title = item.getSession().getTitle();
			if(!Strings.isNullOrEmpty(title)) {
				annotation = title;
			}
			
			String description = item.getSession().getDescription();
			if(!Strings.isNullOrEmpty(description)) {
				if(!Strings.isNullOrEmpty(annotation)) {
					annotation +=": ";
				}
				annotation += description;
			}
			
			if(!Strings.isNullOrEmpty(annotation)) {
				createAsset.setDescription(annotation);
			}
			
		}
		
		// The asset must exist before uploadFile, which targets the returned asset rather than the
		// folder.
		FrameIoAssetResource responseAsset = fioConnection.getClient().createAssetChild(targetParent, createAsset);
		fioConnection.getClient().uploadFile(responseAsset, file);
		

		// add comments from session markers
		if(item.getSession() != null) {
			// Comments come after the upload because they reference the created asset's id.
			List<Marker> markers = item.getSession().getMarkers();
			for(Marker marker : markers) {
				TimeValue timestamp = marker.getTimestamp();
				// For a fixed-frame-rate main video stream, the timestamp is converted with the
				// stream's getFrameRate(). It is then doubled when the stream is interlaced, e.g.
				// 50 ticks become 100.
				if(item.getMetadata() instanceof MediaContainer) {
					VideoStream videoStream = ((MediaContainer)item.getMetadata()).getMainVideoStream();
					if(videoStream != null && videoStream.isFixedFrameRate()) {

						timestamp = timestamp.convertTo(videoStream.getFrameRate());
						
						if(videoStream.isInterlaced()) {
							timestamp = timestamp.scale(2.0);
						}
					}
				}
				
				// Joined the same way as the asset description, but an empty result becomes
				// "(Untitled)" so every marker yields a comment.
				String description = "";
				if(!Strings.isNullOrEmpty(marker.getTitle())) {
					description = marker.getTitle();
				}
				if(!Strings.isNullOrEmpty(marker.getDescription())) {
					if(!Strings.isNullOrEmpty(description)) {
						description += ": ";
					}
					description += marker.getDescription();
				}
				if(Strings.isNullOrEmpty(description)) {
					description = "(Untitled)";
				}
				
				// The timestamp is sent as a raw tick count at the converted rate, while the
				// duration below is sent in seconds.
				FrameIoCreateCommentResource createComment = new FrameIoCreateCommentResource(description).setTimestamp((double)timestamp.ticks);
				
				// Zero or negative durations are left off.
				if(marker.getDuration().isGreaterThan(TimeValue.ZERO)) {
					createComment.setDuration(marker.getDuration().getSeconds());
				}
				
				fioConnection.getClient().createComment(responseAsset.getId(), createComment);
			}
		}
		
		
		// Called once per item, but only the first call changes the descriptor.
		addTargetResource(targetFolder, responseAsset.getId());

	}

	@Override
	protected void afterTransfer() {
	}

	/**
	 * With a single item, the holder is the uploaded file resolved in the target folder; with
	 * several items, it is the folder itself. The descriptor is replaced through withAttributes
	 * rather than changed in place.
	 */
	private void addTargetResource(Folder target, String assetId) {
		if(targetReference == null) {
			return;
		}
		
		// A supplied reference must already hold a descriptor, since get() is dereferenced without
		// a check.
		if(targetReference.get().getAttributes().get("frameIOTargetResource") != null) {
			return; // already set
		}
		final Object holder;
		if(items.size() == 1) {
			holder = target.resolveFile(assetId);
		} else {
			holder = target;
		}
		
		Map<String, Object> addAttributes = ImmutableMap.of("frameIOTargetResource", holder);
		targetReference.set(targetReference.get().withAttributes(addAttributes));
	}
}

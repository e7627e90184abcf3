package de.lanteno.media.components.upload.filesystem;

import de.lanteno.content.CopyOperation;
import de.lanteno.content.CopyOperation.Listener;
import de.lanteno.content.CopyOperation.Option;
import de.lanteno.content.Folder;
import de.lanteno.content.InputSource2;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.media.components.upload.AbstractUploadTask;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.UploadItem;

import java.util.List;
import java.util.Map;

/**
 * Upload task for copying files to the local filesystem.
 *
 */
public class FileSystemCopyTask extends AbstractUploadTask {
	
	/**
	 * If set to true (the default), existing files in the endpoint 
	 * will be overwritten.
	 */
	private static final String OVERWRITE_OPTION = "overwrite";
	
	/**
	 * If set to true (the default), missing folders on the upload 
	 * endpoint will be automatically created.
	 */
	private static final String MKDIRS_OPTION = "mkdirs";
	
	/**
	 * Constructs a file system upload task.
	 * 
	 * @param items the list of items to upload
	 * @param connection the connection to use for uploading
	 * @param path the destination path
	 * @param options the upload options
	 */
	protected FileSystemCopyTask(List<UploadItem> items, Connection connection, Path2 path, Map<String, Object> options) {
		super(items, connection, path, options);
	}
	
	@Override
	protected void cleanUp() {
		// nothing to do for this task
	}
	
	@Override
	protected void applyGlobalConfiguration() {
		// nothing to do for this task
	}
	
	@Override
	protected void uploadItem(UploadItem item, Path2 path) {
		
		// get endpoint folder
		Folder inbox = connection.getEndpoint().createSession(connection).getRoot().copyTo(path);
		
		// build copy operation
		CopyOperation op = CopyOperation.create()
				.from((InputSource2) item.getItem())
				.to((OutputSink) inbox.resolveTo(item.getItem().getName()));
		
		// configure options
		if ((Boolean) options.getOrDefault(OVERWRITE_OPTION, Boolean.TRUE)) {
			op.addOption(Option.REPLACE_EXISTING);
		}
		
		if ((Boolean) options.getOrDefault(MKDIRS_OPTION, Boolean.TRUE)) {
			op.addOption(Option.MKDIRS);
		}
		
		op.addListener(new Listener() {
			@Override
			public void bytesTransferred(InputSource2 source, OutputSink sink, long current) {
				// An interrupt sets the shared cancelled flag. Progress for this callback is still
				// reported.
				if (Thread.currentThread().isInterrupted()) {
					cancelled.setValue(true);
				}
				notifyBytesTransferred(current);
			}
		});
		
		// and execute
		op.build().execute();
	}
	
}

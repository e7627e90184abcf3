package de.lanteno.media.components.upload.filesystem;

import de.lanteno.content.ByteSink;
import de.lanteno.content.ByteSource;
import de.lanteno.content.ByteSources;
import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyOption;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.Path2;
import de.lanteno.content.TransferAdapter;
import de.lanteno.file.FileHelper;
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
		Folder inbox = connection.getEndpoint().createSession(connection).getRoot().resolveFolderPath(FsPath.of(path.toString()));
		
		// build copy operation; the item is read from its local file
		CopyBuilder op = CopyBuilder.from(ByteSources.fromFile(FileHelper.contentToFile(item.getItem())))
				.to(inbox.resolveFile(item.getItem().getName()));
		
		// configure options
		if ((Boolean) options.getOrDefault(OVERWRITE_OPTION, Boolean.TRUE)) {
			op.addOption(CopyOption.REPLACE_EXISTING);
		}
		
		if ((Boolean) options.getOrDefault(MKDIRS_OPTION, Boolean.TRUE)) {
			op.addOption(CopyOption.MKDIRS);
		}
		
		op.withListener(new TransferAdapter() {
			@Override
			public void onProgress(ByteSource source, ByteSink sink, long current) {
				// An interrupt sets the shared cancelled flag. Progress for this callback is still
				// reported.
				if (Thread.currentThread().isInterrupted()) {
					cancelled.setValue(true);
				}
				notifyBytesTransferred(current);
			}
		});
		
		// and execute
		op.build().run();
	}
	
}

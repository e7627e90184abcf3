/*
 * Uploads each item to an FTP server over the FTPClient of an FtpConnection. For every item it
 * switches to binary mode, changes to the destination directory and stores the item's stream under
 * the item's name. A copy-stream listener on the shared client reports progress and aborts the
 * transfer when the thread is interrupted. cleanUp closes the last opened stream.
 */
package de.lanteno.media.components.upload.ftp;

import de.lanteno.content.Path2;
import de.lanteno.media.components.upload.AbstractUploadTask;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.UploadItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that uploads files to an FTP endpoint.
 *
 */
public class FtpUploadTask extends AbstractUploadTask {
	
	private final static Logger log = LoggerFactory.getLogger(FtpUploadTask.class);
	
	private FTPClient client;
	private InputStream stream = null;
	
	/**
	 * Constructs an instance that will upload the given items 
	 * to the destination endpoint.
	 * 
	 * @param items the items to upload
	 * @param connection the endpoint connection
	 * @param path the upload path
	 * @param options the upload options
	 */
	public FtpUploadTask(List<UploadItem> items, Connection connection, Path2 path, Map<String, Object> options) {
		super(items, connection, path, options);
		this.client = ((FtpConnection) connection).getClient();
	}
	
	@Override
	protected void applyGlobalConfiguration() {
		client.setCopyStreamListener(new CopyStreamAdapter() {
			@Override
			public void bytesTransferred(long totalBytes, int bytesTransferred, long streamSize) {
				// When the uploading thread is interrupted, the task is marked cancelled and an
				// abort is sent. If the abort fails, only a debug line is logged.
				if (Thread.currentThread().isInterrupted()) {
					cancelled.setValue(true);
					try {
						boolean ok = client.abort();
						if (!ok) throw new IOException();
					} catch (IOException e) {
						log.debug("Failed to abort upload");
					}
				}
				// totalBytes is the running count for the current file, for example 4096 then
				// 8192, so listeners receive cumulative values.
				notifyBytesTransferred(totalBytes);
			}
		});
	}
	
	@Override
	@SneakyThrows
	protected void uploadItem(UploadItem item, Path2 path) {
		// Binary mode is set for each item so that file bytes are sent without line-ending
		// conversion.
		boolean ok = client.setFileType(FTP.BINARY_FILE_TYPE);
		if (!ok) {
			throw new IOException("Failed to set transfer file type to binary");
		}
		
		stream = item.getItem().openStream();
		
		// The destination directory must already exist, because no folders are created here.
		ok = client.changeWorkingDirectory(path.toString());
		if (!ok) {
			throw new IOException("Failed to change working directory to destination path " + path);
		}
		
        ok = client.storeFile(item.getItem().getName(), stream);
        if (!ok) {
        	throw new IOException("Failed to transfer item " + item);
        }
		
		stream.close();
	}
	
	@Override
	protected void cleanUp() {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			log.debug("Failed to close input stream after upload");
		}
	}
	
}

package de.lanteno.mediatool.update;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileDownloader extends Observable implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class);

	// buffer size
	private static final int BUFFER_SIZE = 512;

	// URL for download
	private URL url;

	// expected file size
	private final int expectedSize;

	// size of download in bytes
	private int totalSize;

	// number of bytes downloaded
	private int bytesDownloaded;

	// status of download
	private DownloadState state;

	// file to store the downloaded data in
	private File targetFile;

	/**
	 * Constructor for the downloader
	 * 
	 * @param url the url to download from
	 * @param folder the folder for the downloaded file
	 */
	public FileDownloader(URL url, File folder, int expectedSize) {
		this.url = url;
		this.expectedSize = expectedSize;
		totalSize = -1;
		bytesDownloaded = 0;
		state = DownloadState.Paused;
		targetFile = new File(folder, getFileName(url));
		if (targetFile.exists()) {
			bytesDownloaded = (int) targetFile.length();
		}
	}

	/**
	 * Resumes the download
	 */
	public void resume() {
		startThread();
	}

	/**
	 * returns the url as a string
	 * 
	 * @return (String) url
	 */
	public String getUrlString() {
		return url.toString();
	}

	/**
	 * returns the complete size of the file
	 * 
	 * @return (int) total size of the file
	 */
	public int getTotalSize() {
		return totalSize;
	}

	/**
	 * returns the number of bytes downloaded
	 * 
	 * @return (int) number of bytes downloaded
	 */
	public int getBytesDownloaded() {
		return bytesDownloaded;
	}

	/**
	 * returns the progress in percent
	 * 
	 * @return (float) 0.0 - 1.0
	 */
	public float getProgress() {
		return (totalSize >= 0) ? (((float) bytesDownloaded) / ((float) totalSize)) : 0f;
	}

	/**
	 * returns the state of the download
	 * 
	 * @return (DownloadState) download state
	 */
	public DownloadState getState() {
		return state;
	}

	/**
	 * returns the downloaded file
	 * 
	 * @return (File) downloaded file
	 */
	public File getTargetFile() {
		return targetFile;
	}

	/**
	 * pauses the download
	 */
	public void pause() {
		state = DownloadState.Paused;
		notifyStateChanged();
	}

	/**
	 * starts the download
	 */
	public void start3() {
		state = DownloadState.Downloading;
		notifyStateChanged();
		startThread();
	}

	/**
	 * cancels the download
	 */
	public void cancel() {
		state = DownloadState.Cancelled;
		notifyStateChanged();
	}

	/**
	 * notifies observers that the download failed to complete
	 */
	private void fail() {
		state = DownloadState.Error;
		notifyStateChanged();
	}

	/**
	 * starts the downloader thread
	 */
	private void startThread() {
		new Thread(this).start();
		state = DownloadState.Downloading;
		notifyStateChanged();
	}

	/**
	 * returns the filename from the url
	 * 
	 * @param url
	 *            URL
	 * @return (String) file name from the URL
	 */
	private String getFileName(URL url) {
		String fileName = url.getFile();
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	/**
	 * downloads the file
	 */
	@Override
	public void run() {
		RandomAccessFile file = null;
		InputStream stream = null;

		// check whether the file was completely downloaded
		
		if (bytesDownloaded == expectedSize) {
			logger.debug("File already fully downloaded");
			state = DownloadState.Complete;
			notifyStateChanged();
			return;
		}

		// check whether the target file is bigger than expected
		if (bytesDownloaded > expectedSize) {
			logger.warn("Target file exists but is larger than it should be, deleting it");
			boolean deleted = targetFile.delete();
			if (!deleted) {
				logger.warn("Deleting file failed, aborting");
				state = DownloadState.Error;
				notifyStateChanged();
				return;
			}
			bytesDownloaded = 0;
		}
		
		// start of actual download procedure
		try {
			// open connection to URL
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// specify byte range for download
			connection.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-");

			// connect to server
			connection.connect();

			// HTTP 416 (range not satisfiable): download the whole file instead
			if (connection.getResponseCode() == 416) {
				bytesDownloaded = 0;
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
			}

			// server ignored the range and sends the whole file: start from the beginning
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				bytesDownloaded = 0;
			}

			// check for a successful response and a valid content length
			if (connection.getResponseCode() / 100 != 2) {
				logger.warn("Server responded with HTTP status code {}", connection.getResponseCode());
				fail();
			}
			int contentLength = connection.getContentLength();
			if (contentLength < 1) {
				logger.warn("Invalid content length {}", contentLength);
				fail();
			}

			// set total size if not set already
			if (totalSize == -1) {
				totalSize = contentLength + bytesDownloaded;
				notifyStateChanged();
			}

			if (totalSize != expectedSize) {
				logger.warn("Wrong size set for download. Size should be {}, but server returned {}", expectedSize,
						totalSize);
			}

			// open file for storing downloaded data
			file = new RandomAccessFile(targetFile, "rw");
			file.seek(bytesDownloaded);

			// open connection to input stream
			stream = connection.getInputStream();

			// start download
			while (state == DownloadState.Downloading && bytesDownloaded < totalSize) {
				byte buffer[];

				// size buffer according to how much of the file is left to download
				buffer = ((totalSize - bytesDownloaded) > BUFFER_SIZE) ? new byte[BUFFER_SIZE]
						: new byte[totalSize - bytesDownloaded];

				// read from server into buffer
				int read = stream.read(buffer);
				if (read == -1) {
					break;
				}

				// write buffer to file
				file.write(buffer, 0, read);
				bytesDownloaded += read;
				notifyStateChanged();
			}

			if (state == DownloadState.Downloading) {
				// change status to complete
				state = DownloadState.Complete;
				notifyStateChanged();
			}

		} catch (Exception e) {
			logger.warn("Exception during download of {}", url, e);
			fail();
		} finally {
			// close file
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
				}
			}

			// close connect to server
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * notifies observers that this download's status has changed
	 */
	private void notifyStateChanged() {
		setChanged();
		notifyObservers();
	}
}

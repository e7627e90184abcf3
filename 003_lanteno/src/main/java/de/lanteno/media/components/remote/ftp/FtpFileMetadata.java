/*
 * Captures an FTP listing entry's modification time, size and guessed media type once, at
 * construction. Octet-stream is the fallback when the file name gives no type, and no creation
 * time is available.
 */
package de.lanteno.media.components.remote.ftp;

import de.lanteno.file.FileAttributes2;
import de.lanteno.content.MimeType;

import java.time.Instant;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFileMetadata implements FileAttributes2 {

	private final Instant modified;
	private final long size;
	protected MimeType kind;
	
	public FtpFileMetadata(FTPFile ftpFile) {
		// The entry's Calendar timestamp is converted to an Instant once and is not refreshed
		// later.
		this.modified = ftpFile.getTimestamp().getTime().toInstant();
		this.size = ftpFile.getSize();
		this.kind = MimeType.guessFromFileName(ftpFile.getName());
		if (this.kind == null) {
			this.kind = MimeType.octetStream;
		}
	}
	@Override
	public Instant getLastModified() {
		return modified;
	}
	@Override
	public long getSize() {
		return size;
	}
	@Override
	public MimeType getMediaType() {
		return kind;
	}
	@Override
	public Instant getCreated() {
		// The listing carries no creation time.
		return DEFAULT_INSTANT;
	}
}

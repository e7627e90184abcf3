/*
 * Captures an SFTP entry's modification time, size and guessed media type once, at construction.
 * Octet-stream is used when the name gives no type, and no creation time is available.
 */
package de.lanteno.media.components.remote.sftp;

import de.lanteno.file.FileAttributes2;
import de.lanteno.content.MimeType;

import java.time.Instant;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.RemoteResourceInfo;

public class SftpFileMetadata implements FileAttributes2 {

	private final Instant modified;
	private final long size;
	protected MimeType kind;
	
	public SftpFileMetadata(RemoteResourceInfo remoteResourceInfo) {
		FileAttributes sshjAttributes = remoteResourceInfo.getAttributes();
		// mtime is in whole seconds since the epoch, so the Instant carries no sub-second part.
		modified = Instant.ofEpochSecond(sshjAttributes.getMtime());
		size = sshjAttributes.getSize();
		// The guess uses only the entry's name, not its content.
		kind = MimeType.guessFromFileName(remoteResourceInfo.getName());
		if (kind == null) {
			kind = MimeType.octetStream;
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

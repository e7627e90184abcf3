/*
 * Supplies FileAttributes2 for files on an SftpFilesystem. It stats the path through the volume's
 * SFTPClient and passes the attributes, together with the path split into components, to
 * SftpFileMetadata.
 */
package de.lanteno.media.components.remote.sftp;

import de.lanteno.file.FileAttributes2;
import de.lanteno.content.FileObject;
import de.lanteno.content.ServiceLocator;
import de.lanteno.content.impl.MetaDataProvider;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;

public class SftpMetadataResolver implements MetaDataProvider {

	@Override
	public List<Class<?>> getSupportedTypes() {
		return Arrays.asList(new Class<?>[]{FileAttributes2.class});
	}

	@Override
	@SneakyThrows
	public <T> T getMetaData(ServiceLocator source, Class<T> type) {
		RemoteResourceInfo remoteResourceInfo = null;
		
		if (source instanceof FileObject && ((FileObject)source).getProvider() instanceof SftpFilesystem) {
			FileObject o = (FileObject) source;
			
			SFTPClient client = ((SftpFilesystem)o.getProvider()).getSession().getClient();
			// Uses the attributes of the path itself, for plain files and directories alike.
			String path = o.getPath().toString();
			// The components supply the entry name that SftpFileMetadata uses for its media-type
			// guess. A stat failure on a missing path escapes unchecked through SneakyThrows.
			remoteResourceInfo = new RemoteResourceInfo(client.getSFTPEngine().getPathHelper().getComponents(path), client.stat(path));
		}
		
		// remoteResourceInfo is still null here only when the source is not a file on an
		// SftpFilesystem.
		if (remoteResourceInfo == null) {
			throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
		}

		// Only FileAttributes2 is served, matching getSupportedTypes. Other types fail only after
		// the stat request has already been made.
		if (FileAttributes2.class.equals(type)) {
			return type.cast(new SftpFileMetadata(remoteResourceInfo));
		}

		throw new IllegalArgumentException("unsupported metadata type: " + type);
	}
}

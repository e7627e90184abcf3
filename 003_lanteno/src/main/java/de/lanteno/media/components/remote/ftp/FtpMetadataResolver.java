/*
 * Supplies FileAttributes2 for files on an FtpFilesystem. It fetches the entry with an MLST
 * request through the volume's FTPClient and wraps it in FtpFileMetadata.
 */
package de.lanteno.media.components.remote.ftp;

import de.lanteno.file.FileAttributes2;
import de.lanteno.content.FileObject;
import de.lanteno.content.ServiceLocator;
import de.lanteno.content.impl.MetaDataProvider;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpMetadataResolver implements MetaDataProvider {

	@Override
	public List<Class<?>> getSupportedTypes() {
		return Arrays.asList(new Class<?>[]{FileAttributes2.class});
	}
	@Override
	@SneakyThrows
	public <T> T getMetaData(ServiceLocator source, Class<T> type) {
		FTPFile ftpFile = null;
		
		// Any other kind of source, or a null reply from mlistFile for the path, ends in the
		// IllegalArgumentException below.
		if (source instanceof FileObject && ((FileObject) source).getProvider() instanceof FtpFilesystem) {
			FileObject o = (FileObject) source;

			FTPClient client = ((FtpFilesystem)o.getProvider()).getSession().getClient();
			ftpFile = client.mlistFile(o.getPath().toString());
		}
		
		if (ftpFile == null) {
			throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
		}

		// Only FileAttributes2 is served, matching getSupportedTypes. Other types fail only after
		// the server has already been queried.
		if (FileAttributes2.class.equals(type)) {
			return type.cast(new FtpFileMetadata(ftpFile));
		}

		throw new IllegalArgumentException("unsupported metadata type: " + type);
	}
}

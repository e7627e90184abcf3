/*
 * Supplies FileAttributes2 for nodes that belong to an FtpVolume. On each call it sends an MLST
 * request through the volume's shared client and wraps the reply in FtpFileMetadata. Any other
 * kind of source, or any other requested type, is rejected with IllegalArgumentException.
 */
package de.lanteno.media.components.ftp;

import de.lanteno.content.Adaptable;
import de.lanteno.content.FileAttributes2;
import de.lanteno.content.FsNode;
import de.lanteno.content.Volume;
import de.lanteno.volume.cache.MetaDataProvider;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPFile;

public class FtpMetadataProvider implements MetaDataProvider {

    @Override
    public List<Class<?>> getSupportedTypes() {
        return Arrays.asList(FileAttributes2.class);
    }

    @Override
    @SneakyThrows
    public <T> T getMetaData(Adaptable source, Class<T> type) {

        FTPFile ftpFile = null;

        if (source instanceof FsNode) {
            FsNode fsNode = (FsNode) source;
            Volume fileSystem = fsNode.getFileSystem();
            if (fileSystem instanceof FtpVolume) {
                FtpVolume ftpVolume = (FtpVolume) fileSystem;
                // mlistFile returns null when the server does not answer with success. That case
                // is reported by the unsupported-source error below.
                ftpFile = ftpVolume.getClient().mlistFile(fsNode.getPath().toString());
            }
        }

        if (ftpFile == null) {
            throw new IllegalArgumentException("unsupported metadata source-type " + source.getClass());
        }

        T instance = null;
        // The class must match exactly, so subtypes or supertypes of FileAttributes2 are rejected.
        if (FileAttributes2.class.equals(type)) {
            instance = type.cast(new FtpFileMetadata(ftpFile));
        }
        else {
            throw new IllegalArgumentException("unsupported metadata type: " + type);
        }

        return instance;
    }
}

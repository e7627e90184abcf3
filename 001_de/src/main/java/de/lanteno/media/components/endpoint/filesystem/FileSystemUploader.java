/*
 * Uploads items by copying each one into a folder of the connection's file-system volume. For
 * every item, transferItem resolves the destination folder from the volume root, copies the item's
 * bytes into a file of the same name, and reports progress and interrupts through
 * FileSystemCopyCallback; the before and after hooks do nothing.
 */
package de.lanteno.media.components.endpoint.filesystem;

import de.lanteno.content.ByteSink;
import de.lanteno.content.ByteSource;
import de.lanteno.content.CopyOption;
import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;
import de.lanteno.content.CopyBuilder;
import de.lanteno.media.components.endpoint.AbstractUploadTask;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.UploadItem;

import java.util.List;
import java.util.Map;

public class FileSystemUploader extends AbstractUploadTask {
    private static final String overwriteTag = "overwrite";
    private static final String mkdirsTag = "mkdirs";

    protected FileSystemUploader(List<UploadItem> uploadItem, Connection connection, FsPath location, Map<String, Object> settings) {
        super(uploadItem, connection, location, settings);

    }

    @Override
    protected void beforeTransfer() {

    }

    @Override
    protected void transferItem(UploadItem uploadItem, FsPath effectiveDestination) throws java.io.IOException {
        // Each item reopens the session, which for FileSystemEndpoint returns the same volume
        // every time.
        Folder fsFolder = connection.getEndpoint().openSession(connection).getRoot().resolveFolderPath(effectiveDestination);
        // The item must be a ByteSource and the resolved file a ByteSink, otherwise these casts
        // throw ClassCastException.
        CopyBuilder copyBuilder = CopyBuilder.from((ByteSource) uploadItem.getItem())
                .to((ByteSink) fsFolder.resolveFile(uploadItem.getItem().getName()));

        // Both settings default to true when absent, so files are replaced and missing folders are
        // created unless a caller stores Boolean.FALSE; a non-Boolean value throws
        // ClassCastException.
        if ((Boolean) settings.getOrDefault(overwriteTag, Boolean.TRUE)) {
            copyBuilder.addOption(CopyOption.REPLACE_EXISTING);
        }
        if ((Boolean) settings.getOrDefault(mkdirsTag, Boolean.TRUE)) {
            copyBuilder.addOption(CopyOption.MKDIRS);
        }
        copyBuilder.withListener(new FileSystemCopyCallback(this));
        copyBuilder.build().execute();

    }

    @Override
    protected void afterTransfer() {

    }
}

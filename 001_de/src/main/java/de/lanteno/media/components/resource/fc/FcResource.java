/*
 * Exposes a FileCatalyst remote location as an AbstractVolume by driving the connection's
 * FCClient, which keeps a current working directory. Listing, folder checks and folder creation
 * all work by changing into a path, so each of them moves that directory as a side effect.
 * FcMetadataProvider relies on listDirectory in the same way.
 */
package de.lanteno.media.components.resource.fc;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.volume.cache.AbstractEntry;
import de.lanteno.media.components.resource.StubResource;
import de.lanteno.media.components.filecatalyst.FileCatalystConnection;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;

public class FcResource extends StubResource {

    private static final Logger logger = LoggerFactory.getLogger(FcResource.class);

    private FileCatalystConnection connection;
    private FCClient client;

    private final String path;

    /**
     * Checks the connection for null before taking its client. The URI's path is kept for getPath,
     * which openAt uses as the default volume name.
     */
    public FcResource(URI uri, FileCatalystConnection connection, boolean readOnly) {
        super(readOnly);

        Preconditions.checkNotNull(connection, "connection must not be null");
        this.connection = connection;
        this.path = uri.getPath();
        this.client = connection.getClient();
    }

    public static FcResource open(URI uri, FileCatalystConnection connection) {
        return openAt(uri, connection, null, false);
    }


    /**
     * Besides setting the name, which defaults to the URI path, this registers an
     * FcMetadataProvider that serves FileAttributes2 for this volume's nodes.
     */
    public static FcResource openAt(URI uri, FileCatalystConnection connection, String name, boolean readOnly) {
        final FcResource fcResource = new FcResource(uri, connection, readOnly);
        fcResource.setName(name == null ? fcResource.getPath() : name);
        fcResource.addMetaDataProvider(new FcMetadataProvider());
        return fcResource;
    }

    @Override
    protected boolean exists(FsPath fsPath) {
        try {
            // Any exception from the client is logged with its stack trace at debug level and
            // reported as absent.
            return client.exists(fsPath.toString());
        } catch (Exception e) {
            logger.debug("Failed to check existence of path {}", fsPath, e);
            return false;
        }
    }

    @Override
    protected boolean isExecutable(FsPath fsPath) {
        return true;
    }

    /**
     * Changes into fsPath before listing, so the result is that directory's content and the client
     * stays there afterwards. Checked client exceptions escape undeclared through SneakyThrows.
     */
    @SneakyThrows
    FileListData listDirectory(FsPath fsPath) {
        client.cd(fsPath.toString());
        return client.list();
    }

    @Override
    protected Listing<FsNode> listChildren(FsPath fsPath, Predicate<? super FsNode> predicate) {
        final List<FsNode> eLst;
        final FileListData fileList = listDirectory(fsPath);
        // Resolves each item name under fsPath and wraps it as an AbstractEntry on this volume
        // before the predicate is applied.
        eLst = fileList.stream().map(f -> new AbstractEntry(this, fsPath.resolve(f.getName()))).filter(predicate::apply).collect(Collectors.toList());

        return () -> eLst.iterator();
    }

    @Override
    protected void createFolder(FsPath fsPath) {
        // changing into the folder fails if it does not exist yet
        try {
            client.cd(fsPath.toString());
        } catch (Exception e) {
            client.mkdir(fsPath.toString());
        }
    }

    @Override
    protected boolean isFolder(FsPath fsPath) {
        // A path is a folder exactly when changing into it succeeds, and any exception means
        // false. A successful check leaves the client in that folder.
        try {
            client.cd(fsPath.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getPath() {
        return path;
    }

    public FCClient getClient() {
        return client;
    }
}

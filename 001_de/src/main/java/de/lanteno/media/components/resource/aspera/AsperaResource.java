/*
 * Exposes a remote Aspera location as an AbstractVolume by forwarding path operations to the
 * connection's CmdClient. Existence checks, listing, folder creation and folder checks become ls
 * or mkdir commands on the FsPath's string form. Listed names become AbstractEntry nodes bound to
 * this volume. Operations not overridden here keep StubResource's inert defaults.
 */
package de.lanteno.media.components.resource.aspera;

import com.asperasoft.cmdclient.CmdClient;
import com.asperasoft.cmdclient.CmdClientException;
import com.asperasoft.cmdclient.CmdReplyFile;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Listing;
import de.lanteno.volume.cache.AbstractEntry;
import de.lanteno.media.components.resource.StubResource;
import de.lanteno.media.components.aspera.AsperaConnection;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsperaResource extends StubResource {

    private static final Logger logger = LoggerFactory.getLogger(AsperaResource.class);

    private AsperaConnection connection;
    private CmdClient client;

    private final String path;

    /**
     * Checks the connection for null before taking its client. The URI's path is kept for getPath,
     * which openAt uses as the default volume name.
     */
    public AsperaResource(URI uri, AsperaConnection connection, boolean readOnly) {
        super(readOnly);

        Preconditions.checkNotNull(connection, "connection must not be null");
        this.connection = connection;
        this.path = uri.getPath();
        this.client = connection.getClient();
    }

    public static AsperaResource open(URI uri, AsperaConnection connection) {
        return openAt(uri, connection, null, false);
    }


    /**
     * Passes the sourceVolume flag to the constructor as readOnly, then sets the name, which
     * defaults to the URI path when none is given.
     */
    public static AsperaResource openAt(URI uri, AsperaConnection connection, String name, boolean sourceVolume) {
        final AsperaResource asperaResource = new AsperaResource(uri, connection, sourceVolume);
        asperaResource.setName(name == null ? asperaResource.getPath() : name);
        return asperaResource;
    }

    @Override
    protected boolean exists(FsPath fsPath) {
        try {
            // A path counts as existing when ls returns a reply. A client error is logged at debug
            // level and reported as absent rather than thrown.
            return client.execLs(fsPath.toString()) != null;
        } catch (CmdClientException e) {
            logger.debug("Failed to check existence of path {}", fsPath);
            return false;
        }
    }

    @Override
    protected boolean isExecutable(FsPath fsPath) {
        return true;
    }

    @Override
    @SneakyThrows
    protected Listing<FsNode> listChildren(FsPath fsPath, Predicate<? super FsNode> predicate) {
        final List<FsNode> eLst;
        try {
            // Resolves each listed name under fsPath, wraps it as an AbstractEntry on this volume,
            // and then filters it. Client errors are rethrown as IOException, which SneakyThrows
            // lets escape without being declared.
            final CmdReplyFile fileList = client.execLs(fsPath.toString());
            final CmdReplyFile.File[] files = fileList.getFileList();
            eLst = Arrays.asList(files).stream().map(f -> new AbstractEntry(this, fsPath.resolve(f.getName()))).filter(predicate::apply).collect(Collectors.toList());
        } catch (CmdClientException e) {
            throw new IOException(e);
        }
        return () -> eLst.iterator();
    }

    @Override
    @SneakyThrows
    protected void createFolder(FsPath fsPath) {
        try {
            client.execMkdir(fsPath.toString());
        } catch (CmdClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    @SneakyThrows
    protected boolean isFolder(FsPath fsPath) {
        final FsPath parentPath = fsPath.getParent();
        // A path without a parent is the root, and it is treated as a folder without contacting
        // the server.
        if(parentPath == null) {
            return true;
        }
        try {
            // Lists the parent and looks for a directory entry with the same file name. For
            // example, checking /a/b lists /a and needs a directory named b.
            final CmdReplyFile fileList = client.execLs(parentPath.toString());
            return Arrays.asList(fileList.getFileList()).stream().anyMatch(f -> f.getName().equals(fsPath.getFileName()) && f.isDirectory());
        } catch (CmdClientException e) {
            throw new IOException(e);
        }
    }

    public String getPath() {
        return path;
    }

}

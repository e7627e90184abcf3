/*
 * Creates Aspera endpoints and uploaders, and on construction points the FASP library's static
 * Environment at the ascp executable and management port. The ascp location comes from the
 * configured installation path when one is set, trying the path itself, then its Client and Aspera
 * Connect subfolders; otherwise it comes from fixed per-platform install folders. createEndpoint
 * yields an AsperaEndpoint bound to this factory, and createUploader wraps the items in an
 * AsperaTransfer tied to an AsperaConnection.
 */
package de.lanteno.media.components.aspera;

import com.asperasoft.faspmanager.Environment;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.content.FsPath;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.media.components.endpoint.Uploader;
import de.lanteno.process.Platform;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class AsperaSessionFactory implements EndpointFactory {

    private static final int DEFAULT_MANAGEMENT_PORT = 33001;

    private static final String ASCP_RELATIVE_PATH = "bin/ascp";
    private static final String MAC_INSTALL_DIR = "/Library/Aspera";
    /**
     * Evaluated once at class load; if the environment variable is unset, new File(null, child)
     * uses the child alone, giving a relative path.
     */
    private static final String WIN_X86_INSTALL_DIR = new File(System.getenv("ProgramFiles(x86)"), "Aspera/Client").toString();
    private static final String WIN_CONNECT_INSTALL_DIR = new File(System.getenv("LOCALAPPDATA"), "Programs/Aspera/Aspera Connect").toString();
    private static final String CLIENT_SUBDIR = "Client";
    private static final String CONNECT_SUBDIR = "Aspera Connect";

    /**
     * Configuration keys that configureAscpPath reads from the DataStore.
     */
    public static final String INSTALL_PATH_KEY = "asperaInstallationPath";
    public static final String MANAGEMENT_PORT_KEY = "asperaManagementPort";

    private Protocol protocol;
    private DataStore configuration;

  public AsperaSessionFactory(Protocol protocol, DataStore configuration) {

    this.protocol = protocol;
    this.configuration = configuration;
    // Runs in the constructor, so every new factory sets the ascp path and management port on the
    // shared static Environment, and can throw IllegalStateException on an unsupported platform.
    configureAscpPath();
  }

  @Override
    public Uploader createUploader(List<UploadItem> items, Connection connection, FsPath destFolder, @Nonnull  final Map<String, Object> properties, AtomicReference<ActivityDescriptor> reference) {

      Preconditions.checkNotNull( properties, "properties must not be null" );
      // The cast requires the connection to come from an AsperaEndpoint.
      return new AsperaTransfer(items, (AsperaConnection) connection, destFolder, properties);
    }

    @Override
    public Endpoint createEndpoint(URI uri, @Nonnull final Map<String, Object> properties ) {

      Preconditions.checkNotNull( properties, "properties must not be null" );
      return new AsperaEndpoint(uri, properties, this);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    private void configureAscpPath() {
        String installationPath = configuration.getString(INSTALL_PATH_KEY);
        // A configured path takes precedence over platform defaults: bin/ascp is tried under the
        // path, then under its Client subfolder, then under its Aspera Connect subfolder, and if
        // none exists the Environment path is left unchanged.
        if (!Strings.isNullOrEmpty(installationPath)) {
            if (new File( buildAscpPath(installationPath) ).exists()) {
                Environment.setFasp2ScpPath(buildAscpPath( installationPath ));
            } else if (new File( buildAscpPath(installationPath, CLIENT_SUBDIR) ).exists()) {
                Environment.setFasp2ScpPath(buildAscpPath( installationPath, CLIENT_SUBDIR ));
            } else if (new File( buildAscpPath(installationPath, CONNECT_SUBDIR) ).exists()) {
                Environment.setFasp2ScpPath(buildAscpPath( installationPath, CONNECT_SUBDIR ));
            }
        } else if (Platform.isMacOs()) {
            Environment.setFasp2ScpPath(buildAscpPath(MAC_INSTALL_DIR));
        } else if (Platform.isWindows()) {
            // Tries the Program Files (x86) client install first, then the per-user Aspera Connect
            // install; if neither exists nothing is set.
            if (new File( buildAscpPath(WIN_X86_INSTALL_DIR) ).exists()) {
                Environment.setFasp2ScpPath(buildAscpPath( WIN_X86_INSTALL_DIR));
            } else if (new File( buildAscpPath(WIN_CONNECT_INSTALL_DIR) ).exists()) {
                Environment.setFasp2ScpPath(buildAscpPath( WIN_CONNECT_INSTALL_DIR ));
            }
        } else {
            // Reached only when no install path is configured on a platform other than macOS or
            // Windows, which aborts factory construction.
            throw new IllegalStateException("No default ascp path available for the current platform");
        }
        int managementPort = configuration.getInt(MANAGEMENT_PORT_KEY);
        // -1 is treated as "not configured": -1 gives port 33001, while a stored 40001 is used as
        // is.
        Environment.setManagementPort(managementPort != -1 ? managementPort : DEFAULT_MANAGEMENT_PORT);
    }

    /**
     * Joins the segments into one FsPath and appends bin/ascp, returning the string form that File
     * and Environment consume.
     */
    private static String buildAscpPath(String ... segments) {
        return FsPath.of( segments ).resolve( ASCP_RELATIVE_PATH ).toString();
    }
}

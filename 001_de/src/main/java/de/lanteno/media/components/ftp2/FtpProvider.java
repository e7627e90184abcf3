/*
 * Factory bound to one FTP protocol instance: it creates FtpEndpoint objects for URIs and
 * FtpUploadTask uploaders for sessions, and reports the protocol it belongs to. FtpPlugin creates
 * a new provider on each createFactory call, and each endpoint keeps a reference back to the
 * provider that made it.
 */
package de.lanteno.media.components.ftp2;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointException;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.media.components.endpoint.Uploader;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class FtpProvider implements EndpointFactory {

  private Protocol plugin;

  public FtpProvider(Protocol plugin) {
    this.plugin = plugin;
  }

  @Override
  public Uploader createUploader(List<UploadItem> items, Connection session, FsPath dest, @Nonnull Map<String, Object> properties, AtomicReference<ActivityDescriptor> activityDescriptorRef) {
    Preconditions.checkNotNull(properties, "properties must not be null");
    // The connection must be an FtpSession, because the task takes that session's FTPClient; any
    // other Connection type fails here with a ClassCastException.
    return new FtpUploadTask(items, (FtpSession) session, dest, properties);
  }

  @Override
  public Endpoint createEndpoint(URI uri, @Nonnull Map<String, Object> properties) throws EndpointException {
    Preconditions.checkNotNull(properties, "properties must not be null");
    try {
      return new FtpEndpoint(uri, properties, this);
    } catch (IOException e) {
      // The endpoint constructor declares IOException, so it is wrapped here in
      // EndpointException.
      throw new EndpointException("Failed to create endpoint", e);
    }
  }

  @Override
  public Protocol getProtocol() {
    // Returns the plugin passed in by FtpPlugin.createFactory, which links endpoints back to their
    // protocol.
    return plugin;
  }

}

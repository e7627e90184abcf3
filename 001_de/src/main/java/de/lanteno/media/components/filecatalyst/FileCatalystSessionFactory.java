/*
 * Creates FileCatalyst endpoints bound to this factory and FileCatalystUploader tasks for a batch
 * of upload items, and reports the protocol that made it. It keeps no state besides that protocol,
 * so one instance can serve many endpoints.
 */
package de.lanteno.media.components.filecatalyst;

import com.google.common.base.Preconditions;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.UploadItem;
import de.lanteno.media.components.endpoint.Uploader;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class FileCatalystSessionFactory implements EndpointFactory {

    private Protocol protocol;

  public FileCatalystSessionFactory(Protocol protocol) {

    this.protocol = protocol;
  }

  @Override
    public Uploader createUploader(List<UploadItem> items, Connection connection, FsPath destFolder, @Nonnull final  Map<String, Object> properties, AtomicReference<ActivityDescriptor> reference) {

      // Throws NullPointerException for a null map before building the uploader; the cast requires
      // a connection from a FileCatalystEndpoint.
      Preconditions.checkNotNull( properties, "properties must not be null" );
      return new FileCatalystUploader(items, (FileCatalystConnection) connection, destFolder, properties);
    }

    @Override
    public Endpoint createEndpoint(URI uri, @Nonnull final Map<String, Object> properties ) {

      // Each endpoint keeps a back-reference to this factory, which its getFactory returns.
      Preconditions.checkNotNull( properties, "properties must not be null" );
      return new FileCatalystEndpoint(uri, properties, this);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }
}

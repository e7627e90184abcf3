/*
 * Made by a Protocol from factory options. It builds Endpoints from a URI and options, and
 * Uploaders for items, a connection, a target directory and settings.
 */
package de.lanteno.media.components.endpoint;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.activity.ActivityDescriptor;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public interface EndpointFactory
{
   Protocol getProtocol();

   Uploader createUploader(List<UploadItem> item, Connection connection, FsPath directory, @Nonnull Map<String, Object> settings, AtomicReference<ActivityDescriptor> activity);

   /**
    * EndpointBuilder logs this exception and returns null instead.
    */
   Endpoint createEndpoint(URI uri, @Nonnull Map<String, Object> options) throws EndpointException;
}

/*
 * Describes a transfer target by a URI and an options map, creates connections and sessions for
 * it, and derives a readable name from its options.
 */
package de.lanteno.media.components.endpoint;

import com.google.common.base.Strings;

import de.lanteno.content.FsPath;
import de.lanteno.content.Volume;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

public interface Endpoint
{

   /**
    * These option keys have the same values as the keys XmlEndpointSerializer writes into the
    * options map.
    */
   static final String USERNAME = "username";
   static final String PASSWORD = "password";
   static final String LABEL = "label";

   Connection createConnection(@Nonnull Map<String, Object> settings);

   Volume openSession(@Nonnull Connection connection);

   EndpointFactory getFactory();

   Map<String, Object> getOptions();

   URI getUri();

   /**
    * Needs a non-null options map. A non-empty label is returned as it is, with no protocol
    * suffix.
    */
   default String getDisplayName()
   {
      Map<String, Object> endpointOptions = this.getOptions();

      String label = (String) endpointOptions.get(LABEL);
      if (!Strings.isNullOrEmpty(label))
      {
         return label;
      }
      else
      {
         return buildDisplayName(endpointOptions);
      }
   }

   /**
    * Example: username u with host h and no path gives "u@h (N)", where N is the protocol's
    * getName. The path part follows the host with no separator, and getUri must not return null.
    */
   default String buildDisplayName(Map<String, Object> endpointOptions)
   {
      StringBuilder builder = new StringBuilder();
      String username = (String) endpointOptions.get(USERNAME);
      if (!Strings.isNullOrEmpty(username))
      {
         builder.append(username);
         builder.append("@");
      }
      URI uri = this.getUri();
      String host = uri.getHost();
      if (!Strings.isNullOrEmpty(host))
      {
         builder.append(host);
      }
      String path = uri.getPath();
      if (!Strings.isNullOrEmpty(path))
      {
         FsPath pathName = FsPath.of(path);
         // The root path is shown as its full string, because a root has no file name to use.
         if (pathName.equals(FsPath.ROOT)) {
             builder.append(pathName.toString());
         } else {
             builder.append(pathName.getFileName());
         }
      }

      return withProtocolName(builder.toString());
   }

   default String withProtocolName(String name)
   {
      return String.format("%s (%s)", name, getFactory().getProtocol().getName());
   }
}

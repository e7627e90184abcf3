/*
 * Fluent assembly of an Endpoint: pick a Protocol, set URI and options, then build, which asks the
 * protocol for a factory and the factory for the endpoint.
 */
package de.lanteno.media.components.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointBuilder
{
   private final static Logger logger = LoggerFactory.getLogger(EndpointBuilder.class);
   private Protocol factory;
   private URI uri;
   private Map<String, Object> factoryOptions;
   private Map<String, Object> options;

   /**
    * Both option maps start empty, so build works without any with-calls; the uri stays null
    * unless set.
    */
   private EndpointBuilder(@Nonnull Protocol factory)
   {
      Preconditions.checkNotNull(factory, "factory must not be null");
      this.factory = factory;
      this.factoryOptions = Maps.newHashMap();
      this.options = Maps.newHashMap();
   }

   public static EndpointBuilder forProtocol(Protocol factory)
   {
      return new EndpointBuilder(factory);
   }

   public EndpointBuilder withUri(URI uri)
   {
      this.uri = uri;
      return this;
   }

   /**
    * Stores the given map itself and replaces the default.
    */
   public EndpointBuilder withFactoryOptions(Map<String, Object> options)
   {
      this.factoryOptions = options;
      return this;
   }

   public EndpointBuilder withOptions(Map<String, Object> options)
   {
      this.options = options;
      return this;
   }

   /**
    * Each call creates a new factory. An EndpointException is logged and turned into null, so
    * callers must check the result.
    */
   public Endpoint build()
   {
      EndpointFactory endpointFactory = factory.createFactory(factoryOptions);
      try {
          return endpointFactory.createEndpoint(uri, options);
      } catch (EndpointException e) {
          logger.warn("Failed to create endpoint", e);
          return null;
      }
   }
}

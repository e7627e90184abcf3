/*
 * Fluent builder for an Endpoint2: build asks the Protocol for a ProtocolFactory made from the
 * factory options, then has that factory create the endpoint from the URI and settings.
 */
package de.lanteno.media.components.upload;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(EndpointBuilder.class);

	private Protocol factory;
	private URI uri;
	private Map<String, Object> factoryOptions;
	private Map<String, Object> endpointSettings;

	/**
	 * Both maps start empty so build works without the with-calls; those calls keep the given map
	 * itself rather than copying it.
	 */
	private EndpointBuilder(@Nonnull Protocol factory) {
		Preconditions.checkNotNull(factory, "factory must not be null");
		this.factory = factory;
		this.factoryOptions = Maps.newHashMap();
		this.endpointSettings = Maps.newHashMap();
	}

	public static EndpointBuilder forProtocol(Protocol factory) {
		return new EndpointBuilder(factory);
	}

	public EndpointBuilder withUri(URI uri) {
		this.uri = uri;
		return this;
	}

	public EndpointBuilder withFactoryOptions(Map<String, Object> factoryOptions) {
		this.factoryOptions = factoryOptions;
		return this;
	}

	public EndpointBuilder withEndpointSettings(Map<String, Object> endpointSettings) {
		this.endpointSettings = endpointSettings;
		return this;
	}

	public Endpoint2 build() {
		ProtocolFactory factory = this.factory.createFactory(factoryOptions);
		try {
			return factory.createEndpoint(uri, endpointSettings);
		} catch (EndpointException e) {
			LOG.warn("Failed to create endpoint", e);
			// Null signals failure; EndpointRegistry filters null endpoints out when loading.
			return null;
		}
	}
}

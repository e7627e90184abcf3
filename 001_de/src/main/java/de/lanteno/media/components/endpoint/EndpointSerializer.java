/*
 * Converts an endpoint to and from a JDOM endpoint element; its type attribute names the Protocol
 * that EndpointRegistry uses to route the element.
 */
package de.lanteno.media.components.endpoint;

import de.lanteno.xml.ImportException;

import org.jdom2.Element;

public interface EndpointSerializer
{
   static final String ENDPOINT_TAG = "endpoint";
   static final String TYPE_ATTRIBUTE = "type";
   static final String URI_TAG = "uri";
   static final String LABEL_TAG = "label";

   Element serialize(Endpoint endpoint);

   Endpoint deserialize(Element endpointElement) throws ImportException;
}

package de.lanteno.media.components.upload;

import de.lanteno.xml.ValueParseException;

import org.jdom2.Element;

/**
 * Encapsulates serialization/deserialization capabilities of the endpoint configuration.
 */
public interface EndpointSerializer {

    /**
     * Names shared by every protocol serializer and by EndpointRegistry when it finds an
     * endpoint's type.
     */
    static final String ENDPOINT_ELEMENT = "endpoint";
    static final String TYPE_ATTRIBUTE = "type";
    static final String URI_ELEMENT = "uri";
    static final String LABEL_ELEMENT = "label";

    /**
     * Serialize the given endpoint to an Element
     */
    public Element toElement(Endpoint2 t);

    /**
     * Deserialize the given endpoint from an Element
     */
    public Endpoint2 fromElement(Element element) throws ValueParseException;

}

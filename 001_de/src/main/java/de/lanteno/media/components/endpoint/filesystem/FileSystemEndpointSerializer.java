/*
 * Converts a file-system endpoint to and from a JDOM endpoint element holding an optional label
 * and a URI, in the layout of the sample comment. serialize takes the label from the endpoint's
 * options and the URI from the endpoint itself. deserialize rebuilds an options map and hands it,
 * with the URI, to EndpointBuilder for this serializer's protocol.
 */
package de.lanteno.media.components.endpoint.filesystem;

import com.google.common.base.Strings;

import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointBuilder;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.xml.XmlElementCodec;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

public class FileSystemEndpointSerializer extends XmlElementCodec implements EndpointSerializer {

    private final Protocol protocol;

    public FileSystemEndpointSerializer(Protocol protocol) {
        this.protocol = protocol;
    }

    /*
                   <endpoint type="FileSystem">
                       <label>Downloads</label>
                       <uri>file:///path/to/folder</uri>
                   </endpoint>
                   */

    @Override
    public Element serialize(Endpoint endpoint) {
        // The type attribute is the protocol name, for example "FileSystem" when the protocol is
        // FileSystemProtocol.
        Element endpointEl = new Element("endpoint")
                .setAttribute("type", protocol.getName());

        Map<String, Object> properties = endpoint.getOptions();
        if (properties != null) {
            String label = (String) properties.get("label");
            // A missing or empty label writes no label element, so on reading the options map then
            // has no "label" key.
            if (!Strings.isNullOrEmpty(label)) {
                endpointEl.addContent(new Element("label")
                        .setText(label));
            }
        }

        URI uri = endpoint.getUri();
        // Without a URI no uri element is written, and deserialize cannot read such an element
        // back.
        if (uri != null) {
            endpointEl.addContent(new Element("uri")
                    .setText(uri.toString()));
        }


        return endpointEl;
    }

    @Override
    public Endpoint deserialize(Element endPointEl) {
        // The uri child is required: JDOM getChild returns null when it is absent, and the chained
        // getText then throws NullPointerException.
        URI uri = URI.create(endPointEl.getChild("uri").getText());
        Map<String, Object> properties = new HashMap<>();
        Element labelEl = endPointEl.getChild("label");
        if (labelEl != null) {
            properties.put("label", labelEl.getText());
        }
        return EndpointBuilder.forProtocol(protocol)
                .withOptions(properties)
                .withUri(uri)
                .build();
    }
}

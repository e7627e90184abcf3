package de.lanteno.media.components.format;

import de.lanteno.content.Folder;

import org.jdom2.Element;

/**
 * Serialize MediaHandler in a minimal fashion, only recording the type of the handler.
 */
public class FolderContainerSerializer implements Serializer {

    @Override
    public Element serialize(MediaHandler handler) {
        // Only the format name is written; no shot data is recorded.
        var el = new Element("folder-media-container");
        el.setAttribute("type", handler.getFormatName());
        return el;
    }
    
    @Override
    public MediaHandler deserialize(Element e, Folder root, MediaFormat type) {
        // The element's content is ignored; the handler comes only from the given format and root.
        return type.createHandler(root);
    }
}

package de.lanteno.media.components.transcode.xml;

import de.lanteno.media.components.transcode.Preset;
import de.lanteno.xml.ImportException;

import org.jdom2.Element;

/**
 * Reads a preset file's root element (the command line's -pf option) with the same format as
 * PresetXmlMapper.
 */
public class PresetXmlReader {

    public Preset parse(Element element) throws ImportException {
        return new PresetXmlMapper().fromElement(element);
    }
}

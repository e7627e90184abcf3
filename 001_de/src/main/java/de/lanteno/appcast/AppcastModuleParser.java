/*
 * Reads the module's values from a feed item's element and mirrors the generator, using the same
 * child and attribute names. parse fills a new AppcastModuleImpl and returns it only if at least
 * one of the four parts was found, otherwise null, so items without this data carry no module.
 * parseEnclosure turns each enclosure element, main or delta, into an AppcastEnclosure, copying
 * only the attributes that are present.
 */
package de.lanteno.appcast;

import com.rometools.rome.feed.module.Module;
import com.rometools.rome.io.ModuleParser;
import com.rometools.rome.io.impl.NumberParser;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class AppcastModuleParser implements ModuleParser {
    private static final Namespace namespace = Namespace.getNamespace("sparkle", AppcastModule.URI);

    @Override
    public String getNamespaceUri() {
        return AppcastModule.URI;
    }

    @Override
    public Module parse(Element element, Locale locale) {
        boolean foundRelevantInformation = false;
        AppcastModule module = new AppcastModuleImpl();

        Element child;
        if ((child = element.getChild("minimumSystemVersion", namespace)) != null) {
            foundRelevantInformation = true;
            module.setMinimumSystemVersion(child.getText());
        }

        if ((child = element.getChild("releaseNotesLink", namespace)) != null) {
            foundRelevantInformation = true;
            module.setReleaseNotesLink(child.getText());
        }

        // Looked up with no namespace, matching the plain enclosure the generator writes, so an
        // item with any ordinary enclosure yields a module.
        if ((child = element.getChild("enclosure")) != null) {
            foundRelevantInformation = true;
            module.setEnclosure(parseEnclosure(child));
        }

        if ((child = element.getChild("deltas", namespace)) != null) {
            List<Element> deltas = child.getChildren("enclosure");
            // An empty deltas wrapper does not count as found and leaves the deltas list to be
            // created empty on demand.
            if (deltas.size() > 0) {
                foundRelevantInformation = true;
                module.setDeltas(deltas.stream().map(this::parseEnclosure).collect(Collectors.toList()));
            }
        }

        return foundRelevantInformation ? module : null;
    }

    private AppcastEnclosure parseEnclosure(final Element element) {
        final AppcastEnclosure enclosure = new AppcastEnclosure();

        String data;
        if ((data = element.getAttributeValue("url")) != null) {
            enclosure.setUrl(data);
        }
        // A missing or unparsable length falls back to the 0 default.
        enclosure.setLength(NumberParser.parseLong(element.getAttributeValue("length"), 0l));
        if ((data = element.getAttributeValue("type")) != null) {
            enclosure.setType(data);
        }
        if ((data = element.getAttributeValue("version", namespace)) != null) {
            enclosure.setVersion(data);
        }
        if ((data = element.getAttributeValue("shortVersionString", namespace)) != null) {
            enclosure.setShortVersionString(data);
        }
        if ((data = element.getAttributeValue("deltaFrom", namespace)) != null) {
            enclosure.setDeltaFrom(data);
        }
        if ((data = element.getAttributeValue("os", namespace)) != null) {
            enclosure.setOs(data);
        }
        if ((data = element.getAttributeValue("dsaSignature", namespace)) != null) {
            enclosure.setDsaSignature(data);
        }

        return enclosure;
    }
}

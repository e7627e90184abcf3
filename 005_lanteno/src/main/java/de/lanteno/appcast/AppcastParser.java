/*
 * Reads Sparkle appcast data from a feed item element into an AppcastModuleImpl for ROME. It looks
 * for minimumSystemVersion, releaseNotesLink and deltas in the sparkle namespace, and for a plain
 * enclosure child. Each enclosure found is turned into an AppcastEnclosure by parseEnclosure. If
 * none of these parts is present, parse returns null.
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

public class AppcastParser implements ModuleParser {

    private static final Namespace namespace = Namespace.getNamespace("sparkle", "http://www.andymatuschak.org/xml-namespaces/sparkle");

    @Override
    public String getNamespaceUri(){
        return AppcastModule.URI;
    }

    @Override
    public Module parse(Element element, Locale locale) {

        // Becomes true as soon as any appcast part is found. It decides between returning the
        // module and returning null.
        boolean found = false;
        AppcastModule i = new AppcastModuleImpl();

        Element minimumSystemVersionElement = element.getChild("minimumSystemVersion", this.namespace);
        if (minimumSystemVersionElement != null) {
            found = true;
            i.setMinimumSystemVersion(minimumSystemVersionElement.getText());
        }

        Element releaseNotesLinkElement = element.getChild("releaseNotesLink", this.namespace);
        if (releaseNotesLinkElement != null) {
            found = true;
            i.setReleaseNotesLink(releaseNotesLinkElement.getText());
        }

        // Looked up without a namespace, so this is the item's ordinary RSS enclosure. It counts
        // as appcast data even when it has no sparkle attributes.
        Element enclosureElement = element.getChild("enclosure");
        if (enclosureElement != null) {
            found = true;
            AppcastEnclosure enclosure = parseEnclosure(enclosureElement);
            i.setEnclosure(enclosure);
        }

        Element deltasElement = element.getChild("deltas", this.namespace);
        if (deltasElement != null) {
            // Only enclosure children without a namespace are read. This matches what the
            // generator writes inside deltas.
            List<Element> deltaElements = deltasElement.getChildren("enclosure");
            // A deltas element with no enclosure children does not count as found and leaves the
            // deltas unset.
            if (deltaElements.size() > 0) {
                found = true;
                List<AppcastEnclosure> deltas = deltaElements.stream().map(this::parseEnclosure).collect(Collectors.toList());
                i.setDeltas(deltas);
            }
        }

        // A null result tells ROME that the element has no appcast module.
        return (found) ? i : null;
    }

    private AppcastEnclosure parseEnclosure(Element enclosureElement) {
        AppcastEnclosure enclosure = new AppcastEnclosure();
        String url = enclosureElement.getAttributeValue("url");
        // Each setter runs only when its attribute is present, so absent attributes keep the
        // enclosure's defaults.
        if (url != null) {
            enclosure.setUrl(url);
        }
        // A missing or non-numeric length falls back to 0. For example, a length of "abc" gives 0.
        long length = NumberParser.parseLong(enclosureElement.getAttributeValue("length"), 0);
        enclosure.setLength(length);
        String type = enclosureElement.getAttributeValue("type");
        if (type != null) {
            enclosure.setType(type);
        }
        // sparkle ns
        String version = enclosureElement.getAttributeValue("version", this.namespace);
        if (version != null) {
            enclosure.setVersion(version);
        }
        String shortVersionString = enclosureElement.getAttributeValue("shortVersionString", this.namespace);
        if (shortVersionString != null) {
            enclosure.setShortVersionString(shortVersionString);
        }
        String deltaFrom = enclosureElement.getAttributeValue("deltaFrom", this.namespace);
        if (deltaFrom != null) {
            enclosure.setDeltaFrom(deltaFrom);
        }
        String os = enclosureElement.getAttributeValue("os", this.namespace);
        if (os != null) {
            enclosure.setOs(os);
        }
        String dsaSignature = enclosureElement.getAttributeValue("dsaSignature", this.namespace);
        if (dsaSignature != null) {
            enclosure.setDsaSignature(dsaSignature);
        }
        String edSignature = enclosureElement.getAttributeValue("edSignature", this.namespace);
        if (edSignature != null) {
            enclosure.setEdSignature(edSignature);
        }
        return enclosure;
    }

}

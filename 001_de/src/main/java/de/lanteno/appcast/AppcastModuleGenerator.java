/*
 * Writes an AppcastModule back into a feed item's XML element. generate first declares the
 * namespace once on the topmost element, then appends namespaced minimumSystemVersion and
 * releaseNotesLink text children, the main enclosure, and a deltas wrapper holding one enclosure
 * per delta, skipping each value that is null and the wrapper when the list is empty.
 * createEnclosureElement builds both the main enclosure and the deltas, so both carry the same
 * attribute set that the parser reads back.
 */
package de.lanteno.appcast;

import com.rometools.rome.feed.module.Module;
import com.rometools.rome.io.ModuleGenerator;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class AppcastModuleGenerator implements ModuleGenerator {

    private static final Namespace namespace = Namespace.getNamespace("sparkle", AppcastModule.URI);

    private static final Set<Namespace> namespaces = Collections.unmodifiableSet(
            Collections.singleton(namespace));

    @Override
    public String getNamespaceUri() {
        return AppcastModule.URI;
    }

    @Override
    public Set<Namespace> getNamespaces() {
        return namespaces;
    }

    @Override
    public void generate(Module module, Element element) {
        // Find root element.
        Element root = element;
        // Climbs parents until the next one is not an Element (the Document, or nothing for a
        // detached tree), so the prefix is declared once at the top rather than on each item.
        while (root.getParent() != null && root.getParent() instanceof Element) {
            root = (Element) root.getParent();
        }

        root.addNamespaceDeclaration(namespace);
        AppcastModule appcastModule = (AppcastModule) module;
        if (appcastModule.getMinimumSystemVersion() != null) {
            element.addContent(createTextElement("minimumSystemVersion", appcastModule.getMinimumSystemVersion()));
        }
        if (appcastModule.getReleaseNotesLink() != null) {
            element.addContent(createTextElement("releaseNotesLink", appcastModule.getReleaseNotesLink()));
        }
        if (appcastModule.getEnclosure() != null) {
            element.addContent(createEnclosureElement(appcastModule.getEnclosure()));
        }
        List<AppcastEnclosure> deltas = appcastModule.getDeltas();
        // Relies on getDeltas returning a list; AppcastModuleImpl creates an empty one on demand.
        if (deltas.size() > 0) {
            Element deltasElement = new Element("deltas", namespace);
            for (AppcastEnclosure delta : deltas) {
                deltasElement.addContent(createEnclosureElement(delta));
            }
            element.addContent(deltasElement);
        }
    }

    protected Element createTextElement(String name, String text) {
        Element result = new Element(name, namespace);
        result.addContent(text);
        return result;
    }

    protected Element createEnclosureElement(AppcastEnclosure enclosure) {
        // Created with no namespace so it is the plain RSS enclosure element; only the added
        // attributes below are namespaced.
        Element result = new Element("enclosure");
        if (enclosure.getUrl() != null) {
            result.setAttribute("url", enclosure.getUrl());
        }
        if (enclosure.getType() != null) {
            result.setAttribute("type", enclosure.getType());
        }
        // Written even when never set, so an enclosure without a length comes out as length="0".
        result.setAttribute("length", Long.valueOf(enclosure.getLength()).toString());
        if (enclosure.getVersion() != null) {
            result.setAttribute("version", enclosure.getVersion().toString(), namespace);
        }
        if (enclosure.getShortVersionString() != null) {
            result.setAttribute("shortVersionString", enclosure.getShortVersionString(), namespace);
        }
        if (enclosure.getDeltaFrom() != null) {
            result.setAttribute("deltaFrom", enclosure.getDeltaFrom().toString(), namespace);
        }
        if (enclosure.getDsaSignature() != null) {
            result.setAttribute("dsaSignature", enclosure.getDsaSignature(), namespace);
        }
        if (enclosure.getOs() != null) {
            result.setAttribute("os", enclosure.getOs(), namespace);
        }
        return result;
    }
}

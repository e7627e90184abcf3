/*
 * Writes an AppcastModule into a JDOM item element for ROME feed output. The sparkle namespace is
 * declared once on the topmost ancestor element. The optional minimumSystemVersion and
 * releaseNotesLink become text children, the main enclosure becomes an enclosure child, and any
 * deltas go into one sparkle deltas element with one enclosure per delta. Enclosure elements carry
 * no namespace, while their appcast attributes are placed in the sparkle namespace.
 */
package de.lanteno.appcast;

import com.rometools.rome.feed.module.Module;
import com.rometools.rome.io.ModuleGenerator;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class AppcastGenerator implements ModuleGenerator {

    private static final Namespace namespace = Namespace.getNamespace("sparkle", "http://www.andymatuschak.org/xml-namespaces/sparkle");
    /**
     * Unmodifiable one-element set, so the shared static can be handed to callers as is.
     */
    private static final Set<Namespace> namespaces = Collections.unmodifiableSet(Collections.singleton(namespace));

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
        Element ancestor = element;
        // The loop stops at the first parent that is not an Element, such as the Document. The
        // declaration therefore lands on the root element rather than on every item.
        while (ancestor.getParent() != null && ancestor.getParent() instanceof Element) {
            // walk up to the topmost ancestor element
            ancestor = (Element) ancestor.getParent();
        }
        ancestor.addNamespaceDeclaration(namespace);
        // The module must be an AppcastModule, otherwise the cast throws ClassCastException.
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
        // getDeltas must not return null, because its size is read without a check.
        List<AppcastEnclosure> deltas = appcastModule.getDeltas();
        // An empty list writes no deltas element at all.
        if (deltas.size() > 0) {
            Element deltasElement = new Element("deltas", namespace);
            for (AppcastEnclosure delta: deltas) {
                deltasElement.addContent(createEnclosureElement(delta));
            }
            element.addContent(deltasElement);
        }
    }

    protected Element createTextElement(String name, String text) {
        Element e = new Element(name, this.namespace);
        e.addContent(text);
        return e;
    }

    protected Element createEnclosureElement(AppcastEnclosure enclosure) {
        // The element is created without a namespace, as a plain RSS enclosure, matching how the
        // parser looks it up.
        Element e = new Element("enclosure");
        if (enclosure.getUrl() != null) {
            e.setAttribute("url", enclosure.getUrl());
        }
        if (enclosure.getType() != null) {
            e.setAttribute("type", enclosure.getType());
        }
        // Length is always written, even when unset. An enclosure with length 0 gets length="0".
        e.setAttribute("length", Long.valueOf(enclosure.getLength()).toString());
        if (enclosure.getVersion() != null) {
            e.setAttribute("version", enclosure.getVersion().toString(), this.namespace);
        }
        if (enclosure.getShortVersionString() != null) {
            e.setAttribute("shortVersionString", enclosure.getShortVersionString(), this.namespace);
        }
        if (enclosure.getDeltaFrom() != null) {
            e.setAttribute("deltaFrom", enclosure.getDeltaFrom().toString(), this.namespace);
        }
        if (enclosure.getDsaSignature() != null) {
            e.setAttribute("dsaSignature", enclosure.getDsaSignature(), this.namespace);
        }
        if (enclosure.getEdSignature() != null) {
            e.setAttribute("edSignature", enclosure.getEdSignature(), this.namespace);
        }
        if (enclosure.getOs() != null) {
            e.setAttribute("os", enclosure.getOs(), this.namespace);
        }
        return e;
    }

}

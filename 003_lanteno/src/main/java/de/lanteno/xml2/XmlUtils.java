/*
 * Offers two XML helpers. One strips characters that XML does not allow, and the other reads only
 * as far as a document's first element to report its local name. The reader stops early by
 * throwing a private exception from the content handler on the first start tag and catching it
 * around parse.
 */
package de.lanteno.xml2;

import de.lanteno.content.FsNode;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlUtils {

    // Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
    // any Unicode character, excluding the surrogate blocks, FFFE, and FFFF.
    private static final String invalidCharsRegex = "[^\t\r\n -\ud7ff\ue000-\ufffd\ud800\udc00-\udbff\udfff]";
    /**
     * The character class is negated, so replaceAll removes every code point outside the allowed
     * ranges. Java regex reads the surrogate pair range as the code points U+10000 to U+10FFFF, so
     * valid supplementary characters are kept.
     */
    private static Pattern invalidCharsPattern = Pattern.compile(invalidCharsRegex);

    public static String removeInvalidXmlChars(String s) {
        return invalidCharsPattern.matcher(s).replaceAll("");
    }

    private static class ParseStopException extends SAXException {}

    private static class RootElementHandler extends DefaultHandler {

        private String rootName;

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws ParseStopException {
            // With namespace awareness on, localName is the name without any prefix. Throwing on
            // the first start tag ends the parse, so the rest of the document is never read.
            rootName = localName;
            throw new ParseStopException();
        }

        public String getRootName() {
            return rootName;
        }
    }

    public static String readRootElementName(FsNode source) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // External general and parameter entities and the loading of external DTDs are switched
        // off for this parser, so reading the root name only needs the document itself.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = spf.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();

        RootElementHandler rootElementHandler = new RootElementHandler();
        xmlReader.setContentHandler(rootElementHandler);

        try {
            // Only the stop exception is swallowed; any other SAXException or IOException from
            // parsing reaches the caller.
            xmlReader.parse(source.toUri().toString());
        } catch (ParseStopException e) {
            // parsing stops once the root element has been seen
        }

        return rootElementHandler.getRootName();
    }

    /**
     * Compares with Objects.equals, so a null name matches only when no root name was recorded.
     */
    public static boolean hasRootElement(FsNode source, String name) throws IOException, ParserConfigurationException, SAXException {
        return Objects.equals(readRootElementName(source), name);
    }
}

/*
 * Reads a file's text, and readChecked also requires that text to parse as XML before returning
 * it.
 */
package de.lanteno.me.util;

import de.lanteno.content.RegularFile;
import de.lanteno.xml.XmlDocuments;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.jdom2.JDOMException;

public class TextExtractor {

    public static String readChecked(RegularFile resource) throws IOException, JDOMException {
        String text = readLines(resource);
        // The parsed document is discarded. The call only throws JDOMException on text that is not
        // well-formed, and then no text is returned.
        XmlDocuments.parseReader(new StringReader(text), false);
        return text;
    }

    public static String readLines(RegularFile resource) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(resource.openInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Line terminators are dropped, so 'a\nb' comes back as 'ab'. Bytes are decoded
                // with the platform default charset.
                sb.append(line);
            }
            return sb.toString();
        }
    }

}

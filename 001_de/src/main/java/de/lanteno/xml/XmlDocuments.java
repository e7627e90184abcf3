package de.lanteno.xml;

import de.lanteno.base.ThrowingSupplier;
import de.lanteno.content.IoSource;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import lombok.SneakyThrows;

public class XmlDocuments {

  public static Document parseFile(IoSource source, String encoding, boolean validating)
      throws IOException, JDOMException {
    Reader contentReader = new BufferedReader(new InputStreamReader(source.openInputStream(), encoding));
    contentReader.mark(1);
    if (contentReader.read() != 0xfeff) {
      contentReader.reset(); // reset for non BOM'ed reader
    }
    try {
      return createBuilder(validating).build(contentReader);
    } finally {
      StreamCopier.closeQuietly(contentReader);
    }
  }

  public static Document parseReader(Reader input, boolean validating) throws JDOMException, IOException {
    return createBuilder(validating).build(input);
  }

  /**
   * Parses a complete document held in a string, without validation.
   */
  @SneakyThrows
  public static Document parseString(String str) {
    return parseReader(new StringReader(str), false);
  }

  private static SAXBuilder createBuilder(boolean validating) {
    SAXBuilder saxBuilder = new SAXBuilder(validating);
    saxBuilder.setFeature("http://xml.org/sax/features/validation", validating);
    saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", validating);
    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    return saxBuilder;
  }

  public static Document parseStream(ThrowingSupplier<InputStream, IOException> input, String encoding, boolean validating)
      throws IOException, JDOMException {
    Reader contentReader = new BufferedReader(new InputStreamReader(input.get(), encoding));
    try {
      return createBuilder(validating).build(contentReader);
    } finally {
      StreamCopier.closeQuietly(contentReader);
    }
  }

  public static void writeFile(Document dataDocument, IoSource output, String encoding, Format format, WriteOption... opts)
      throws IOException {
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output.openOutputStream(opts), encoding));
    try {
      XMLOutputter outputter = new XMLOutputter(format);
      outputter.output(dataDocument, out);
    } finally {
      StreamCopier.closeQuietly(out);
    }
  }
}

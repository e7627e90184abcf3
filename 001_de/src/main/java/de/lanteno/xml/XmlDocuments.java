/*
 * Static helpers that parse JDOM documents from sources, readers, strings and stream suppliers,
 * and write them to sources, channels or strings. Every parse path goes through createBuilder, so
 * the validating flag settles validation and entity handling in one place. Methods that open a
 * stream close it in a finally block, while parseReader leaves the passed reader to its caller.
 * The SneakyThrows forms declare no checked exceptions but can still throw IOException and
 * JDOMException at runtime.
 */
package de.lanteno.xml;

import de.lanteno.base.ThrowingSupplier;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.OutputSink;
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
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.util.IteratorIterable;

import lombok.SneakyThrows;

public class XmlDocuments {

  public static Document parseFile(IoSource source, String encoding, boolean validating)
      throws IOException, JDOMException {
    // Reads one character and puts it back unless it is the byte order mark U+FEFF, so a leading
    // BOM is dropped before parsing. mark(1) is enough because only one character is read ahead.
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

  /**
   * The validating flag switches DTD validation, loading of external DTDs and external parameter
   * entities together. External general entities are always off, and DOCTYPE declarations are
   * always allowed.
   */
  private static SAXBuilder createBuilder(boolean validating) {
    SAXBuilder saxBuilder = new SAXBuilder(validating);
    saxBuilder.setFeature("http://xml.org/sax/features/validation", validating);
    saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", validating);
    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", validating);
    saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
    return saxBuilder;
  }

  public static Document parseStream(ThrowingSupplier<InputStream, IOException> input, String encoding, boolean validating)
      throws IOException, JDOMException {
    // Unlike parseFile, this skips no leading byte order mark. The supplier is called once, and
    // the stream it returns is closed after parsing.
    Reader contentReader = new BufferedReader(new InputStreamReader(input.get(), encoding));
    try {
      return createBuilder(validating).build(contentReader);
    } finally {
      StreamCopier.closeQuietly(contentReader);
    }
  }

  public static void writeFile(Document dataDocument, IoSource output, String encoding, Format format, WriteOption... opts)
      throws IOException {
    // The writer is closed in the finally block, which also flushes the buffered output, even when
    // output fails.
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output.openOutputStream(opts), encoding));
    try {
      XMLOutputter outputter = new XMLOutputter(format);
      outputter.output(dataDocument, out);
    } finally {
      StreamCopier.closeQuietly(out);
    }
  }

  // The library layer's forms over ChannelSource (de.lanteno.content), beside the IoSource ones above.

  @SneakyThrows
  public static Document readDocument(ChannelSource source, String encoding, boolean validating) {
    return parseStream(source::openStream, encoding, validating);
  }

  @SneakyThrows
  public static Document readDocumentFrom(ThrowingSupplier<InputStream, IOException> input, String encoding, boolean validating) {
    return parseStream(input, encoding, validating);
  }

  @SneakyThrows
  public static void writeDocument(Document document, ChannelSource target, String encoding, Format format, OutputSink.OpenOption... opts) {
    // Same pattern as writeFile, but the stream is opened from the channel with the given open
    // options.
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(target.openStream(opts), encoding));
    try {
      new XMLOutputter(format).output(document, out);
    } finally {
      StreamCopier.closeQuietly(out);
    }
  }

  @SneakyThrows
  public static String formatDocument(Document document, Format format) {
    // Serializes into memory and returns the whole text, formatted by the given Format.
    StringWriter writer = new StringWriter();
    new XMLOutputter(format).output(document, writer);
    return writer.toString();
  }

  /**
   * Returns a clone of the document without the elements of the given namespace.
   */
  public static Document removeNamespace(Document document, Namespace namespace) {
    // Works on a clone, so the input document is left unchanged. Matching elements are collected
    // into a list first, because detaching them while the descendant iterator runs would change
    // the tree under it. A matching element nested inside another one is detached from its already
    // removed parent.
    Document clone = document.clone();
    IteratorIterable<Element> elements = clone.getDescendants(Filters.element(namespace));
    List<Element> detach = new ArrayList<>();
    elements.forEach(detach::add);
    for (Element element : detach) {
      element.getParent().removeContent(element);
    }
    return clone;
  }
}

/*
 * Reads, writes, formats and parses JDOM documents. The readers share createBuilder, whose
 * validation and external DTD and parameter-entity loading follow the verify flag, while external
 * general entities stay off. parseString turns off both external entity kinds. The methods that
 * open a reader or writer hand it to Closeables2.close in a finally block, whereas parseReader
 * leaves closing to its caller. removeNamespace works on a clone, so its input document is left as
 * it was.
 */
package de.lanteno.xml;

import de.lanteno.base.ThrowingSupplier;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Closeables2;
import de.lanteno.content.OutputSink;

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

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.util.IteratorIterable;

public class XmlDocuments {

	@SneakyThrows
	public static Document readDocument(final ChannelSource source, final String charSet, final boolean verify) {
		final Reader reader = new BufferedReader(new InputStreamReader(source.openInputStream(), charSet));
		// Marking and reading one character lets a leading byte-order mark be skipped; without
		// one, reset rewinds so the parser sees the first character. On an empty stream read
		// returns -1, which casts to a character other than the BOM, so the reader is reset as
		// well.
		reader.mark(1);
		final char BOM = '\uFEFF';
		final char firstCh = (char) reader.read();
		if (firstCh != BOM) {
			// no BOM present -> reset
			reader.reset();
		}
		try {
			return createBuilder(verify).build(reader);
		} finally {
			Closeables2.close(reader);
		}
	}

	@SneakyThrows
	public static Document parseReader(final Reader reader, final boolean validate) {
		return createBuilder(validate).build(reader);
	}

	/**
	 * verify=true turns on DTD validation and lets external DTDs and parameter entities load;
	 * verify=false turns all three off. External general entities stay off in both cases.
	 */
	private static SAXBuilder createBuilder(final boolean verify) {
		final SAXBuilder builder = new SAXBuilder(verify);
		builder.setFeature("http://xml.org/sax/features/validation", verify);
		// external DTDs are only loaded when validating
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", verify);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", verify);
		return builder;
	}

	@SneakyThrows
	public static Document readDocumentFrom(ThrowingSupplier<InputStream, IOException> streamSource, String charSet, boolean verify) {
		// Unlike readDocument, this does not skip a leading byte-order mark.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(streamSource.get(), charSet));
		try {
			return createBuilder(verify).build(reader);
		} finally {
			Closeables2.close(reader);
		}
	}

	@SneakyThrows
	public static void writeDocument(final Document document, final ChannelSource target, final String charSet, Format format, final OutputSink.OpenOption... opts) {
		// opts go straight to openStream. The writer is handed to Closeables2.close in the finally
		// block even when output fails.
		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(target.openStream(opts), charSet));
		try {
			final XMLOutputter xmlOutputter = new XMLOutputter(format);
			xmlOutputter.output(document, writer);
		} finally {
			Closeables2.close(writer);
		}
	}

	public static String formatDocument(Document document, Format format) {
		StringWriter writer = new StringWriter();
		final XMLOutputter xmlOutputter = new XMLOutputter(format);
		try {
			xmlOutputter.output(document, writer);
		} catch (final IOException ex) {
			// Writing to a StringWriter does no real I/O, so an IOException here is unexpected and
			// is rethrown unchecked.
			throw new IllegalStateException("Output to String should not throw an IOException", ex);
		}
		return writer.toString();
	}

	@SneakyThrows
	public static Document parseString(String str) {
		// A default non-validating builder, with both external entity kinds disabled.
		final SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return saxBuilder.build(new StringReader(str));
	}

	/**
	 * Returns a clone of xdoc without any elements from the given <code>namespace</code>.
	 */
	public static Document removeNamespace(Document xdoc, Namespace namespace) {
		Document clone = xdoc.clone();
		IteratorIterable<Element> elementIt = clone.getDescendants(Filters.element(namespace));
		// must not modify while iterating, so we cannot directly remove things
		List<Element> detachThose = new ArrayList<Element>();
		while (elementIt.hasNext()) {
			Element next = elementIt.next();
			detachThose.add(next);
		}
		// Each element is removed from its own parent, so matches at any depth are removed. A
		// match nested inside another match is taken out of a subtree that has already been
		// removed.
		for (Element element : detachThose) {
			element.getParent().removeContent(element);
		}
		return clone;
	}
}

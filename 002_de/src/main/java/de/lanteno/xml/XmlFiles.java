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

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * {@link XmlFiles} contains helper-methods to read and write XML-files with a defined charset.
 */
public class XmlFiles {

	/**
	 * Retrieve the entire content of the file as an xml {@link Document}.
	 * @param file The file to be read. The file must exist.
	 * @param charset The charset of the file.
	 * @param withDTDLoading If true the DTDs are also loaded with the content, if false no connection is created for DTD-validation. 
	 * @return An org.jdom2 {@link Document} containing the whole file. 
	 */
	public static Document readDocument(IoSource file, String charset, boolean withDTDLoading) throws IOException, JDOMException {
		// Bytes are decoded with the given charset before parsing, so a Reader-based parse does
		// not use the encoding named in the XML declaration.
		BufferedReader is = new BufferedReader(new InputStreamReader(file.openInputStream(), charset));
		try {
			return newBuilder(withDTDLoading).build(is);
		} finally {
			// Closing in finally runs whether parsing succeeds or throws, and a failing close does
			// not replace the result.
			StreamCopier.closeQuietly(is);
		}
	}
	
	/**
	 * A fresh builder per call; with the flag false no DTD or external entity is fetched, so
	 * parsing needs no network access.
	 */
	private static SAXBuilder newBuilder(boolean withDTDLoading) {
		// validation and the loading of external DTDs and entities follow the flag
		SAXBuilder saxBuilder = new SAXBuilder(withDTDLoading);
		saxBuilder.setFeature("http://xml.org/sax/features/validation", withDTDLoading);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", withDTDLoading);
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", withDTDLoading);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", withDTDLoading);
		return saxBuilder;
	}
	
	/**
	 * Retrieve the entire content of the input stream as an xml {@link Document}.
	 * @param mixedFile The stream containing the xml document. 
	 * @param charset The charset of the file.
	 * @param withDTDLoading If true the DTDs are also loaded with the content, if false no connection is created for DTD-validation.
	 * @return An org.jdom2 {@link Document} containing the whole file.
	 */
	public static Document readDocumentFrom(ThrowingSupplier<InputStream,IOException> mixedFile, String charset, boolean withDTDLoading) throws IOException, JDOMException {
		// The supplier is asked once, and the stream it returns is closed here, so it must hand
		// out a new stream for every read.
		BufferedReader is = new BufferedReader(new InputStreamReader(mixedFile.get(), charset));
		try {
			return newBuilder(withDTDLoading).build(is);
		} finally {
			StreamCopier.closeQuietly(is);
		}
	}
	
	/**
	 * Write the document to the given file.
	 * @param doc The document to be written to the file.
	 * @param file The file all content is written to.
	 * @param charset Encoding that should be used in the document.
	 * @param format The output format of the document.
	 * @param options File operations to be used to open the file.
	 */
	public static void writeDocument(Document doc, IoSource file, String charset, Format format, WriteOption... options) throws IOException {
		// The charset here should match the encoding in format, since XMLOutputter writes that
		// encoding into the declaration.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(file.openOutputStream(options), charset));
		try {
			XMLOutputter xmlOutputter = new XMLOutputter(format);
			xmlOutputter.output(doc, writer);
		} finally {
			// Closing also flushes the buffered writer; without it the end of the document would
			// stay unwritten.
			StreamCopier.closeQuietly(writer);
		}
	}
	
}

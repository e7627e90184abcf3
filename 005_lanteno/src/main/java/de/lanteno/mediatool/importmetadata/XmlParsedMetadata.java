/*
 * Wraps a parsed XML document, counting it as content only when it exists and has a root element;
 * its format name is then the root element's name, else "xml".
 */
package de.lanteno.mediatool.importmetadata;

import org.jdom2.Document;

class XmlParsedMetadata extends ParsedMetadata<Document> {

  final Document document;

  XmlParsedMetadata(ParsedMetadataType type, Document document, Document xml) {
    super(type, document);
    this.document = xml;
  }

  @Override
  public String getFormatName() {
    return hasContent() ? document.getRootElement().getName() : "xml";
  }

  @Override
  public boolean hasContent() {
    return getMetadata() != null && getMetadata().hasRootElement();
  }

}

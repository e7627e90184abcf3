package de.lanteno.mediatool.importmetadata;

/**
 * The options an importer adds to the common import options (e.g. XmpOptions, FcpXmlOptions).
 * The import model creates them, the dialog shows them and the importer reads them back in
 * filterMetadata, each casting to its own type.
 */
public interface ImportCallback {
}

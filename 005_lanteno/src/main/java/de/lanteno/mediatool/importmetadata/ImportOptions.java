package de.lanteno.mediatool.importmetadata;

/**
 * Options of one kind of metadata import. The import's settings hand them to its dialog and its
 * importer, which check for their own options type.
 */
public interface ImportOptions {
}

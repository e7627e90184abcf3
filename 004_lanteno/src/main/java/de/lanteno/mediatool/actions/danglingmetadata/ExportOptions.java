package de.lanteno.mediatool.actions.danglingmetadata;

/**
 * The choice made in the dangling metadata dialog: whether the exported metadata files are deleted
 * afterwards.
 */
record ExportOptions(boolean deleteDisconnected) {
}

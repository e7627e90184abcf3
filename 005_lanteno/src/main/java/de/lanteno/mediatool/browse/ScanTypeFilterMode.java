/*
 * Scan-type filter modes: any scan type, one given scan type, or every interlaced kind.
 */
package de.lanteno.mediatool.browse;

enum ScanTypeFilterMode {
	ANY, SCAN_TYPE, ALL_INTERLACED
}

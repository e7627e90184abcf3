/*
 * Three fixed conversion modes: TRANSCODE, COPY and DISCARD.
 */
package de.lanteno.mediatool.transcoding;

enum ConversionMode {
	TRANSCODE,
	COPY,
	DISCARD
}

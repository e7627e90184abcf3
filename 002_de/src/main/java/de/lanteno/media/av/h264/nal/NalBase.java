/*
 * Empty class extended by AnnexBReader and LengthPrefixedReader; it declares no members.
 */
package de.lanteno.media.av.h264.nal;

public class NalBase {
}

/*
 * Declares a sound descriptor type with no members beyond PartitionPack's.
 */
package de.lanteno.media.av.mxf;

public class SoundDescriptor extends PartitionPack {

}

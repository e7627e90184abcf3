/*
 * Marks a body partition as its own type; all parsing and fields come from PartitionPack.
 */
package de.lanteno.media.av.mxf;

public class BodyPartition extends PartitionPack
{
}

/*
 * ArriMXF selects start for a native value of 0 and end for any other value.
 */
package de.lanteno.arriraw;

public enum FileOffset {
  arrimxf_fileoffset_start,
  arrimxf_fileoffset_end
}

/*
 * Checksum algorithms an offload can use; the settings builder picks MD5 by default.
 */
package de.lanteno.media.components.hashlist;

public enum HashAlgorithm2 {
    MD5, SHA1, XXHASH, XXHASH64;
}

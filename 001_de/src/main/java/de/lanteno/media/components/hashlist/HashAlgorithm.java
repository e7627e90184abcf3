/*
 * Keys of HashEntry hash maps; the serializer writes XXHASH64 as xxhash64be.
 */
package de.lanteno.media.components.hashlist;

public enum HashAlgorithm {
    MD5,
    SHA1,
    XXHASH,
    XXHASH64,
    NULL
}

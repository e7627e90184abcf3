/*
 * Names the hash kinds a media hash list can hold and links each to a HashAlgorithm where one
 * exists; XXHASH, XXHASH64 and NULL have none.
 */
package de.lanteno.media.components.hashlist;

import de.lanteno.hash.HashAlgorithm;

import java.util.Arrays;

import javax.annotation.Nullable;

public enum HashType {

    MD5(HashAlgorithm.MD5),
    SHA1(HashAlgorithm.SHA1),
    XXHASH(null),
    @Deprecated
    XXHASH64(null),
    XXHASH64BE(HashAlgorithm.XXHASH64),
    NULL(null);

    private final HashAlgorithm algorithm;

    HashType(HashAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    @Nullable
    public HashAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the first type whose algorithm equals the given one, or null; HashAlgorithm.XXHASH64
     * therefore maps to XXHASH64BE.
     */
    @Nullable
    public static HashType fromAlgorithm(HashAlgorithm algorithm) {
        return Arrays.stream(HashType.values())
                .filter(type -> type.getAlgorithm() != null)
                .filter(type -> type.getAlgorithm().equals(algorithm))
                .findFirst().orElse(null);
    }

}

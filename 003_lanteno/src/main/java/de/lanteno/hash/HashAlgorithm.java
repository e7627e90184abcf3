/*
 * Names three hash algorithms, each bound to one Guava HashFunction built once when the enum
 * loads, and resolves a name to its constant by case-insensitive match.
 */
package de.lanteno.hash;

import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Arrays;

public enum HashAlgorithm {
    XXHASH64(XxHash64Function.create()),
    MD5(Hashing.md5()),
    SHA1(Hashing.sha1());

    private HashFunction hashFunction;

    HashAlgorithm(HashFunction hashFunction) {
        this.hashFunction = hashFunction;
    }

    public HashFunction getHashFunction() {
        return hashFunction;
    }

    public static HashAlgorithm findIgnoreCase(String name) {
        // Null or empty names return null without scanning, and a name matching no constant also
        // yields null, so callers must check.
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }
        return Arrays.stream(HashAlgorithm.values())
                .filter(hashAlgorithm -> hashAlgorithm.name().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }
}

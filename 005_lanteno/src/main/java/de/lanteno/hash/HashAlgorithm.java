/*
 * Enumerates the supported hash algorithms, each tied to a Guava HashFunction. forName matches the
 * constant name case-insensitively, e.g. "sha1" gives SHA1, and returns null for a null, empty or
 * unknown name.
 */
package de.lanteno.hash;

import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Arrays;

public enum HashAlgorithm {
    XXHASH64(XxHashFunction.createDefault()),
    MD5(Hashing.md5()),
    SHA1(Hashing.sha1());

    private HashFunction function;

    HashAlgorithm(HashFunction function) {
        this.function = function;
    }

    public HashFunction getFunction() {
        return this.function;
    }

    public static HashAlgorithm forName(String name) {
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }
        return Arrays.stream(HashAlgorithm.values()).filter(h -> h.name().equalsIgnoreCase(name)).findFirst()
            .orElse(null);
    }
}

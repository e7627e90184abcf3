/*
 * Codec family classification; PCM is its only constant.
 */
package de.lanteno.me.resource;

public enum CodecFamily {
    PCM
}

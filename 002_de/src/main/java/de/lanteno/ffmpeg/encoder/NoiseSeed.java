/*
 * Option keys for the noise seed, either for all components or for one of c0 to c3.
 */
package de.lanteno.ffmpeg.encoder;

public enum NoiseSeed {
    ALL_SEED("all_seed"),
    C0_SEED("c0_seed"),
    C1_SEED("c1_seed"),
    C2_SEED("c2_seed"),
    C3_SEED("c3_seed");

    final String seedName;

    NoiseSeed(String seedName) {
        this.seedName = seedName;
    }
}

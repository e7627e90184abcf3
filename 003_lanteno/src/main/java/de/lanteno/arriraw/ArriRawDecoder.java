/*
 * Base for native ARRIRAW decoders. A subclass supplies the native pointer, and settings are
 * applied by passing both native pointers to a static native call.
 */
package de.lanteno.arriraw;

public abstract class ArriRawDecoder extends ArriRawLibrary {

    protected final long peer;

    protected ArriRawDecoder(long peer) {
        this.peer = peer;
    }

    native private static void setup(final long arriRawDecoderPeer, final long arriRawDecoderSettingsPeer);

    /**
     * This reads settings.peer directly, so the settings object must still be live and must not
     * have been passed to destroy.
     */
    public void applySettings(final ArriRawDecoderSettings settings) {
        setup(peer, settings.peer);
    }


    native private static void printSettings(final long arriRawDecoderPeer);

    public void printConfiguration() {
        printSettings(peer);
    }



}

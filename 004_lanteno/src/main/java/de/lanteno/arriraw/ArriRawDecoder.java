/*
 * Base for native decoder wrappers: holds a native decoder address, and configure and
 * printSettings pass it with settings to native code.
 */
package de.lanteno.arriraw;

public abstract class ArriRawDecoder extends ArriRawLibrary {

  /** The native decoder object */
  protected final long peer;

  protected ArriRawDecoder(long peer) {
    this.peer = peer;
  }


  public void configure(ArriRawDecoderSettings settings) {
    setup(peer, settings.peer);
  }

  private native static void setup(long peer, long decoder_settings);

  public void printSettings() {
    printSettings(peer);
  }

  private native static void printSettings(long peer);

}

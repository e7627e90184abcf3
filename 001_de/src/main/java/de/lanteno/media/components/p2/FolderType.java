/*
 * Lists the P2 content folders, each with a referenced flag, which is false only for AVCLIP.
 */
package de.lanteno.media.components.p2;

public enum FolderType {
  AUDIO(true),
  AVCLIP(false),
  CLIP(true),
  ICON(true),
  PROXY(true),
  VIDEO(true),
  VOICE(true);

  private boolean referenced;

  FolderType(boolean b) {
    referenced = b;
  }

  public boolean isReferenced() {
    return referenced;
  }
}

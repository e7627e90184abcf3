/*
 * Holds one mutable audio-disabled boolean; setAudioDisabled returns the same instance so calls
 * can chain.
 */
package de.lanteno.mediatool.transcoding;

public class AudioDisabledFlag {

    private boolean audioDisabled;

    boolean getAudioDisabled() {
        return audioDisabled;
    }

    AudioDisabledFlag setAudioDisabled(boolean audioDisabled) {
        this.audioDisabled = audioDisabled;
        return this;
    }

}

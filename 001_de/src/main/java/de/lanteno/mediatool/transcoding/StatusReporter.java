/*
 * Callback the audio dialog notifies after settings change; getValue supplies its status-label
 * text.
 */
package de.lanteno.mediatool.transcoding;

public interface StatusReporter {

    void onChanged(Object source);

    String getValue();

}

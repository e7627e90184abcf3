/*
 * Wraps a MediaListener so it can be passed where ExtractionOptions is expected.
 */
package de.lanteno.media.components.metadata;

class MediaListenerAdapter implements ExtractionOptions {

    final MediaListener listener;

    MediaListenerAdapter(MediaListener listener) {
        this.listener = listener;
    }

}

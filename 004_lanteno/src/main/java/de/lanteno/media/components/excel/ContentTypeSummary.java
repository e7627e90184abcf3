/*
 * Classifies a list of files into has and only flags for video, audio and images, which prepareFor
 * uses to switch off settings. Each item is checked as video, then audio, then image. A match sets
 * its has flag and clears the other two only flags, while an unknown type or an IOException clears
 * all three only flags. An empty list leaves every only flag true and every has flag false.
 * Example: a video and an image set hasMovie and hasStill and leave no only flag true.
 */
package de.lanteno.media.components.excel;

import de.lanteno.content.RegularFile;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContentTypeSummary {

    private boolean hasMovie = false;
    private boolean hasAudio = false;
    private boolean hasStill = false;

    private boolean onlyMovie = true;
    private boolean onlyAudio = true;
    private boolean onlyStill = true;

    private Logger log = LoggerFactory.getLogger(getClass());

    public ContentTypeSummary(List<RegularFile> items) {
        for (RegularFile item : items) {
            // Once all three kinds have been seen, no flag can change any more, so the loop stops.
            if (hasMovie && hasAudio && hasStill) {
                break;
            }

            try {
                if (item.getContentType().isVideo()) {
                    hasMovie = true;
                    onlyAudio = false;
                    onlyStill = false;
                    continue;
                }

                if (item.getContentType().isAudio()) {
                    hasAudio = true;
                    onlyMovie = false;
                    onlyStill = false;
                    continue;
                }

                if (item.getContentType().isImage()) {
                    hasStill = true;
                    onlyMovie = false;
                    onlyAudio = false;
                    continue;
                }

                onlyMovie = false;
                onlyAudio = false;
                onlyStill = false;

            } catch (IOException ex) {
                log.warn("Unable to retrieve content type {}", item);
                onlyMovie = false;
                onlyAudio = false;
                onlyStill = false;
            }
        }
    }

    public boolean getOnlyMovie() {
        return onlyMovie;
    }

    public boolean getOnlyAudio() {
        return onlyAudio;
    }

    public boolean getOnlyStill() {
        return onlyStill;
    }

    public boolean getHasMovie() {
        return hasMovie;
    }

    public boolean getHasAudio() {
        return hasAudio;
    }

    public boolean getHasStill() {
        return hasStill;
    }
}

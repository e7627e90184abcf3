/*
 * Each column a clip list can show; the enum name also completes the header's message key.
 */
package de.lanteno.media.components.excel;

enum ClipColumn {
    DATE_CREATED,
    DATE_MODIFIED,
    DATE_RECORDED,
    DESCRIPTION,
    DURATION,
    FILE,
    FILE_PATH,
    FILE_SIZE,
    FORMAT,
    FRAME_RATE,
    RATING,
    REEL,
    SCENE,
    SHOT,
    TAGS,
    TAKE,
    THUMBNAIL,
    TIMECODE,
    TITLE
}

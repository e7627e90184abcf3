package de.lanteno.media.components.transcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

/** A transcode run works on a copy of its preset (TranscodeRunner) and must leave the registered one alone. */
class PresetTest {

    @Test
    void copyKeepsSettingsApart() {
        Preset registered = new Preset("H.264");
        registered.setId("id-1");
        registered.videoBitrate().setValue(5000000);
        registered.frameRate().setValue(FrameRateOption.LIKE_SOURCE);
        registered.muxer().setEditable(false);

        Preset run = registered.copy();
        run.limitMode().setValue(LimitMode.GIVEN_LIMITS);
        run.bitrate().setValue(1000000);
        run.frameRate().setValue(FrameRateOption.CUSTOM);

        assertEquals("H.264", run.getName());
        assertEquals("id-1", run.getId());
        assertFalse(run.muxer().isEditable());
        assertNotSame(registered.frameRate(), run.frameRate());
        assertEquals(LimitMode.NONE, registered.trimMode().getValue());
        assertEquals(Integer.valueOf(5000000), registered.getVideoBitrate().getValue());
        assertEquals(FrameRateOption.LIKE_SOURCE, registered.frameRateOption().getValue());
    }
}

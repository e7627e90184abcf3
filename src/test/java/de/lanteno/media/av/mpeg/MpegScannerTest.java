/*
 * Scans an MPEG-4 visual decoder configuration into start-code units, parses every unit's body in
 * scan order and checks the fields the visual object and video object layer headers yield.
 */
package de.lanteno.media.av.mpeg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class MpegScannerTest {

    /** The decoder configuration FFmpeg's MPEG-4 encoder writes for 1920x1080 interlaced at 25 fps. */
    private static final String CONFIG = "000001b001" + "000001b58913" + "00000100" + "0000012000c48d8800cd3c04871c43"
            + "000001b24c61766335392e33372e313030" + "0680808001020000";

    @Test
    void anEncodersConfigurationGivesItsUnitsParsed() {
        ByteBuffer buffer = ByteBuffer.wrap(HexFormat.of().parseHex(CONFIG));
        List<String> units = new ArrayList<>();
        // Each unit's body is parsed and its text kept in scan order, so the assertions can pick
        // units by position.
        for (MpegUnit unit : MpegScanner.listUnits(buffer)) {
            units.add(unit.parseBody().toString());
        }

        // The second and fourth units in scan order are the visual object and the video object
        // layer; the full list or layer text is the failure message.
        assertTrue(units.get(1).contains("visualObjectType=VIDEO_ID"), units.toString());
        String layer = units.get(3);
        assertTrue(layer.contains("videoObjectLayerWidth=1920, videoObjectLayerHeight=1080, interlaced=true"), layer);
        assertTrue(layer.contains("vopTimeIncrementResolution=25"), layer);
    }
}

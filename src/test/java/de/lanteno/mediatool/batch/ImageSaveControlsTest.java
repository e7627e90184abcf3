/*
 * Builds ImageSaveControls on the Swing event thread from a set of source resolutions and optional
 * earlier settings. The tests work its controls as a user would and check the
 * StillFrameExportSettings that buildSettings returns, or the text the quality field shows.
 * Results leave invokeAndWait through one-element arrays.
 */
package de.lanteno.mediatool.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.Rotation;
import de.lanteno.mediatool.stills.StillFrameExportSettings;
import de.lanteno.swing.autocomplete.FloatTextField;

import java.text.DecimalFormat;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ImageSaveControlsTest {

    @Test
    void aSingle640x360ClipIsProposedAt640x360WithItsAspectKept() throws Exception {
        StillFrameExportSettings[] settings = new StillFrameExportSettings[1];
        // A null second argument means there are no earlier settings, and a single source size is
        // given.
        SwingUtilities.invokeAndWait(() -> settings[0] =
                new ImageSaveControls(Set.of(Resolution.of(640, 360)), null).buildSettings());

        assertEquals(Resolution.of(640, 360), settings[0].getResolution());
    }

    @Test
    void twoClipsKeptAtTheirOwnSizeGetTheChosenRotation() throws Exception {
        StillFrameExportSettings[] settings = new StillFrameExportSettings[1];
        SwingUtilities.invokeAndWait(() -> {
            StillFrameExportSettings chosen = new StillFrameExportSettings();
            chosen.setRotation(Rotation.ROTATE_180);
            ImageSaveControls controls = new ImageSaveControls(Set.of(Resolution.of(640, 360), Resolution.of(1920, 1080)), chosen);
            // The two sources differ in size, so keeping each source's size is chosen. The
            // rotation from the earlier settings must still carry through.
            controls.getSizeCombo().setSelectedItem(ResolutionPolicy.LIKE_SOURCE);
            settings[0] = controls.buildSettings();
        });

        assertEquals(Rotation.ROTATE_180, settings[0].getRotation());
    }

    @Test
    void aClearedQualityFieldKeepsTheQualityItHeld() throws Exception {
        StillFrameExportSettings[] settings = new StillFrameExportSettings[1];
        SwingUtilities.invokeAndWait(() -> {
            ImageSaveControls controls = new ImageSaveControls(Set.of(Resolution.of(640, 360)), null);
            FloatTextField field = controls.getQualitySlider().getField();
            // the user deletes the text and leaves the field
            field.selectAll();
            field.replaceSelection("");
            // onFocusLost is called directly, because no window has real focus in the test. The
            // empty text must then leave the quality at 95, the value the field held with no
            // earlier settings.
            field.onFocusLost();
            settings[0] = controls.buildSettings();
        });

        assertEquals(95f, settings[0].getQuality());
    }

    @Test
    void aQualityTypedAboveTheTopShowsTheTopItKeeps() throws Exception {
        String[] shown = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            FloatTextField field = new ImageSaveControls(Set.of(Resolution.of(640, 360)), null).getQualitySlider().getField();
            field.selectAll();
            field.replaceSelection("150");
            // postActionEvent fires the field's action as Enter would, committing the typed text.
            field.postActionEvent();
            shown[0] = field.getText();
        });

        // The shown text is parsed with the default locale's format, so a locale-specific decimal
        // separator still reads as 100.
        assertEquals(100f, DecimalFormat.getInstance().parse(shown[0]).floatValue());
    }
}

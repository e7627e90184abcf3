package de.lanteno.mediatool.export2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.widgets.TimecodeField;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The marker dialog shows and keeps the marker's own frame. The dialog is a window, so this runs only where there
 * is a display (the README's test command gives one).
 */
class MarkerDialogTest {

    @Test
    void dialogShowsAndKeepsTheMarkersOwnFrame() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the marker dialog needs a display");
        TimeBase fps25 = TimeBase.of(1, 25);
        // a marker at 1.48 s as the player stores it, on a 4 s 25p clip (100 frames)
        MarkerBuilder marker = new MarkerBuilder(TimeValue.of(18944, TimeBase.of(1, 12800)));
        List<String> shown = new ArrayList<>();
        List<TimeValue> kept = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            MarkerDialog dialog = new MarkerDialog(null, "Marker", marker, fps25, MarkerContextInfo.of(0, 100), true);
            JPanel content = new JPanel();
            dialog.buildContent(content);
            for (Component c : content.getComponents()) {
                if (c instanceof TimecodeField) {
                    shown.add(((TimecodeField) c).getText());
                }
            }
            kept.add(dialog.createMarker().getTimestamp());
            dialog.dispose();
        });
        assertEquals(List.of("00:00:01:12", "00:00:00:00"), shown);
        assertEquals(TimeValue.of(37, fps25), kept.get(0));
    }
}

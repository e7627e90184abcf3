package de.lanteno.swing.plaf.dark;

import java.util.function.Consumer;

import javax.swing.Timer;

/**
 * Small helpers of the dark look and feel's delegates.
 */
final class DarkUtils {

    private static final int BLINK_PHASES = 4;
    private static final int BLINK_PHASE_MILLIS = 80;

    private DarkUtils() {
    }

    /**
     * Switches a highlight on and off twice on the event dispatch thread, starting now with on
     * and ending with off.
     */
    static void blink(Consumer<Boolean> highlight) {
        highlight.accept(true);
        final int[] phase = {1};
        final Timer timer = new Timer(BLINK_PHASE_MILLIS, null);
        timer.addActionListener(e -> {
            highlight.accept(phase[0] % 2 == 0);
            if (++phase[0] >= BLINK_PHASES) {
                timer.stop();
            }
        });
        timer.start();
    }
}

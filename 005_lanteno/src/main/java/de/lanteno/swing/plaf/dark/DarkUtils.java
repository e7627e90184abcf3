package de.lanteno.swing.plaf.dark;

import java.awt.Toolkit;
import java.util.function.Consumer;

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
     * and ending with off, and returns when done: the caller paints straight onto a component
     * that may be gone once it returns, such as a combo box popup that closes after a pick.
     */
    static void blink(Consumer<Boolean> highlight) {
        for (int phase = 0; phase < BLINK_PHASES; phase++) {
            if (phase > 0) {
                try {
                    Thread.sleep(BLINK_PHASE_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            highlight.accept(phase % 2 == 0);
            Toolkit.getDefaultToolkit().sync();
        }
    }
}

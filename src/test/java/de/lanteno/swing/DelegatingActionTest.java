/*
 * Checks that a button built on a DelegatingAction follows the enabled state of the action it
 * wraps. The first test covers a delegate that is disabled when the button is built and enabled
 * afterwards. The second covers a delegate disabled after a garbage collection is requested.
 */
package de.lanteno.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.text.DefaultEditorKit;

import org.junit.jupiter.api.Test;

class DelegatingActionTest {

    @Test
    void buttonIsEnabledWhenTheDelegateDisabledAtBuildIsEnabled() {
        Action delegate = new DefaultEditorKit.BeepAction();
        delegate.setEnabled(false);
        JButton button = new JButton(new DelegatingAction("Go", delegate));

        delegate.setEnabled(true);

        assertTrue(button.isEnabled());
    }

    @Test
    void buttonFollowsTheDelegateAfterAGarbageCollection() {
        Action delegate = new DefaultEditorKit.BeepAction();
        JButton button = new JButton(new DelegatingAction("Go", delegate));
        // System.gc only requests a collection, so this test can pass without a collection having
        // run.
        System.gc();

        delegate.setEnabled(false);

        assertFalse(button.isEnabled());
    }
}

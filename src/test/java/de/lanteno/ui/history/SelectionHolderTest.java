/*
 * Checks SelectionHolder's history in two tests. The first sets tokens in turn, moves back and
 * forward while a listener records each move, then sets a new token, which drops the forward
 * entries. The second records under a size cap, then removes entries with removeIf while the
 * current token stays.
 */
package de.lanteno.ui.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelectionHolderTest {

    @Test
    void backForwardAndNewPlaceDropsForwardEntries() {
        SelectionHolder history = new SelectionHolder();
        List<String> navigated = new ArrayList<>();
        // The listener gets the old and the new token and keeps only the new one, so navigated
        // lists every token the holder moved to, including the first.
        history.addListener((old, token) -> navigated.add(token));
        history.setToken("a");
        history.setToken("b");
        history.setToken("c");

        history.goBack();
        history.goBack();
        assertEquals("a", history.getToken());
        assertFalse(history.canGoBack());
        history.goForward();
        // Trace: setting a, b and c adds those three; going back gives b, then a; going forward
        // gives b.
        assertEquals(Arrays.asList("a", "b", "c", "b", "a", "b"), navigated);

        history.setToken("d");
        assertFalse(history.canGoForward());
        // History was a, b (current) and c ahead; setting d drops c, leaving a, b and d.
        // recentStates lists the tokens behind the current one, newest first: b, a.
        assertEquals(Arrays.asList("b", "a"), history.recentStates());
    }

    @Test
    void removeIfKeepsCurrentAndMaxSizeDropsOldest() {
        SelectionHolder history = new SelectionHolder();
        history.setMaxSize(3);
        for (String token : Arrays.asList("x1", "y1", "x2", "y2")) {
            history.record(token);
        }
        // With the cap at 3, recording y2 drops x1, leaving y1, x2 and y2 (current); behind y2,
        // newest first, are x2 then y1.
        assertEquals(Arrays.asList("x2", "y1"), history.recentStates());

        history.removeIf(token -> !token.startsWith("x"));
        // Afterwards y2 is still current, x2 is gone and only y1 remains behind it, which is why
        // canGoBack stays true.
        assertEquals("y2", history.getToken());
        assertEquals(Arrays.asList("y1"), history.recentStates());
        assertTrue(history.canGoBack());
    }
}

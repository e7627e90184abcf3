package de.lanteno.mediatool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResourcesTest {

    @Test
    void browserIterationPositionShowsItsNumbers() {
        // BrowsePanel shows the position of the item in the player among the items it steps through
        String shown = Resources.formatText("BrowsePanel.Toolbar.Iteration.Position", 3, 12);
        assertTrue(shown.matches("\\D*3\\D+12\\D*") && !shown.contains("BrowsePanel."), shown);
    }
}

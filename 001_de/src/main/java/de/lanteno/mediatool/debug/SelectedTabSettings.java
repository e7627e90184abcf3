/*
 * Remembers which debug-console tab is selected, under the debugConsole namespace of the custom
 * configuration settings.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;

import javax.inject.Inject;

public class SelectedTabSettings {

    private static final String DEBUG_CONSOLE_KEY = "debugConsole";

    private static final String SELECTED_TAB_KEY = "selectedTab";

    private static final int DEFAULT_TAB = 0;

    private final DataStore settings;

    @Inject
    public SelectedTabSettings(CustomConfigLoader customConfigLoader) {
        this.settings = customConfigLoader.getSettings().namespace(DEBUG_CONSOLE_KEY);
        // Seeds the key with tab 0 through putTransientInt, so getSelectedTab has a value before
        // any tab is ever chosen.
        settings.putTransientInt(SELECTED_TAB_KEY, DEFAULT_TAB);
    }

    public int getSelectedTab() {
        return settings.getInt(SELECTED_TAB_KEY);
    }

    public void setSelectedTab(int selectedTab) {
        // Stored with putInt, unlike the transient default put by the constructor.
        settings.putInt(SELECTED_TAB_KEY, selectedTab);
    }
}

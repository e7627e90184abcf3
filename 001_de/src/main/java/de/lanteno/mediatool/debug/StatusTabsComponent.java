/*
 * Declares the debug console's tab view, with SelectedTabSettings as the model and StatusTabsPanel
 * as the view. The config loader is the one constructor argument SelectedTabSettings takes. The
 * other four fields match the arguments StatusTabsPanel takes after the settings. All five are
 * kept as @InjectedField fields.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

public class StatusTabsComponent extends ComponentProvider<SelectedTabSettings, StatusTabsPanel> {

    @InjectedField
    private final ModelProvider systemStatus;
    @InjectedField
    private final IndexStatusFactory indexStatus;
    @InjectedField
    private final IndexMountFactory mountPointStatus;
    @InjectedField
    private final LoggingStatusFactory loggingStatus;
    @InjectedField
    private final CustomConfigLoader browserStatus;

    public StatusTabsComponent(ModelProvider systemStatus, IndexStatusFactory indexStatus, IndexMountFactory mountPointStatus, LoggingStatusFactory loggingStatus, CustomConfigLoader browserStatus) {
        super(SelectedTabSettings.class, StatusTabsPanel.class);
        this.systemStatus = systemStatus;
        this.indexStatus = indexStatus;
        this.mountPointStatus = mountPointStatus;
        this.loggingStatus = loggingStatus;
        this.browserStatus = browserStatus;
    }

    /**
     * Returns the system-status provider given to the constructor; nothing is created.
     */
    public ModelProvider createInjector() {
        return systemStatus;
    }

    public IndexStatusFactory getIndexStatus() {
        return indexStatus;
    }

    public IndexMountFactory getMountPointStatus() {
        return mountPointStatus;
    }

    public LoggingStatusFactory getLoggingStatus() {
        return loggingStatus;
    }

    public CustomConfigLoader getBrowserStatus() {
        return browserStatus;
    }
}

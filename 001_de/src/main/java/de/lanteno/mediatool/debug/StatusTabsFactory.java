/*
 * Gathers the five dependencies by injection. Each createTabs call hands the same instances to a
 * new StatusTabsComponent. The five parameter types all differ, so the order of the arguments is
 * checked by the compiler.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.config.CustomConfigLoader;

import javax.inject.Inject;

public class StatusTabsFactory {

    private final ModelProvider systemStatus;
    private final IndexStatusFactory indexStatus;
    private final IndexMountFactory mountPointStatus;
    private final LoggingStatusFactory loggingStatus;
    private final CustomConfigLoader browserStatus;

    @Inject
    public StatusTabsFactory(ModelProvider systemStatus,
                             IndexStatusFactory indexStatus,
                             IndexMountFactory mountPointStatus,
                             LoggingStatusFactory loggingStatus,
                             CustomConfigLoader browserStatus) {
        this.systemStatus = systemStatus;
        this.indexStatus = indexStatus;
        this.mountPointStatus = mountPointStatus;
        this.loggingStatus = loggingStatus;
        this.browserStatus = browserStatus;
    }

    public StatusTabsComponent createTabs() {
        return new StatusTabsComponent(systemStatus, indexStatus, mountPointStatus, loggingStatus, browserStatus);
    }
}

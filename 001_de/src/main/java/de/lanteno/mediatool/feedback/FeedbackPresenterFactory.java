/*
 * Holds the six injected services a feedback presenter depends on and hands them to a new
 * FeedbackPresenterBuilder on request. The action receives this factory through injection and does
 * not need the services itself.
 */
package de.lanteno.mediatool.feedback;

import de.lanteno.datastore.AppStorage;
import de.lanteno.license.LicenseManager;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.transcode.PresetManager;

import javax.inject.Inject;

public class FeedbackPresenterFactory {

    private final SwingApplication appInfo;
    private final AppStorage preferences;
    private final PresetManager mediaComponents;
    private final LicenseManager licenseManager;
    private final MountPointRegistry mediaModel;
    private final IndexControl mediaTool;

    @Inject
    public FeedbackPresenterFactory(SwingApplication appInfo, AppStorage preferences, PresetManager mediaComponents,
            LicenseManager licenseManager, MountPointRegistry mediaModel, IndexControl mediaTool) {
        this.appInfo = appInfo;
        this.preferences = preferences;
        this.mediaComponents = mediaComponents;
        this.licenseManager = licenseManager;
        this.mediaModel = mediaModel;
        this.mediaTool = mediaTool;
    }

    /**
     * Each call returns a fresh builder, so the error, report type and owner set for one report do
     * not carry over into the next.
     */
    public FeedbackPresenterBuilder createPresenterBuilder() {
        return new FeedbackPresenterBuilder(appInfo, preferences, mediaComponents, licenseManager, mediaModel, mediaTool);
    }
}

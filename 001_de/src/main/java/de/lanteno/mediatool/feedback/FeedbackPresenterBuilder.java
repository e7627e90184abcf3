/*
 * Collects everything needed to create a feedback presenter and its dialog. The six services come
 * from FeedbackPresenterFactory through the constructor. The error, report type and owner window
 * are set per report through the with-methods, as FeedbackAction does before calling the inherited
 * create. Together, the error, report type and six services match the parameters of
 * FeedbackPresenter's constructor.
 */
package de.lanteno.mediatool.feedback;

import de.lanteno.datastore.AppStorage;
import de.lanteno.license.LicenseManager;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

public class FeedbackPresenterBuilder extends ComponentProvider<FeedbackPresenter, FeedbackReporterDialog> {

    @InjectedField
    private final SwingApplication appInfo;
    @InjectedField
    private final AppStorage preferences;
    @InjectedField
    private final PresetManager mediaComponents;
    @InjectedField
    private final LicenseManager licenseManager;
    @InjectedField
    private final MountPointRegistry mediaModel;
    @InjectedField
    private final IndexControl mediaTool;

    /**
     * These per-report values stay null unless the matching with-method is called. A null error
     * means the report text carries no stack trace.
     */
    @InjectedField
    private Throwable error;
    @InjectedField
    private ReportType reportType;
    @InjectedField
    private Window owner;

    /**
     * The constructor is package-private, so outside this package builders are obtained through
     * FeedbackPresenterFactory.
     */
    FeedbackPresenterBuilder(SwingApplication appInfo, AppStorage preferences, PresetManager mediaComponents,
            LicenseManager licenseManager, MountPointRegistry mediaModel, IndexControl mediaTool) {
        super(FeedbackPresenter.class, FeedbackReporterDialog.class);
        this.appInfo = appInfo;
        this.preferences = preferences;
        this.mediaComponents = mediaComponents;
        this.licenseManager = licenseManager;
        this.mediaModel = mediaModel;
        this.mediaTool = mediaTool;
    }

    public FeedbackPresenterBuilder withError(Throwable error) {
        this.error = error;
        return this;
    }

    public FeedbackPresenterBuilder withReportType(ReportType reportType) {
        this.reportType = reportType;
        return this;
    }

    public FeedbackPresenterBuilder withOwner(Window owner) {
        this.owner = owner;
        return this;
    }
}

/*
 * Action that opens the sample info dialog for the currently selected files. It is enabled only
 * when the sample database feature is on at construction time.
 */
package de.lanteno.mediatool.tagedit;

import de.lanteno.content.RegularFile;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class SampleInfoAction extends BaseAction {

    private final SelectionModel<RegularFile> selector;
    private final SwingApplication errorReporter;

    @Inject
    public SampleInfoAction(AppStore appStore, SelectionModel<RegularFile> selector,
                            SwingApplication errorReporter) {
        super("Sample Info");

        this.selector = selector;
        this.errorReporter = errorReporter;

        // The feature flag is read only once, here in the constructor.
        setEnabled(appStore.isFeatureEnabled(AddonFeature.SAMPLE_DB));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        new SampleInfoDialog(errorReporter, EventWindows.windowOf(actionEvent), selector.selection()).showDialog();
    }
}

/*
 * Modal dialog in which the user picks an archive plan and, for file selections, decides whether
 * descriptive metadata is added before an archive job starts. The top shows a description bound to
 * the view model, and the form below holds a combo box and a checkbox bound to view model
 * properties. A listener on the view model's load state toggles a loading overlay, the start
 * button and an error message. Confirming saves the chosen settings, and the dialog's result is an
 * ArchiveRequest built by the view model.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.media.components.archiware.ArchivePlan;
import de.lanteno.media.components.archiware.ArchiveRequest;
import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.ui.EdgeShadowBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javafx.beans.value.ObservableValue;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveDialog extends ButtonDialog<ArchiveRequest> {

    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(ArchiveDialog.class);
    private ArchiveViewModel viewModel;
    private JComponent glassPane;

    @Inject
    public ArchiveDialog(Window window, ArchiveViewModel viewModel) {
        super(window, Resources.getText("ArchiveDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, ButtonType.SHORT_MESSAGE, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        this.viewModel = viewModel;
        setOkText(Resources.getText("ArchiveDialog.Buttons.Start"));
        // The overlay is created once here, installed as the glass pane in buildContent, and shown
        // or hidden by the state listener.
        glassPane = new LoadingOverlay();
    }

    @Override
    protected void buildContent(Container contentPanel) {
        contentPanel.setLayout(new BorderLayout());

        final JPanel topPane = new JPanel(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(10)));
        topPane.setBackground(ThemeConstants.shiftLevel(ThemeConstants.DARK_GRAY, false));

        JLabel descriptionLabel = new JLabel();
        Bindings2.labelBinding(descriptionLabel, viewModel.descriptionBinding());
        // Sizes go through DpiScaler, so the 60 pixel minimum height and the 5 pixel bottom gap
        // scale with the display.
        topPane.add(descriptionLabel, "span, ay center, ax center, hmin " + DpiScaler.scaled(60) + ", gapbottom " + DpiScaler.scaled(5));
        // Adds horizontal padding of half a row height on each side of the description text.
        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, LayoutConstants.ROW_HEIGHT / 2, 0, LayoutConstants.ROW_HEIGHT / 2));

        topPane.setBorder(new EdgeShadowBorder(5, 1, true, true));
        contentPanel.add(topPane, BorderLayout.NORTH);

        final JPanel mainPane = new JPanel(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(9)));
        contentPanel.add(mainPane, BorderLayout.CENTER);

        JPanel formPanel = new JPanel();
        mainPane.add(formPanel);

        JComboBox planCombo = new JComboBox<ArchivePlan>(new SelectableListModel<ArchivePlan>());
        Bindings2.comboItemsBinding(planCombo, viewModel.getPlans());
        Bindings2.comboSelectionBinding(planCombo, viewModel.selectedPlanProperty());
        // Each plan is shown by its description, and a null entry gets no label.
        ComboBoxSupport.setLabelFunction(planCombo, plan -> plan == null ? null : ((ArchivePlan) plan).getDescription());

        JCheckBox updateMetaDataCheck = new JCheckBox(Resources.getText("ArchiveDialog.Labels.AddDescriptiveMetaData"));
        Bindings2.toggleSelectedBinding(updateMetaDataCheck, viewModel.addMetaDataProperty());

        FormBuilder formBuilder = FormBuilder.create()
                .layoutStyle(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .factory(Resources.getFactory())
                .container(formPanel)
                .row("ArchiveDialog.Labels.ArchivePlan", planCombo, WidthSize.M);

        // The metadata option appears only for item selections. For a folder selection the
        // checkbox is built but never added, and the view model keeps the value it loaded from
        // settings.
        if (!viewModel.hasFolderSelection()) {
            formBuilder.section("ArchiveDialog.Labels.Options")
                .add(updateMetaDataCheck)
                .commit();
        }

        formBuilder.apply();

        setGlassPane(glassPane);

        // A change listener gets no initial call, so it sees only state changes made after this
        // registration.
        viewModel.stateProperty().addListener((ObservableValue<? extends ArchiveLoadState> obs, ArchiveLoadState old, ArchiveLoadState load) -> {
            switch(load) {
                case LOADING:
                    glassPane.setVisible(true);
                    // okButton belongs to ButtonDialog; the start button stays disabled until the
                    // plans have loaded.
                    okButton.setEnabled(false);
                    break;

                case READY:
                    glassPane.setVisible(false);
                    okButton.setEnabled(true);
                    break;

                case ERROR:
                    glassPane.setVisible(false);
                    // On error the start button stays disabled, so no request can be started
                    // without a plan list.
                    okButton.setEnabled(false);
                    setMessage(Resources.getText("ArchiveDialog.Messages.LoadingFailed"));
                    break;

                default:
                    break;
            }
        });
    }

    @Override
    protected void onOk() {
        // Settings are persisted before the base handler runs, so the plan and metadata choice are
        // stored on confirmation and not on cancel.
        viewModel.saveSettings();
        super.onOk();
    }

    protected ArchiveRequest buildRequest() {
        return viewModel.createArchiveRequest();
    }

    @Override
    protected ArchiveRequest resultValue() {
        return buildRequest();
    }
}

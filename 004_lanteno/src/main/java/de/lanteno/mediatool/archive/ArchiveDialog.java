/*
 * Modal dialog where the user picks an archive plan and, for item selections, whether to add
 * descriptive metadata, then starts archiving. All state lives in ArchiveDialogModel. The header
 * text, the plan list, the selection and the checkbox are bound to its properties, and a listener
 * on its loading state drives a glass-pane overlay and the OK button. Confirming saves the choices
 * as preferences, and the dialog's result is an ArchiveRequest built by the model.
 */
package de.lanteno.mediatool.archive;

import de.lanteno.media.components.archive.ArchivePlan;
import de.lanteno.media.components.archive.ArchiveRequest;
import de.lanteno.mediatool.GlassPane;
import de.lanteno.mediatool.Resources;
import de.lanteno.view.RoundedBorder;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.LayoutConstants;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javafx.beans.value.ChangeListener;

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

public class ArchiveDialog extends ButtonDialog {

    private final static Logger logger = LoggerFactory.getLogger(ArchiveDialog.class);

    private ArchiveDialogModel model;
    /**
     * Glass pane shown over the content while the model reports LOADING.
     */
    private JComponent loadingOverlay;

    @Inject
    public ArchiveDialog(Window parent, ArchiveDialogModel model) {
        super(parent, Resources.getString("ArchiveDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.SHORT_MESSAGE,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON);
        this.model = model;
        this.setOkButtonText(Resources.getString("ArchiveDialog.Buttons.Start"));
        loadingOverlay = new GlassPane();
    }

    @Override
    protected void buildContent(Container contentPane) {
        contentPane.setLayout(new BorderLayout());
        JPanel descriptionPanel = new JPanel(new MigLayout(LayoutConstants.layoutConstraints(), LayoutConstants.columnConstraints(10)));
        descriptionPanel.setBackground(ThemeConstants.adjust(ThemeConstants.DARK_GRAY, false));
        JLabel descriptionText = new JLabel();
        // The label follows the model's description binding, so it updates when the computed total
        // size changes.
        Bindings2.bindText(descriptionText, model.descriptionBinding());
        descriptionPanel.add(descriptionText, "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));
        descriptionText.setBorder(BorderFactory.createEmptyBorder(0, LayoutConstants.PADDING / 2, 0, LayoutConstants.PADDING / 2));
        descriptionPanel.setBorder(new RoundedBorder(5, 1, true, true));
        contentPane.add(descriptionPanel, BorderLayout.NORTH);

        JPanel formPanel = new JPanel(new MigLayout(LayoutConstants.layoutConstraints(), LayoutConstants.columnConstraints(9)));
        contentPane.add(formPanel, BorderLayout.CENTER);
        JPanel form = new JPanel();
        formPanel.add(form);

        final JComboBox<ArchivePlan> plans = new JComboBox<>(new SelectableListModel<ArchivePlan>());
        Bindings2.bindItems(plans, model.getArchivePlans());
        Bindings2.bindSelection(plans, model.selectedPlanProperty());

        // Shows each plan by its name; the null case covers an empty selection.
        ComboBoxSupport.setLabelProvider(plans, p -> {
            if (p == null) {
                return null;
            } else {
                return p.getName();
            }
        });

        JCheckBox addMetaData = new JCheckBox(Resources.getString("ArchiveDialog.Labels.AddDescriptiveMetaData"));
        Bindings2.bindSelected(addMetaData, model.addMetaDataProperty());

        FormBuilder b = FormBuilder
                .create()
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .resources(Resources.getBundle())
                .container(form)
                .field("ArchiveDialog.Labels.ArchivePlan", plans, FieldAlignment.FILL);

        // The options section with the metadata checkbox appears only when archiving items. With a
        // source folder the checkbox is created but never added, and its bound value still goes
        // into the request.
        if (!model.hasSource()) {
            b.section("ArchiveDialog.Labels.Options")
                    .add(addMetaData)
                    .end();
        }

        b.build();

        // Installed before the listener below is registered, so the overlay is in place when the
        // first state change makes it visible.
        setGlassPane(loadingOverlay);

        model.stateProperty().addListener((ChangeListener<LoadingState>) (observable, oldValue, newValue) -> {
            // LOADING shows the overlay and blocks OK. READY hides it and enables OK. ERROR hides
            // it, keeps OK disabled and shows an error message.
            switch (newValue) {
                case LOADING:
                    loadingOverlay.setVisible(true);
                    okButton.setEnabled(false);
                    break;
                case READY:
                    loadingOverlay.setVisible(false);
                    okButton.setEnabled(true);
                    break;
                case ERROR:
                    loadingOverlay.setVisible(false);
                    okButton.setEnabled(false);
                    this.showErrorMessage(Resources.getString("ArchiveDialog.Messages.LoadingFailed"));
                    break;
            }
        });

    }

    @Override
    protected void onOk() {
        // The plan and metadata choice are saved as preferences only on OK; cancelling leaves the
        // stored values untouched.
        model.savePreferences();
        super.onOk();
    }

    protected ArchiveRequest createRequest() {
        return model.createArchiveRequest();
    }

    @Override
    protected Object getResult() {
        // Each call builds a new ArchiveRequest from the model's current values.
        return createRequest();
    }

}

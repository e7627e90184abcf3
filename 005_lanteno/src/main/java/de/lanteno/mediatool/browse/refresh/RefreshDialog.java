/*
 * A modal OK/Cancel dialog whose result is a CacheClearOptions. buildContent puts a description
 * header above a body with one clear-cache checkbox, and the OK button's enabled state follows the
 * model. On confirmation, resultValue reads the options from the model.
 */
package de.lanteno.mediatool.browse.refresh;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Theme;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.plaf.dark.UI;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.RoundedBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RefreshDialog extends ButtonDialog<CacheClearOptions> {

    private final ClearOptionsModel model;

    @Inject
    public RefreshDialog(Window parent, ClearOptionsModel model) {
        super(parent, Resources.getText("RefreshDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        this.model = model;
    }

    @Override
    protected void buildContent(Container content) {
        setOkText(Resources.getText("RefreshDialog.Buttons.OK"));

        content.setLayout(new BorderLayout());

        // OK is enabled while either model flag is set. Because the model forces the index flag
        // on, OK starts out enabled.
        Bindings2.componentEnabledBinding(okButton, model.getAnyClearSelected());

        MigLayout layout = new MigLayout("insets 0", "[grow, fill]");

        JPanel header = new JPanel(layout);
        header.setBackground(Theme.DARK_30);

        JLabel metaPanel = new JLabel(UI.toLinkedHtml(Resources.getText("RefreshDialog.Labels" +
                ".MetaDescription")));
        // The minimum height and gap go through DpiScaler, so the header keeps its proportions on
        // high-density displays.
        header.add(metaPanel, "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", " +
                "gapbottom " + DpiScaler.scale(5));

        metaPanel.setBorder(BorderFactory.createEmptyBorder(0, ThemeConstants.GAP / 2, 0, ThemeConstants.GAP / 2));
        header.setBorder(new RoundedBorder(1, true));
        content.add(header, BorderLayout.NORTH);

        JPanel body = new JPanel();
        content.add(body, BorderLayout.CENTER);

        JCheckBox clearCache = new JCheckBox(Resources.getText("RefreshDialog.Labels" +
                ".ClearMediaCache"));
        // Toggling the box changes the model's cache property, whose listener adds or removes the
        // cached extraction kinds.
        Bindings2.toggleSelectedBinding(clearCache, model.getClearCacheProperty());

        FormBuilder.create().layout(LayoutStyle.REGULAR_3_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .container((Container) body)
                .translateLabels(true)
                .resources(Resources.getFactory())
                .row("RefreshDialog.Labels.Options", clearCache)
                .build();
    }

    /**
     * Reading the options also saves the current choices to preferences, as
     * ClearOptionsModel.getOptions does.
     */
    protected CacheClearOptions getOptions() {
        return model.getOptions();
    }

    @Override
    protected CacheClearOptions resultValue() {
        return getOptions();
    }
}

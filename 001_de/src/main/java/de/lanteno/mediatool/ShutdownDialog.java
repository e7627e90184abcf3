/*
 * Shows a one-button dialog whose title, OK label and message all come from Resources text keys.
 * buildContent, the ButtonDialog hook it overrides, lays out a large orange warning icon next to
 * the message in a padded MigLayout.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ShutdownDialog extends ButtonDialog<Void> {

    private final InetAddress address;

    public ShutdownDialog(Window owner, InetAddress address) {
        super(owner, Resources.getText("ShutdownDialog.Title"), ButtonType.OK_BUTTON);
        this.address = address;
        setOkText(Resources.getText("ShutdownDialog.Buttons.OK"));
    }

    @Override
    protected void buildContent(Container contentPane) {
        contentPane.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));
        Icon icon = SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.onHoverStart(), Size.XX_LARGE, ThemeConstants.ORANGE);
        // The icon cell spans two columns and is centred both ways, and the message area after it
        // spans five and stretches horizontally.
        contentPane.add(new JLabel(icon), "span 2, ay center, ax center");
        contentPane.add(TextComponents.newSizedTextArea(Resources.getText("ShutdownDialog.Message"),
                        0,
                        4), "span 5, growx");
    }
}

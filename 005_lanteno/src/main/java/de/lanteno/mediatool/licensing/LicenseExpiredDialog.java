/*
 * Builds the content of the expired-license dialog that LicenseErrorAction opens. An outer
 * MigLayout fills the pane with an eight-column panel, and every row skips the first two columns.
 * The rows are an optional amber detail line taken from the owning action, the expiry message,
 * and, when the "hasStore" resource flag is true, a store button that opens the buy URL in the
 * desktop browser.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServerUrls;
import de.lanteno.swing.MigLayouts;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.dialog.BaseDialog;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.text.TextComponents;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class LicenseExpiredDialog extends BaseDialog<Void> {

   /**
    * The action that opened this dialog. createContent reads its detail field.
    */
   final LicenseErrorAction owner;

   LicenseExpiredDialog(LicenseErrorAction owner, Window parentWindow, String title, Dialog.ModalityType modalityType, DialogButton... buttonTypes) {
      super(parentWindow, title, modalityType, buttonTypes);
      this.owner = owner;
   }

   @Override
   protected void createContent(Container dialogPane) {
      dialogPane.setLayout(new MigLayout("insets 0, fill"));
      dialogPane.setBackground(Theme.LIGHT_236);

      String message = Resources.getText("WelcomeDialog.LicenseExpired.Text");
      JPanel panel = new JPanel(new MigLayout(MigLayouts.defaultLayout().fill(), MigLayouts.columns(8)));
      // The detail row is added only when detail is neither null nor empty.
      if (!Strings.isNullOrEmpty(this.owner.detail)) {
         JTextComponent detailLabel = TextComponents.createLabel(this.owner.detail);
         detailLabel.setForeground(Theme.AMBER);
         // The detail and message rows both get a DPI-scaled gap of 12 below them.
         panel.add(detailLabel, "skip 2, span, growx, gapbottom " + DpiScaler.scale(12));
      }

      JTextComponent messageArea = TextComponents.createTextArea(message, 0, 3);
      panel.add(messageArea, "skip 2, span, growx, gapbottom " + DpiScaler.scale(12));
      // The store button exists only when the resource boolean is true.
      if (Resources.getBoolean("de.lanteno.mediatool.hasStore")) {
         JButton link = new JButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.VisitStore")));
         link.setFocusable(false);
         link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         link.setForeground(Color.WHITE);
         StyleClassUtils.addStyleClasses(link, StyleClass.NAKED, StyleClass.EMPHASIZED, StyleClass.BUTTON_NO_INSETS);
         // On click, the action asks ServerUrls for the buy URL with an empty argument and opens
         // it with Desktop.browse. Any exception, such as bad URI syntax, missing desktop support
         // or an I/O error, is logged with the URL, and the dialog stays open.
         link.addActionListener(optE -> {
            String urlString = ServerUrls.getInstance().getBuyUrl("");
            try {
               Desktop.getDesktop().browse(new URI(urlString));
            }
            catch (Exception e1) {
               LicenseErrorAction.logger.warn("Could not parse and open link {}", urlString);
            }
         });
         panel.add(link, "skip 2, span");
      }

      // The inner panel grows both ways to fill the pane.
      dialogPane.add(panel, "span, growx, growy");
   }
}

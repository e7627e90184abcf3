/*
 * Lets the user choose an endpoint type, fill in its form and get the resulting Endpoint as the
 * dialog result. The type combo is bound to EndpointTypeModel's selected-type property, and each
 * change replaces the form with a new one that EndpointFormFactory builds, seeded with the model's
 * initial value. A connection-test button on the left builds an endpoint from the current form,
 * creates a connection and hands it, together with a progress dialog, to ConnectionTestWorker,
 * which reports the result.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.collect.Maps;

import de.lanteno.media.components.transfer.ComponentEnvironment;
import de.lanteno.media.components.transfer.Connection;
import de.lanteno.media.components.transfer.ConnectionException;
import de.lanteno.media.components.transfer.Endpoint;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.MessageDialogs;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointDialog extends ButtonDialog {

  /**
   * Package-visible so ConnectionTestWorker logs through it.
   */
  final static Logger log = LoggerFactory.getLogger(EndpointDialog.class);

  private EndpointTypeModel types;
  private EndpointFormFactory panelFactory;

  /**
   * The form now in the content pane, or null until a type is shown; every endpoint read goes
   * through it.
   */
  private EndpointFormView currentPanel;

  private Window owner;

  @Inject
  public EndpointDialog(Window owner, String title, EndpointTypeModel types, EndpointFormFactory panelFactory) {
    super(owner, title, DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON);
    this.owner = owner;
    this.types = types;
    this.panelFactory = panelFactory;

    JButton button = new JButton(Resources.getString("EndpointDialog.Buttons.ConnectionTest"));

    button.addActionListener(ev -> {
      
      // Pressed before any type is shown, the button does nothing.
      if (currentPanel == null) {
        return;
      }
      
      final Endpoint endpt = currentPanel.getEndpoint();

      // A form that cannot produce an endpoint gets the same failure message as a failed test,
      // without connecting.
      if (endpt == null) {
        MessageDialogs.showMessageDialog(EndpointDialog.this, Resources
            .getString("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Messages.ConnectionFailed"),
            Resources.getString("PreferencesDialog.Tabs.Transfer.MessageDialogs.ConnectionTest.Title"),
            JOptionPane.WARNING_MESSAGE);
        return;
      }

      final Connection connection = endpt.createConnection(Maps.newHashMap());

      ProgressDialog progressMonitor = new ProgressDialog(owner,
          Resources.getString("PreferencesDialog.Tabs.Transfer.ProgressMonitor.Title"));

      progressMonitor.setNote(Resources.formatText("Actions.Ellipsify", Resources
          .format("PreferencesDialog.Tabs.Transfer.ProgressMonitor.Label", endpt.getDescription())));

      // Cancelling disconnects; ConnectionTestWorker then sees the cancelled monitor and shows no
      // result.
      progressMonitor.setCancelAction(() -> {
        try {
          connection.disconnect();
        } catch (ConnectionException e) {
          log.debug("Failed to disconnect from {} when canceling connection test", endpt.getDescription(), e);
        }
      });

      progressMonitor.show();

      // Stays disabled until ConnectionTestWorker's done re-enables it, so this button cannot
      // start a second test while one runs.
      button.setEnabled(false);
      new ConnectionTestWorker(this, connection, progressMonitor, button, endpt).execute();
    });

    addButton(button, ButtonPosition.LEFT);
  }

  @Override
  protected void buildContent(Container contentPane) {
    contentPane.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.columns(8)));

    CC cc = new CC().span().grow();

    CC cc1 = UI.rightAlignedNoGap().span(2);
    contentPane.add(UI.createFormLabel(Resources.getString("EndpointDialog.Labels.Type")), cc1 );

    @SuppressWarnings({ "rawtypes", "unchecked" })
    JComboBox<ComponentEnvironment> selector = new JComboBox<>(new SelectableListModel());

    Bindings2.bind(selector, types.getTypes());
    Bindings2.bind(selector, types.selectedTypeProperty());

    ComboBoxSupport.setLabels(selector, type -> (type == null ? null : Resources.getString("TransferEngineFactory.Type." + type.getKey())));
    ComboBoxSupport.refresh(selector);

    contentPane.add(selector, "span");

    // Registered before the first form is shown, so later selections swap the form; the current
    // selection, if any, is shown directly below.
    types.selectedTypeProperty().addListener((ev, oldVal, newVal) -> {
      showTypePanel(newVal, contentPane);
    });

    ComponentEnvironment type = types.selectedTypeProperty().get();
    if (type != null) {
      showTypePanel(type, contentPane);
    }
  }

  /**
   * Returns null when no form is shown. With no type ever selected, currentPanel is null.
   */
  protected Endpoint getEndpoint() {
    return currentPanel == null ? null : currentPanel.getEndpoint();
  }

  private void showTypePanel(ComponentEnvironment type, final Container contentPane) {
    // The old form is removed first so only one form sits in the pane; the pack runs later on the
    // event queue, after the revalidate call, then recentres on the owner.
    if (currentPanel != null)
      contentPane.remove(currentPanel);
    currentPanel = (EndpointFormView) panelFactory.newBuilder(type)
        .withInitialValue(types.getInitialValue())
        .build();
    contentPane.add(currentPanel, new CC().span());
    contentPane.revalidate();
    SwingUtilities.invokeLater(() -> {
      UI.packWindow(contentPane);
      setLocationRelativeTo(owner);
    });
  }

  @Override
  protected Object getResult() {
    return getEndpoint();
  }

}

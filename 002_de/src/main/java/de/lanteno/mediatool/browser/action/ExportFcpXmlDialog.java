/*
 * Modal form for the FCP XML export options, backed by a persisted DataStore namespace.
 * layoutContent builds the controls from the stored values and wires listeners that write each
 * change straight into one shared ExportSettings object. onOk copies that object back into the
 * store, and getResult returns the same object to the caller. The dialog also reads the owning
 * action's useTempFile and bundleIdOverride. In temp-file mode it omits the open-after-export
 * checkbox and takes the target app from the override instead of the stored bundle ID.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.apple.fcpxml.clip.UpdateBehaviour;
import de.lanteno.mediatool.Resources;
import de.lanteno.storage.DataStore;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class ExportFcpXmlDialog extends BaseDialog {

  /**
   * The one settings object mutated in place by every control listener and returned as the dialog
   * result.
   */
  ExportSettings options = new ExportSettings ();
  final DataStore settings;
  final ExportFcpXmlAction action;

  ExportFcpXmlDialog (ExportFcpXmlAction action, Window owner, String title, Dialog.ModalityType modalityType, DialogOption[] options, DataStore settings) {
    super (owner, title, modalityType, options);
    this.action = action;
    this.settings = settings;
  }

  @Override
  protected void layoutContent (Container panel) {

    panel.setLayout (new MigLayout (LayoutConstants.dialogLayout (), LayoutConstants.createRowConstraints (7)));

    // Labels are right-aligned on a new row spanning two columns. labelConstraints2 is an
    // identical separate instance, used for the open-with label.
    CC labelConstraints = UI.rightAlignedConstraints ()
                             .newline ()
                             .span (2);

    CC labelConstraints2 = UI.rightAlignedConstraints ()
        .newline ()
        .span (2);

    CC componentConstraints = new CC ()
                                 .span ()
                                 .growX ();

    // Checkbox rows skip the two label columns so they line up under the inputs. Only the subclips
    // checkbox gets the extra top gap of 10.
    CC asideComponentConstraints = new CC ()
                                                     .newline ()
                                                     .skip (2)
                                                     .span ()

                                                     .gapTop ("10");

    CC multiAsideComponentConstraints = new CC ()
                                     .newline ()
                                     .skip(2)
                                     .span ();

    JComboBox updatestrategyBox = new JComboBox (UpdateBehaviour.values());
    updatestrategyBox.setRenderer (ListRenderers.create (
        value -> {
          return Resources.getString ("ExportFcpXmlDialog.UpdateBehaviour." + value);
        }
    ));
    // JComboBox also fires a DESELECTED event for the previous item, so only SELECTED events
    // update the settings.
    updatestrategyBox.addItemListener (e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        options.mediaSettings.updateBehaviour = (UpdateBehaviour) e.getItem ();
      }
    });
    // The listener is added first, so this selection feeds updateBehaviour whenever it changes the
    // box's item. valueOf throws IllegalArgumentException if the stored string names no constant.
    updatestrategyBox.setSelectedItem (UpdateBehaviour.valueOf (settings.getString ("updateBehaviour")));

    panel.add (UI.createFormLabel (Resources.getString ("ExportFcpXmlDialog.Lables.UpdateBehaviour")), labelConstraints);
    panel.add (updatestrategyBox, componentConstraints);

    final JCheckBox unpackCheckbox = new JCheckBox (Resources.getString ("ExportFcpXmlDialog.Lables.IncludeSubclips"));
    // Copied directly because setSelected runs before this checkbox's listener is attached.
    options.mediaSettings.includeSubclips = settings.getBoolean ("includeSubclips");
    unpackCheckbox.setSelected (options.mediaSettings.includeSubclips);
    unpackCheckbox.addItemListener((e) -> {
        options.mediaSettings.includeSubclips = unpackCheckbox.isSelected ();
    });
    panel.add (unpackCheckbox, asideComponentConstraints);

    // Choices begin with DEFAULT, followed by each target whose getApplication() is not null.
    List<ExportTargetApp> openWithChoices = new ArrayList<> ();
    openWithChoices.add (ExportTargetApp.DEFAULT);

    for (ExportTargetApp appChoice : ExportTargetApp.values ()) {
      if (appChoice.getApplication() == null) {
        continue;
      }
      openWithChoices.add (appChoice);
    }

    JComboBox openWithBox = new JComboBox (openWithChoices.toArray());
    // Outside temp-file mode the user chooses whether to open the export. The open-with box stays
    // enabled only while that checkbox is ticked.
    if (!action.useTempFile) {
      final JCheckBox openAfterProcessingCheckbox = new JCheckBox(Resources.getString("ExportFcpXmlDialog.Lables.OpenAfterExport"));
      openAfterProcessingCheckbox.addItemListener((e) -> {
        options.openAfterExport = openAfterProcessingCheckbox.isSelected();
        openWithBox.setEnabled (openAfterProcessingCheckbox.isSelected ());
      });
      // The listener is already attached, so a stored true fires it and sets openAfterExport. A
      // stored false fires nothing and leaves the ExportSettings starting value.
      openAfterProcessingCheckbox.setSelected (settings.getBoolean ("openAfterExport"));

      panel.add(openAfterProcessingCheckbox, multiAsideComponentConstraints);
      openWithBox.setEnabled (settings.getBoolean ("openAfterExport"));
    } else {
      // In temp-file mode the export is always opened, so the flag is forced true and the app box
      // stays enabled.
      options.openAfterExport = true;
      openWithBox.setEnabled(true);
    }
    // Registered before the initial setSelectedItem below, so that selection updates
    // options.target only if it changes the box's item.
    openWithBox.addItemListener ((e) -> {
      options.target = (ExportTargetApp) openWithBox.getSelectedItem ();
    });
    ExportFcpXmlAction.log.debug ("Previously used application: {}", settings.getString ("applicationBundleID"));
    // Temp-file mode takes the target from the action's override by name; otherwise it uses the
    // last stored bundle ID.
    if (action.useTempFile) {
      options.target = ExportTargetApp.fromName (action.bundleIdOverride);
    } else {
      options.target = ExportTargetApp.fromBundleId (settings.getString ("applicationBundleID"));
    }
    // A target not among the offered choices shows DEFAULT in the box. options.target is replaced
    // only if that selection actually changes the item.
    if (openWithChoices.contains (options.target)) {
      openWithBox.setSelectedItem (options.target);
    } else {
      openWithBox.setSelectedItem (ExportTargetApp.DEFAULT);
    }

    panel.add (UI.createFormLabel (Resources.getString ("ExportFcpXmlDialog.Lables.OpenWith")), labelConstraints2);
    panel.add (openWithBox, componentConstraints);
  }

  /**
   * Returns the live settings object, not a copy.
   */
  protected ExportSettings getOptions () {
    return this.options;
  }

  @Override
  protected void onOk () {

    // Persists the choices under the same keys layoutContent read, so the next export starts from
    // them. This happens before BaseDialog's own OK handling.
    settings.putString ("updateBehaviour", options.mediaSettings.updateBehaviour.toString ());
    settings.putBoolean ("includeSubclips", options.mediaSettings.includeSubclips);
    settings.putBoolean ("openAfterExport", options.openAfterExport);
    ExportFcpXmlAction.log.debug ("Application bundleID stored: {}", options.target.bundleId);
    settings.putString ("applicationBundleID", options.target.bundleId);

    super.onOk ();
  }

  @Override
  protected Object getResult () {
    // The result is the same ExportSettings instance the listeners have been editing.
    return this.getOptions ();
  }
}

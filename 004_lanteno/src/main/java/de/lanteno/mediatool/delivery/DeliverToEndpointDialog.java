/*
 * Collects delivery settings for one endpoint and returns them as DeliveryOptions when the dialog
 * closes. Every control is bound to a property of the shared TransferContext, so the settings
 * object holds the state rather than the widgets; getResult turns it into options and onClose
 * releases it. Project endpoints get a reduced form: no comments field, no sidecar or send-media
 * options, and a destination that is chosen through ConnectWorker's folder browser. validateInput
 * runs again whenever the destination path, the send-media checkbox or the delivery mode changes,
 * and decides whether OK is enabled.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;

import de.lanteno.media.components.transcoding.QualityFilter;
import de.lanteno.media.components.transfer.project.ProjectSource;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.chooser.FolderBrowserBuilderFactory;
import de.lanteno.mediatool.filenaming.FileNaming;
import de.lanteno.mediatool.filenaming.FileNamingDialogFactory;
import de.lanteno.content.FsPath;

import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.TextLayouts;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javafx.beans.binding.Bindings;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliverToEndpointDialog extends ButtonDialog {
  /**
   * Package-visible so ConnectWorker can log through it.
   */
  Logger logger = LoggerFactory.getLogger(DeliverToEndpointDialog.class);

  private Window owner;
  /**
   * Shared with ConnectWorker, which reads the endpoint and destination path and writes the chosen
   * destination back.
   */
  TransferContext settings;
  /**
   * Builds the folder browser that ConnectWorker shows after connecting.
   */
  FolderBrowserBuilderFactory endpoint;
  private FileNamingDialogFactory dialogFactory;
  private JPanel optionsPanel;
  private JButton showOptionsButton;

  @Inject
  public DeliverToEndpointDialog(Window owner, TransferContext settings, FolderBrowserBuilderFactory endpoint, FileNamingDialogFactory dialogFactory) {
    super(owner, Resources.formatText("DeliverToEndpointDialog.Title",
            settings.getEndpoint().getName()
        ),
        DialogOption.OK_BUTTON
        , DialogOption.CANCEL_BUTTON
        , DialogOption.SHORT_MESSAGE);
    this.owner = owner;
    this.settings = settings;
    this.endpoint = endpoint;
    this.dialogFactory = dialogFactory;
    this.setOkButtonText(Resources.getString("DeliverToEndpointDialog.Buttons.StartDelivery"));
  }

  @Override
  protected void buildContent(Container contentPane) {
    // Decides which rows are built and is passed to ConnectWorker as its updateDestination
    // argument.
    final boolean isProject = settings.getEndpoint() instanceof ProjectSource;

    JTextField tf;

    // Nine-column grid; labels below span 2 columns and fields span 4.
    contentPane.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.columns(9)));

    contentPane.add(UI.createFormLabel(Resources.getString("DeliverToEndpointDialog.Labels.TitleProject")), UI
        .rightAlignedNoGap().span(2));

    tf = new JTextField();
    Bindings2.bind(tf, settings.titleProperty());
    contentPane.add(tf, "growx, span 4, wrap");

    if (!isProject) {
      contentPane.add(UI.createFormLabel(Resources.getString("DeliverToEndpointDialog.Labels.Comments")), UI
          .rightAlignedNoGap().span(2));
      JTextArea ta = new JTextArea();
      ta.setRows(3);
      ta.setLineWrap(true);
      ta.setWrapStyleWord(true);
      Bindings2.bind(ta, settings.commentsProperty());

      contentPane.add(new JScrollPane(ta), "growx, span 4, wrap");
    }

    contentPane.add(UI.createFormLabel(Resources.getString("DeliverToEndpointDialog.Labels.DestinationFolder")), UI
        .rightAlignedNoGap().span(2));

    tf = new JTextField();
    // the destination can only be typed in when the endpoint is not a project
    tf.setEditable(!isProject);
    tf.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
    Bindings2.bind(tf, settings.destinationFolderProperty());
    // Only the path triggers validation, not the displayed folder text; ConnectWorker writes the
    // path after a folder is picked.
    settings.destinationPathProperty().addListener((ev, oldVal, newVal) -> {
      validateInput();
    });
    contentPane.add(tf, "growx, span 4");

    JButton b = new JButton(Resources.getString("DeliverToEndpointDialog.Buttons.Select"));
    b.addActionListener(ev -> {
      // A new worker per click, since a SwingWorker can execute only once.
      new ConnectWorker(this, isProject).execute();
    });

    contentPane.add(b, "wrap");

    JLabel l = new JLabel(Resources.getString("DeliverToEndpointDialog.Labels.DeliveryOptions"));
    contentPane
        .add(
            l,
            new CC().newline(String.valueOf(LayoutConstants.UNRELATED_GAP
                + LayoutConstants.RELATED_GAP + 5)).span(2));
    l.addMouseListener(new EndpointDialogMouseListener(this, contentPane));

    showOptionsButton = new JButton(Resources.getString("DeliverToEndpointDialog.Labels.ShowOptions"));
    StyleClasses.addStyleClasses(showOptionsButton, StyleClass.NAKED);
    contentPane.add(showOptionsButton, new CC().span().alignX("right").wrap(String.valueOf(LayoutConstants.RELATED_GAP + 1)));

    contentPane.add(new JSeparator(JSeparator.HORIZONTAL),
        new CC().wrap().span().growX().gapBottom(String.valueOf(LayoutConstants.UNRELATED_GAP)));

    optionsPanel = new JPanel(new MigLayout(LayoutConstants.panelLayout(), LayoutConstants.columns(9)));

    JCheckBox cb = new JCheckBox(Resources.getString("DeliverToEndpointDialog.Labels.CreateDeliveryFolder"));
    Bindings2.bind(cb, settings.createDeliveryFolderProperty());
    optionsPanel.add(cb, "sizegroup option, span 4");

    @SuppressWarnings({ "rawtypes", "unchecked" })
    JComboBox<DeliveryFolderNaming> cb1 = new JComboBox<>(new SelectableListModel(settings.getDeliveryFolderNamings()));
    ComboBoxSupport.setLabels(cb1, DeliveryFolderNaming::getLabel);
    Bindings2.bind(cb1, settings.deliveryFolderNamingProperty());
    // Fills the rest of the row beside the create-delivery-folder checkbox.
    optionsPanel.add(cb1, "sizegroup option, align right, span, wrap");

    cb = new JCheckBox(Resources.getString("DeliverToEndpointDialog.Labels.GenerateAndUploadClipList"));
    Bindings2.bind(cb, settings.clipListProperty());
    optionsPanel.add(cb, "sizegroup option, span, wrap");

    cb = new JCheckBox(Resources.getString("DeliverToEndpointDialog.Labels.GenerateAndUploadShotList"));
    Bindings2.bind(cb, settings.shotListProperty());
    optionsPanel.add(cb, "sizegroup option, span, wrap");

    cb = new JCheckBox(Resources.getString("DeliverToEndpointDialog.Labels.AddDescriptiveMetaData"));
    Bindings2.bind(cb, settings.descriptiveMetadataProperty());
    // Without a project the metadata box shares its row with the sidecar box added next; for
    // projects it takes the whole row.
    if (!isProject) {
      optionsPanel.add(cb, "sizegroup option, span 4");
    } else {
      optionsPanel.add(cb, "sizegroup option, span, wrap");
    }

    if (!isProject) {
      cb = new JCheckBox( Resources.getString("DeliverToEndpointDialog.Labels.SendDescriptiveMetaDataAsSidecarFiles"));
      Bindings2.bind(cb, settings.sidecarFilesProperty());
      // Sidecar files can be chosen only while descriptive metadata is enabled.
      Bindings2.bindEnabled(cb, settings.descriptiveMetadataProperty());
      optionsPanel.add(cb, "sizegroup option, align right, span, wrap");
    }

    cb = new JCheckBox(Resources.getString("DeliverToEndpointDialog.Labels.AddFCPXXML"));
    Bindings2.bind(cb, settings.fcpxxmlProperty());
    optionsPanel.add(cb, "sizegroupy option, span, wrap");

    cb = new JCheckBox(Resources.getString("DeliverToEndpointDialog.Labels.AddFCPXML"));
    Bindings2.bind(cb, settings.fcpxmlProperty());
    optionsPanel.add(cb, "sizegroupy option, span, wrap");

    if (!(isProject)) {
      cb = new JCheckBox(Resources.getString("DeliverToEndpointDialog.Labels.SendMediaFiles"));
      Bindings2.bind(cb, settings.sendMediaFilesProperty());
      optionsPanel.add(cb, "sizegroupy option, span, wrap");

      // The subclip check in validateInput depends on sending media, so toggling this box
      // validates again.
      cb.addActionListener(ev -> {
        validateInput();
      });
    }

    JComboBox<DeliveryMode> cb2 = new JComboBox<>( DeliveryMode.values());
    ComboBoxSupport.setLabels(cb2, mode -> (Resources.getString("DeliverToEndpointDialog.Labels.DeliveryMode." + mode.getKey())));
    Bindings2.bind(cb2, settings.deliveryModeProperty());

    if (!isProject) {
      // For projects this binding is not made, since there is no send-media checkbox to follow.
      Bindings2.bindEnabled(cb2, settings.sendMediaFilesProperty());
    }

    optionsPanel.add(cb2, "sizegroup option, span 4");
    cb2.addActionListener(ev -> {
      validateInput();
    });

    JComboBox<QualityFilter> cb3 = new JComboBox<>( new SelectableListModel(settings.getQualityFilters()));
    Bindings2.bind(cb3, settings.qualityFilterProperty());
    // This combo and the file-naming button further down follow the transcoding flag.
    Bindings2.bindEnabled(cb3, settings.transcodingEnabledProperty());

    ComboBoxSupport.setLabels(cb3, filter -> (filter == null ? null : filter.getName()));


    optionsPanel.add(cb3, "sizegroup option, align right, span, wrap");

    JLabel fileNameExampleLabel = new JLabel();
    fileNameExampleLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
    Bindings2.bind(fileNameExampleLabel, Bindings.concat(Resources.getString("FileNamingForm.Labels.FileNameExample") + ": ",
        Bindings.createStringBinding(() -> TextLayouts
                .abbreviate(settings.fileNameExampleBinding().getValue(), getFontMetrics(fileNameExampleLabel.getFont()), contentPane.getWidth() / 2)
               , settings.fileNameExampleBinding() ) ));

    b = new JButton(Resources.getString("DeliverToEndpointDialog.Buttons.TranscodingFileNaming"));
    b.addActionListener(ev -> {

      FileNaming naming = settings.getFileNaming();

      DialogResult result = dialogFactory.newBuilder().withNamingContext(settings.getNamingContext()).withFileNaming(naming)
          .withOwner(this).withTitle(Resources.getString("DeliverToEndpointDialog.Dialogs.FileNamingDialog.Title"))
          .build().showDialog();

      // Only OK stores the naming back; on cancel setFileNaming is not called.
      if (result == DialogResult.OK) {
        settings.setFileNaming(naming);
      }
    });
    Bindings2.bindEnabled(b, settings.transcodingEnabledProperty());

    optionsPanel.add(fileNameExampleLabel, "span, split, align right");
    optionsPanel.add(b);

    // Options start hidden; showOptionsButton toggles them.
    optionsPanel.setVisible(false);

    contentPane.add(optionsPanel);

    showOptionsButton.addActionListener(ev -> {
      toggleOptions(contentPane);
    });

    // Runs once so the OK button and message match the initial settings.
    validateInput();
  }

  private void toggleOptions(Container contentPane) {
    // Flips the panel, swaps the button label between the HideOptions and ShowOptions keys, then
    // repacks later on the event queue, after the revalidate call, and recentres on the owner.
    boolean visible = !optionsPanel.isVisible();
    optionsPanel.setVisible(visible);
    showOptionsButton.setText(Resources.getString("DeliverToEndpointDialog.Labels." + ( visible ? "HideOptions" : "ShowOptions") ) );
    contentPane.revalidate();
    SwingUtilities.invokeLater(() -> { UI.packWindow(contentPane); setLocationRelativeTo(owner); });
  }

  private void validateInput() {
    // Checked first, so asking for subclips when none exist disables OK whatever the destination
    // path is.
    if (settings.isSendMediaFiles()
        && DeliveryMode.SUBCLIPS.equals(settings.getDeliveryMode())
        && !settings.hasSubclips()) {
      setMessage(Resources.getString("DeliverToEndpointDialog.Labels.NoSubclipsAvailable"));
      setOkEnabled(false);
    } else {

      // a project endpoint needs a destination path with at least one segment
      final boolean isProject = settings.getEndpoint() instanceof ProjectSource;

      String f = settings.destinationPathProperty().get();
      FsPath path = (Strings.isNullOrEmpty(f) == false ? FsPath.parse(f) : null);

      // For example, a project with destination "" gives path null and disables OK, while a
      // non-project endpoint passes with any path or none.
      if (isProject && (path == null || path.getDepth() < 1)) {
        setMessage(Resources.getString("DeliverToEndpointDialog.Labels.PathNotValid"));
        setOkEnabled(false);
      } else {
        clearMessage();
        setOkEnabled(true);
      }
    }
  }

  @Override
  public void pack() {
    super.pack();
    // Recomputes the abbreviated file-name example now that the pane has its packed width.
    settings.fileNameExampleBinding().invalidate();
  }

  @Override
  protected void onClose() {
    settings.release();
    super.onClose();
  }

  protected DeliveryOptions getOptions() {
    // Builds new options from the current settings on each call.
    return settings.createOptions();
  }

  @Override
  protected Object getResult() {
    return getOptions();
  }

}

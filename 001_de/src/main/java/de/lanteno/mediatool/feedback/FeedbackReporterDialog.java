/*
 * Builds the modal feedback form, binds its fields to the presenter's FeedbackModel, and either
 * sends the report or saves it as a zip file. The constructor sets up the dialog buttons and the
 * save button, buildContent lays out the form and registers the email validator, and onOk checks
 * the email before sending. Both sending and saving show the LoadingOverlay glass pane while the
 * presenter's asynchronous call runs, and hide it on success or failure. buildContent must run
 * before onOk, because emailField and emailValidator are only assigned there.
 */
package de.lanteno.mediatool.feedback;

import com.google.common.base.Strings;

import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.EmailValidator;
import de.lanteno.mediatool.validation.ValidationContextFactory;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.ValidationPanel;
import de.lanteno.mediatool.validation.Validations;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LabeledComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXTextArea;
import org.jdesktop.swingx.JXTextField;

class FeedbackReporterDialog extends ButtonDialog<Void> {

	/**
	 * Supplies the form model, the last save location, the suggested file name and the
	 * asynchronous send and save operations.
	 */
	private final FeedbackPresenter feedbackModel;
	private final LoadingOverlay glassPane;
	private final ValidationContextFactory feedbackFactory;

	/**
	 * Messages shown by the ValidationPanel; onOk clears each of them before checking again.
	 */
	private final ObservableList<ValidationMessage> validators = Validations.list();
	/**
	 * Its label is looked up through the component name "email", so it stays tied to the email
	 * row.
	 */
	private ValidationMessage emailValidator;

	private JXTextField emailField;

	@Inject
	public FeedbackReporterDialog(final Window win, final FeedbackPresenter presenter, final ValidationContextFactory factory) {
		super(win, Resources.getText("ShowFeedbackReporter.Title"), ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON);
		this.feedbackModel = presenter;
		this.feedbackFactory = factory;

		setOkText(Resources.getText("ShowFeedbackReporter.OK"));
		glassPane = new LoadingOverlay();
		setGlassPane(glassPane);

		JButton saveAsZipButton = new JButton(
				Resources.formatText("Actions.Ellipsify", Resources.getText("ShowFeedbackReporter.Labels.Save")));
		// Saving does not go through validation, so a report can be saved as a zip even with an
		// empty or invalid email.
		saveAsZipButton.addActionListener((e) -> {
			final String lastLoc = presenter.getLastLocation();
			final FileDialog dialog = UI.createFileDialog(FeedbackReporterDialog.this);
			dialog.setTitle(Resources.getText("ShowFeedbackReporter.Title.Save"));
			dialog.setMode(FileDialog.SAVE);
			// lastLoc is treated as a file path, so the chooser opens in that file's folder; with
			// no earlier save the platform default folder is kept.
			if (lastLoc != null) {
				dialog.setDirectory(new File(lastLoc).getParent());
			}
			dialog.setFile(presenter.buildFileName());
			// The filter only limits which existing files are listed; the chosen name is passed on
			// unchanged.
			dialog.setFilenameFilter((d, name) -> name.endsWith(".zip"));
			dialog.setVisible(true);
			final String chosenFile = dialog.getFile();
			// getFile returns null when the user cancels the file dialog, and then nothing is
			// saved.
			if (chosenFile == null) {
				return;
			}
			glassPane.setVisible(true);
			// The overlay is hidden in both outcomes; a successful save also calls cancel(), while
			// a failure keeps the dialog open and shows a warning.
			presenter.saveReport(dialog.getDirectory(), chosenFile).thenAccept((v) -> {
				glassPane.setVisible(false);
				cancel();
			}).exceptionally((e2) -> {
				glassPane.setVisible(false);
				JOptionPane.showMessageDialog(FeedbackReporterDialog.this,
						Resources.getText("ShowFeedbackReporter.Errors.SavingFeedBack.Message"),
						Resources.getText("ShowFeedbackReporter.Errors.SavingFeedBack.Title"), JOptionPane.WARNING_MESSAGE);
				// Returning null completes the recovery stage normally, so the failure is not
				// passed further down the chain.
				return null;
			});
		});
		addComponent(saveAsZipButton, ButtonPosition.LEFT);
		setButtonStates(presenter.getBusyState());
	}

	@Override
	protected void buildContent(final Container contentPanel) {
		final FeedbackModel feedbackData = feedbackModel.getModel();

		// state
		this.emailField = new JXTextField();
		// The name "email" is the key that form.findByComponentName uses below to find this row's
		// label; changing one without the other leaves the validation message without a label.
		emailField.setName("email");
		emailField.setPrompt(Resources.getText("ShowFeedbackReporter.Labels.Email"));
		Bindings2.textBinding(emailField, feedbackData.getEmail());
		JXTextArea messageField = new JXTextArea();
		messageField.setRows(3);
		messageField.setLineWrap(true);
		messageField.setWrapStyleWord(true);
		Bindings2.textBinding(messageField, feedbackData.getMessage());
		JCheckBox logFileCheckBox = new JCheckBox(Resources.getText("ShowFeedbackReporter.Labels.AttachLogs"));
		Bindings2.toggleSelectedBinding(logFileCheckBox, feedbackData.getIncludeLogs());
		JCheckBox allLogsCheckBox = new JCheckBox(Resources.getText("ShowFeedbackReporter.Labels.AttachAllLogs"));
		Bindings2.toggleSelectedBinding(allLogsCheckBox, feedbackData.getAllLogs());
		// The all-logs box is enabled only while the attach-logs option is on.
		Bindings2.componentEnabledBinding(allLogsCheckBox, feedbackData.getIncludeLogs());
		JCheckBox threadDumpCheckBox = new JCheckBox(Resources.getText("ShowFeedbackReporter.Labels.AttachThreadDump"));
		Bindings2.toggleSelectedBinding(threadDumpCheckBox, feedbackData.getThreadDump());
		JTextComponent footerText = TextComponents.newTextAreaWithText(Resources.getText("ShowFeedbackReporter.Labels.Explanation"));
		footerText.setFocusable(false);
		footerText.setForeground(ThemeConstants.MID_GRAY);

		// The panel gets a constant false updating flag and the shared validators list, which is
		// filled only after the form is built.
		ValidationPanel validationPanel = feedbackFactory.createModule()
				.setUpdating(new SimpleBooleanProperty(false))
				.setMessages(validators)
				.get();

		// view
		final FormComponents form = FormBuilder
				.builder()
				.withLayout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
				.withContainer(contentPanel)
				.withBorder(true)
				.withResources(Resources.getFactory())
				.addRow(new JLabel(Resources.getText("ShowFeedbackReporter.Texts.Description")))
				.addRow("ShowFeedbackReporter.Labels.Description", messageField, WidthSize.FULL)
				.addRow("Email", emailField, WidthSize.L)
				.addComponents(logFileCheckBox, allLogsCheckBox, threadDumpCheckBox)
				.addRow(null, footerText, WidthSize.FULL)
				.addRow(null, validationPanel, WidthSize.FULL)
				.build();

		// orElse(null) covers a form that has no component named "email".
		emailValidator = new ValidationMessage(emailField,
				form.findByComponentName("email").map(LabeledComponents::getLabel).orElse(null));

		// control
		validators.addAll(emailValidator);

	}

	@Override
	protected void onOk() {
		// Clearing first removes the errors from an earlier OK press before the new checks run.
		validators.forEach(ValidationMessage::clear);

		final String email = emailField.getText();
		// An empty or invalid email sets an error, moves focus to the field and returns, so
		// nothing is sent and the dialog stays open.
		if (Strings.isNullOrEmpty(email)) {
			emailValidator.error(Resources.getText("ShowFeedbackReporter.Validation.Email.NotEmpty"));
			emailField.requestFocusInWindow();
			return;
		} else if (!EmailValidator.isValid(email)) {
			emailValidator.error(Resources.getText("ShowFeedbackReporter.Validation.Email.Valid"));
			emailField.requestFocusInWindow();
			return;
		}

		// The overlay stays visible until sendFeedback completes, whichever way it ends.
		glassPane.setVisible(true);
		feedbackModel.sendFeedback().thenAccept((v) -> {
			glassPane.setVisible(false);
			// The confirmation appears only when this optional flag is set. It is queued with
			// invokeLater and parented to the owner window, because super.onOk() follows right
			// after.
			if (Resources.getOptionalBoolean("de.lanteno.mediatool.feedbackReporterDialog.displayConfirmation")) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getOwner(),
						Resources.getText("ShowFeedbackReporter.Messages.SendingFeedBack.Message"),
						Resources.getText("ShowFeedbackReporter.Messages.SendingFeedBack.Title"), JOptionPane.INFORMATION_MESSAGE));
			}
			super.onOk();
		}).exceptionally((t) -> {
			glassPane.setVisible(false);
			// A send failure leaves the dialog open with the entered data, so the user can retry
			// or save the report instead.
			JOptionPane.showMessageDialog(FeedbackReporterDialog.this,
					Resources.getText("ShowFeedbackReporter.Errors.SendingFeedBack.Message"),
					Resources.getText("ShowFeedbackReporter.Errors.SendingFeedBack.Title"), JOptionPane.WARNING_MESSAGE);
			return null;
		});
	}

}

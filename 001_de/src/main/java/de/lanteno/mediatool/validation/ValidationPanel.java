/*
 * Swing panel that shows a summary line and, when there are two or more problems, a bulleted list
 * of every invalid message from the injected ValidationState. run builds the components and then
 * subscribes to the state's updating flag and message list. Every change goes through refresh,
 * which debounces into refreshSummary. While updating is true, the summary is replaced by an
 * updating text through a second runner. refreshSummary also colors each message's secondary
 * component and repacks the window when the number of invalid messages changes.
 */
package de.lanteno.mediatool.validation;

import de.lanteno.base.ThrowingTask;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.DebouncedRunner;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.plaf.dark.UI;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationPanel extends JPanel implements ThrowingTask {
	private static Logger LOG = LoggerFactory.getLogger(ValidationPanel.class);

	public static final Icon errorIcon = SwingResources.getIcon("exclamation-triangle",Size.SMALL,ThemeConstants.RED);
	public static final Icon warningIcon = SwingResources.getIcon("exclamation-triangle",Size.SMALL,ThemeConstants.ORANGE);


	@Inject private ValidationState model;

	private ListenerGroup bindings = null;
	
	private JLabel summaryLabel;

	/**
	 * Uses a debounce delay of 800, where the summary runner uses 0.
	 */
	private DebouncedRunner updatingRefresher = new DebouncedRunner(this::showUpdating, 800);
	private DebouncedRunner summaryRefresher = new DebouncedRunner(this::refreshSummary, 0);
	
	private JTextArea messagesArea;

	/**
	 * Number of invalid messages at the last refresh. It starts at 0, so the first refresh that
	 * finds any problem repacks the window.
	 */
	private int messageCount;

	@Override
	public void run() {
		setName("validationMessage");
        
		setLayout(new MigLayout(
				LayoutConstants.createLayout(), 
                LayoutConstants.createRowsSpec(8)));
		summaryLabel = new JLabel();
		summaryLabel.setIconTextGap(6);
		summaryLabel.setName("summary");
		summaryLabel.setText(" ");
		add(summaryLabel, "span 8");
		messagesArea = (JTextArea)TextComponents.newTextArea();
		messagesArea.setVisible(false);
		messagesArea.setName("messages");
		messagesArea.setForeground(ThemeConstants.LIGHT_GRAY);
		add(messagesArea, "newline,span 8, growx,wmin pref");
		// Runs before the listeners are bound, so the panel reflects the state present at build
		// time. The model must already be injected here, because refreshSummary dereferences it.
		refresh();
		
		bindings = ListenerGroup.addChangeListener(bindings, model.getUpdating(), (observable,oldValue,newValue) -> refresh());
		bindings = ListenerGroup.addListChangeListener(bindings, model.getMessages(), (c)-> refresh());
	}

	private void showUpdating() {
		if(model != null && model.getUpdating() != null && model.getUpdating().getValue()) {
			LOG.debug("Setting updating status");
			summaryLabel.setForeground(ThemeConstants.LIGHT_GRAY_HALF);
			summaryLabel.setIcon(null);
			summaryLabel.setText(Resources.formatText("Updating"));
			summaryLabel.setVisible(true);
		}
	}

	private void refresh() {
		summaryRefresher.trigger();
	}
	
	private void refreshSummary() {
		// While updating is true, the summary is not evaluated and the updating text is scheduled
		// instead. The flag's change listener triggers a full refresh once it turns false.
		if(model.getUpdating().getValue()) {
			updatingRefresher.trigger();
			return;
		}
		List<ValidationMessage> errors = model.getMessages().stream().filter(p -> p.getSeverity() == Severity.ERROR).collect(Collectors.toList());
		List<ValidationMessage> warnings = model.getMessages().stream().filter(p -> p.getSeverity() == Severity.WARNING).collect(Collectors.toList());
		List<String> invalids = model.getMessages().stream().filter(p -> !p.isValid()).map(ValidationMessage::getMessage).collect(Collectors.toList());
		boolean hasErrors = errors.size() > 0;
		boolean hasWarnings = warnings.size() > 0;
		int invalidCount = invalids.size();
		// Every error or warning is also not valid, so invalids has at least one entry in this
		// branch and invalids.get(0) below has an element.
		if(hasErrors || hasWarnings) {
			summaryLabel.setVisible(true);
			String sumText;
			if(hasErrors) {
				summaryLabel.setIcon(errorIcon);
				summaryLabel.setForeground(ThemeConstants.RED);
				if(hasWarnings) {
					sumText = Resources.formatText("ErrorAndWarningCount",errors.size(),warnings.size());
				} else {
					sumText = Resources.formatText("ErrorCount",errors.size());
				}
			} else /*hasWarnings*/ {
				summaryLabel.setIcon(warningIcon);
				summaryLabel.setForeground(ThemeConstants.ORANGE);
				sumText = Resources.formatText("WarningCount",warnings.size());
			}
			LOG.debug("Updating summary: {}",sumText);
			// With two or more problems, the label shows the count text and the area lists each
			// one; for example, messages A and B give 2 rows and the text "- A\n- B". With a
			// single problem, the label shows that message itself.
			if(invalidCount > 1) {
				summaryLabel.setText(sumText);
				messagesArea.setVisible(true);
				messagesArea.setRows(invalidCount);
				messagesArea.setText("- " + String.join("\n- ", invalids));
			} else {
				summaryLabel.setText(invalids.get(0));
				messagesArea.setVisible(false);
				messagesArea.setText("");
			}
		} else {
			summaryLabel.setIcon(null);
			summaryLabel.setText(" ");
			summaryLabel.setForeground(ThemeConstants.LIGHT_GRAY);
			messagesArea.setVisible(false);
			messagesArea.setText("");
		}
		// Runs in every case, so a cleared message also resets its secondary component to the
		// neutral gray.
		model.getMessages().stream().forEach(msg -> {
			JComponent secondaryComponent = msg.getSecondaryComponent();
			if(secondaryComponent != null) {
				switch (msg.getSeverity()) {
				case WARNING:
					secondaryComponent.setForeground(ThemeConstants.ORANGE);
					break;
				case ERROR:
					secondaryComponent.setForeground(ThemeConstants.RED);
					break;
				default:
					secondaryComponent.setForeground(ThemeConstants.LIGHT_GRAY);
				}
			}
		});
		// Repack the window only when the number of shown message rows changed
		if(messageCount != invalidCount) {
			messageCount = invalidCount;
			// Packing is deferred with invokeLater so that it runs after the label and area
			// changes made in this pass.
			SwingUtilities.invokeLater(() -> UI.packWindow(this));
		}
	}
}

/*
 * Resizable dialog showing a read-only, word-wrapped text. It starts with a header giving the
 * application title, version view and MediaTool.buildVersion, followed by SystemReport.buildReport
 * for the about dialog's settings.
 */
package de.lanteno.mediatool;

import de.lanteno.base.LineSeparators;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

class ConfigDetailsDialog extends BaseDialog<Void> {
	
	final ConfigDetailsActionListener parent;
	
	ConfigDetailsDialog(final ConfigDetailsActionListener parent, final Window owner, final String title, final DialogOption... options) {
		super(owner, title, options);
		this.parent = parent;
	}
	
	@Override
	protected void layoutContent(final Container contentPane) { //NO_UCD
		contentPane.setLayout(new MigLayout(new LC().fill()));
		
		final StringBuilder sb = new StringBuilder();
		sb.append("Application: ");
		sb.append(parent.aboutDialog.versionInfo.title());
		sb.append(" ");
		sb.append(parent.aboutDialog.versionInfo.createView());
		sb.append(" (");
		sb.append(MediaTool.buildVersion);
		sb.append(")");
		// The header reads "Application: <title> <version> (<build>)" and is followed by two
		// separators, leaving one blank line before the report.
		sb.append(LineSeparators.lineSeparator(2));
		
		final JTextArea textArea = new JTextArea(sb.toString() + SystemReport.buildReport(parent.aboutDialog.settings));
		
		textArea.setColumns(100);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		
		final JScrollPane scrollPane = new JScrollPane(textArea);
		
		// When the window opens, the listener scrolls the pane back to its top so the report is
		// read from the start.
		addWindowListener(new ConfigDetailsWindowListener(this, scrollPane));
		
		// The pane asks for a height of 400 and grows with the resizable dialog.
		contentPane.add(scrollPane, new CC().height("400").grow().push());
	}
}

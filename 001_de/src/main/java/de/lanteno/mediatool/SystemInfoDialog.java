/*
 * Shows read-only system information in a scrollable text area that fills the dialog. The text
 * starts with the app name, the createWindow().toFullString() value and the build number in
 * parentheses. Two line separators follow, then the report SystemInfoReport builds from the data
 * store, the mount point registry and the index control.
 */
package de.lanteno.mediatool;

import de.lanteno.base.LineSeparators;
import de.lanteno.datastore.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

class SystemInfoDialog extends ButtonDialog<Void> {

	/**
	 * These four sources are read only when the content is built, not in the constructor.
	 */
	final SwingApplication appInfo;
    final DataStore licenseInfo;
    final MountPointRegistry mediaInfo;
    final IndexControl statusInfo;
	final AboutDialog owner;

	SystemInfoDialog(AboutDialog owner, Window parent, String title, ButtonType[] types, 
                     SwingApplication appInfo, DataStore licenseInfo, MountPointRegistry mediaInfo,
                     IndexControl statusInfo) {
		super(parent, title, types);
		this.owner = owner;
		this.appInfo = appInfo;
		this.licenseInfo = licenseInfo;
		this.mediaInfo = mediaInfo;
		this.statusInfo = statusInfo;
	}

	@Override
	protected void buildContent(Container container) {
		// A BorderLayout without gaps lets the scroll pane fill the whole content area.
		container.setLayout(new BorderLayout(0, 0));
		
		StringBuilder infos = new StringBuilder();
		// The first line reads "Application: <name> <version> (<build>)".
		infos.append("Application: ");
		infos.append(this.appInfo.getAppName());
		infos.append(" ");
		infos.append(this.appInfo.createWindow().toFullString());
		infos.append(" (");
		infos.append(MediaTool.buildNumber);
		infos.append(")");
		infos.append(LineSeparators.repeat(2));
		infos.append(SystemInfoReport.buildReport(this.licenseInfo, this.mediaInfo, this.statusInfo));
		
		// The area is sized at 80 columns by 30 rows.
		JTextComponent text = TextComponents.newConfigurableTextArea(infos.toString(), 80, 30, true, false);
		// Tags the text area with the style class used for dialog root content.
		StyleClasses.addStyleClasses(text, StyleClass.IS_DIALOG_ROOT_CONTENT);
		
		container.add(new JScrollPane(text), BorderLayout.CENTER);
	}
}

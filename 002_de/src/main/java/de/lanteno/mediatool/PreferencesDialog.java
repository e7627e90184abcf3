/*
 * Modeless preferences dialog with one tabbed pane holding six panels in fixed order: general,
 * video player, tags, conversion, removable devices and advanced. The constructor only stores the
 * stores and managers it receives, and layoutContent builds a fresh panel for each tab from them.
 * The advanced and removable-device panels write each change straight to settings through their
 * listeners. The only button is the OK button, relabeled as close.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.actions2.PlayOnOpenPanel;
import de.lanteno.mediatool.dialogs.TagsPanel;
import de.lanteno.mediatool.transcoding.PresetsPanel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.storage.DataStore;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// NO_UCD (use private)
public class PreferencesDialog extends BaseDialog<Void> {

	private final MetadataStore tagContext;
	private final DataStore settings;
	private static final Logger log = LoggerFactory.getLogger(PreferencesDialog.class.getName());
	private final PresetManager conversionSettings;
	private final SwingApplication appContext;
	private final FeatureToggles videoSettings;

	public PreferencesDialog(final Window owner, final SwingApplication appContext, final FeatureToggles videoSettings, final MetadataStore tagContext, final DataStore settings,
			final PresetManager conversionSettings) {

		// MODELESS leaves other windows usable while preferences are open.
		super(owner, Resources.getString("PreferencesDialog.Title"), Dialog.ModalityType.MODELESS, DialogOption.OK_BUTTON);
		this.appContext = appContext;
		this.videoSettings = videoSettings;
		this.settings = settings;
		this.conversionSettings = conversionSettings;
		this.tagContext = tagContext;
		setOkText(Resources.getString("PreferencesDialog.Buttons.Close"));
	}

	@Override
	protected void layoutContent(final Container contentPane) {

		contentPane.setLayout(new BorderLayout());

		final JTabbedPane tabs = new JTabbedPane();

		// In the center of the BorderLayout, the tabbed pane takes the whole content area.
		contentPane.add(tabs, BorderLayout.CENTER);

		{
			final JPanel panel = new GeneralPreferencesPanel(appContext);
			// The order of addTab calls is the tab order users see. Titles come from the localized
			// PreferencesDialog.Tabs keys.
			tabs.addTab(Resources.getString("PreferencesDialog.Tabs.General"), panel);
		}
		{
			final JPanel panel = new PlayOnOpenPanel(settings, videoSettings);
			tabs.addTab(Resources.getString("PreferencesDialog.Tabs.VideoPlayer"), panel);
		}
		{
			final JPanel panel = new TagsPanel(tagContext);
			tabs.addTab(Resources.getString("PreferencesDialog.Tabs.Tags"), panel);
		}
		{
			final JPanel panel = new PresetsPanel(conversionSettings, settings);
			tabs.addTab(Resources.getString("PreferencesDialog.Tabs.Conversion"), panel);
		}
		{
			// The removable-devices and advanced panels get the same settings and videoSettings
			// objects, and their checkboxes and fields write into that shared store.
			final JPanel panel = new RemovableDevicesPanel(settings, videoSettings);
			tabs.addTab(Resources.getString("PreferencesDialog.Tabs.RemovableDevices"), panel);
		}

		{
			final JPanel panel = new AdvancedPreferencesPanel(settings, videoSettings);
			tabs.addTab(Resources.getString("PreferencesDialog.Tabs.Advanced"), panel);
		}
	}

}

/*
 * Shows and edits the sample metadata of one or more selected files. The constructor reduces the
 * files' tags to those that all files share with equal values. It copies them into the editable
 * tags map, which backs the tag table. The cut, paste, add and double-click edit actions change
 * that map. Pressing OK starts a background worker that writes the tags back to each file
 * according to the edit mode, along with the description when there is one file.
 */
package de.lanteno.mediatool.sampledb;

import static de.lanteno.mediatool.Resources.getString;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.metadata.sample.SampleMetadata;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleInfoDialog extends BaseDialog<Void> {

	Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Sorted by key, so table row n is always the nth entry in key order, which entryAt depends
	 * on.
	 */
	Map<String, String> tags = new TreeMap<String, String>();
	/**
	 * Tags shared by every sample with equal values; used only to seed the tags map.
	 */
	private Map<String, String> commonTags = new TreeMap<String, String>();
	final Selection<RegularFile> samples;
	AbstractTableModel tableModel;
	
	final SwingApplication context;

	/**
	 * REPLACE for a single sample and ADD for several, until the user picks another mode in the
	 * combo box.
	 */
	EditMode editMode;

	JTextArea notesArea;

	public SampleInfoDialog(SwingApplication context, Window parent, Selection<RegularFile> sel) {
		// The plural title gets the file count; the singular title gets the name of the only file.
		super(parent, sel.size() > 1
				? String.format(getString("SampleDbInfoDialog.Title.Plural"), sel.size())
				: String.format(getString("SampleDbInfoDialog.Title.Singular"), sel.first().getName()),
				Dialog.ModalityType.APPLICATION_MODAL, DialogOption.RESIZABLE, DialogOption.OK_BUTTON,
				DialogOption.CANCEL_BUTTON);
		this.context = context;
		this.samples = sel;
		this.editMode = samples.size() == 1 ? EditMode.REPLACE : EditMode.ADD;

		boolean first = true;
		for (RegularFile sample : samples) {
			try {
				Map<String, String> thisTags = sample.get(SampleMetadata.class).getTags();
				if (first) {
					commonTags.putAll(thisTags);
					first = false;
				} else {
					//
					// iterate over a copy of the key set since we'll
					// be removing from the target map
					//
					for (String curTag : new HashSet<String>(commonTags.keySet())) {
						// Worked example: tags {genre=rock, bpm=120} and {genre=rock, bpm=90}
						// leave {genre=rock}. A tag that is missing from a file, or has a
						// different value there (null against non-null included), is dropped.
						if (thisTags.containsKey(curTag)
								&& Objects.equal(thisTags.get(curTag), commonTags.get(curTag))) {
							continue;
						}
						commonTags.remove(curTag);
					}
				}
			} catch (Exception ex) {
				// A file whose metadata cannot be read makes the whole dialog construction fail.
				throw new RuntimeException("Error extracting sample metadata", ex);
			}
		}
		this.tags.putAll(commonTags);
	}

	@Override
	protected void layoutContent(Container contentPanel) {
		contentPanel.setLayout(new MigLayout("wmin 250, hmin 250, fill"));

		// The description area exists only for a single sample, so notesArea stays null otherwise,
		// which SaveEditsWorker checks.
		if (samples.size() == 1) {

			SampleMetadata metadata;
			try {
				metadata = samples.first().get(SampleMetadata.class);
			} catch (Exception ex) {
				throw new RuntimeException("Error extracting sample metadata", ex);
			}

			contentPanel.add(
					UI.createFieldLabel(getString("SampleDbInfoDialog.Labels.Description")),
					UI.rightAlignedLabelConstraints().span(2).alignX("left").wrap());

			notesArea = new JTextArea(metadata.getDescription());
			contentPanel.add(notesArea, "span, growx, hmin 50, wrap");
		}

		buildTagEditor(contentPanel);

		// The mode selector is offered only for several samples, so a single sample is always
		// saved in REPLACE mode.
		if (samples.size() > 1) {
			contentPanel.add(UI.createFieldLabel(getString("SampleDbInfoDialog.Labels.EditMode")),
					UI.rightAlignedLabelConstraints());
			JComboBox editModeBox = new JComboBox(EditMode.values());
			contentPanel.add(editModeBox);
			editModeBox.setRenderer(
					ListRenderers.fromFunction((EditMode mode) -> getString("SampleDbInfoDialog.EditModePreset." + mode)));
			editModeBox.setSelectedItem(editMode);
			editModeBox.addItemListener(new EditModeListener(this, editModeBox));
		}
	}

	protected Container buildTagEditor(Container panel) {
		tableModel = new TagTableModel(this);
		JTable tagTable = new JTable(tableModel);
		JScrollPane tableScroller = new JScrollPane(tagTable);
		panel.add(tableScroller, "grow, spanx");

		//
		// ------------------------------------------------------------
		// action setup

		DeleteRowsAction removeEntryAction = new DeleteRowsAction(this,
				getString("SampleDbInfoDialog.Actions.Delete"), tagTable);
		// Putting these under the table's cut, copy and paste action keys replaces the table's own
		// actions for those names, so the usual shortcuts run them.
		tagTable.getActionMap().put("cut", removeEntryAction);

		CopyRowsAction copyEntryAction = new CopyRowsAction(this,
				getString("SampleDbInfoDialog.Actions.Copy"), tagTable);
		tagTable.getActionMap().put("copy", copyEntryAction);

		PasteRowsAction pasteEntryAction = new PasteRowsAction(this,
				getString("SampleDbInfoDialog.Actions.Paste"));
		tagTable.getActionMap().put("paste", pasteEntryAction);

		TableMouseHandler mouseHandler = new TableMouseHandler(this, tagTable,
				removeEntryAction, copyEntryAction, pasteEntryAction);

		// Also registered on the scroll pane, so clicks on its empty area reach the handler.
		tagTable.addMouseListener(mouseHandler);
		tableScroller.addMouseListener(mouseHandler);

		// end of action setup
		// ------------------------------------------------------------
		//

		JButton addTagButton = new JButton(Resources.getString("Buttons.AddSign"));

		// A null result leaves the map unchanged. Otherwise the pair is stored, replacing any tag
		// with the same name.
		addTagButton.addActionListener(e -> {
			@SuppressWarnings("unchecked")
			Pair<String, String> entry = (Pair<String, String>) new EditTagDialog(this, null, null).showAndGetValue();
			if (entry != null) {
				tags.put(entry.first, entry.second);
				tableModel.fireTableDataChanged();
			}
		});

		panel.add(addTagButton);

		return panel;
	}

	@Override
	protected void onOk() {
		// Saving runs on a worker thread, so OK does not wait for the files to be written; the
		// worker reports errors later.
		new SaveEditsWorker(this).execute();
		super.onOk();
	}

	/**
	 * Maps a table row to the tag entry at that position in key order. Iterables.get walks the
	 * entry set, so the lookup takes time linear in the row index.
	 */
	protected Map.Entry<String, String> entryAt(int rowIndex) {
		Map.Entry<String, String> entry = Iterables.get(tags.entrySet(), rowIndex);
		Preconditions.checkArgument(entry != null, "no record found for row index " + rowIndex);
		return entry;
	}

	/**
	 * Each selected row becomes one line: the key, then a tab and the value if the value is not
	 * null. For example genre=rock and loop=null give "genre\trock\nloop\n", the form
	 * PasteRowsAction reads.
	 */
	protected void copySelectedRows(JTable table) {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();

		StringBuilder sb = new StringBuilder();
		for (int rowIndex : table.getSelectedRows()) {
			Map.Entry<String, String> entry = entryAt(rowIndex);
			sb.append(entry.getKey());
			if (entry.getValue() != null) {
				sb.append("\t");
				sb.append(entry.getValue());
			}
			sb.append("\n");
		}
		clip.setContents(new StringSelection(sb.toString()), null);
	}
}

/*
 * Modal dialog for viewing and editing the sample-info tags of one or more files. The constructor
 * reduces the files' tags to the pairs that all of them share. The table, its cut, copy and paste
 * actions, the row editor and the add button all edit the sorted tags map, and entryAt turns a
 * table row into a map position. OK starts a TagEditWorker on this dialog before closing it.
 */
package de.lanteno.mediatool.tagedit;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.metadata.SampleInfo;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.ContextPopupMenu;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleInfoDialog extends ButtonDialog<Void> {

    Logger log = LoggerFactory.getLogger(getClass());
    /**
     * These are the editable tags shown in the table; the TreeMap keeps them sorted by key, which
     * fixes the row order that entryAt relies on.
     */
    Map<String, String> tags = new TreeMap<>();
    /**
     * Tags that every item shares, as first read, kept apart from the editable copy.
     */
    private Map<String, String> originalTags = new TreeMap<>();
    final Sequence<RegularFile> items;
    AbstractTableModel tableModel;
    final SwingApplication errorReporter;
    /**
     * This starts as REPLACE for a single item and ADD for several; with several items the combo
     * box below can change it.
     */
    EditMode editMode;
    JTextArea valueArea;

    public SampleInfoDialog(SwingApplication errorReporter, Window owner, Sequence<RegularFile> items) {
        // The title names the item when there is one, and gives the count when there are more.
        super(owner, items.size() > 1 ?
                String.format(Resources.getText("SampleDbInfoDialog.Title.Plural"), items.size()) :
                String.format(Resources.getText("SampleDbInfoDialog.Title.Singular"), items.first().getName()),
                Dialog.ModalityType.APPLICATION_MODAL, ButtonType.RESIZABLE, ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON);

        this.errorReporter = errorReporter;
        this.items = items;
        this.editMode = items.size() == 1 ? EditMode.REPLACE : EditMode.ADD;

        boolean first = true;

        for (RegularFile item : items) {
            try {
                SampleInfo sinfo = item.adaptTo(SampleInfo.class);
                // An item without sample info counts as having no tags, so the shared set ends up
                // empty.
                Map<String, String> entries = sinfo == null ? new TreeMap<>() : sinfo.getConfig();

                // The first item seeds the shared set, and each later item can only shrink it.
                if (first) {
                    originalTags.putAll(entries);
                    first = false;
                    continue;
                }

                // remove differing values
                for (String key : new HashSet<>(originalTags.keySet())) {
                    if (!entries.containsKey(key) || !Objects.equal(entries.get(key), originalTags.get(key))) {
                        originalTags.remove(key);
                    }
                }
            } catch (Exception e) {
                // A failure to read any item aborts construction of the dialog.
                throw new RuntimeException("Error extracting sample metadata", e);
            }
        }

        // tags is the editable copy of the entries common to all items
        tags.putAll(originalTags);
    }


    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout("wmin 250, hmin 250, fill"));

        // Only a single item gets the description field; with several items, valueArea stays null.
        if (items.size() == 1) {
            SampleInfo sinfo;
            try {
                sinfo = items.first().adaptTo(SampleInfo.class);
            } catch (Exception e) {
                throw new RuntimeException("Error extracting sample metadata", e);
            }

            content.add(UI.createFieldLabel(Resources.getText("SampleDbInfoDialog.Labels.Description")),
                    UI.rightAlignedLabelConstraints().span(2).alignX("left").wrap());

            // A missing sample info leaves the text area empty.
            valueArea = new JTextArea(sinfo == null ? null : sinfo.getDescription());
            content.add(valueArea, "span, growx, hmin 50, wrap");
        }

        buildTable(content);

        if (items.size() > 1) {
            // Edit mode selection

            content.add(UI.createFieldLabel(Resources.getText("SampleDbInfoDialog.Labels.EditMode")),
                    UI.rightAlignedLabelConstraints());

            // The combo box lists every edit mode, each labelled from a resource keyed by the
            // mode's name.
            JComboBox<EditMode> comparisonCombineBox = new JComboBox<>(
                    new SelectableListModel<>(EditMode.values()));
            ComboBoxSupport.setLabelFunction(
                    comparisonCombineBox,
                    (EditMode value) -> value == null ? "" : Resources.getText("SampleDbInfoDialog.EditModePreset." + value.name()));
            content.add(comparisonCombineBox);

            comparisonCombineBox.setSelectedItem(editMode);
            // The listener fires on both deselection and selection and reads the current selection
            // each time, so editMode ends on the newly chosen value.
            comparisonCombineBox.addItemListener(e -> {
                editMode = (EditMode) comparisonCombineBox.getSelectedItem();
                log.debug("setting edit mode to " + editMode);
            });
        }
    }

    protected Container buildTable(Container container) {
        // Every change to tags made by the actions, the row listener and the add button is
        // followed by fireTableDataChanged on this model.
        tableModel = new SampleInfoTableModel(this);
        JTable table = new JXTable(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane scrollPane = new JScrollPane(table);
        container.add(scrollPane, "grow, spanx");

        // actions

        DeleteRowsAction removeAction = new DeleteRowsAction(this, Resources.getText("SampleDbInfoDialog.Actions.Delete"), table);
        // Registering under the standard cut, copy and paste names lets JTable's default key
        // bindings for those names run these actions.
        table.getActionMap().put("cut", removeAction);

        CopyRowsAction copyAction = new CopyRowsAction(this, Resources.getText("SampleDbInfoDialog.Actions.Copy"), table);
        table.getActionMap().put("copy", copyAction);

        PasteRowsAction pasteAction = new PasteRowsAction(this, Resources.getText("SampleDbInfoDialog.Actions.Paste"));
        table.getActionMap().put("paste", pasteAction);

        // The popup is rebuilt each time it opens: delete and copy are enabled only while rows are
        // selected, and paste is always enabled.
        ContextPopupMenu contextMenu = new ContextPopupMenu(table, (JPopupMenu popup, Point point) -> {
            popup.removeAll();
            boolean enabled = !table.getSelectionModel().isSelectionEmpty();
            removeAction.setEnabled(enabled);
            copyAction.setEnabled(enabled);
            popup.add(removeAction);
            popup.add(copyAction);
            popup.add(pasteAction);
        });
        table.setComponentPopupMenu(contextMenu);
        table.setInheritsPopupMenu(true);

        scrollPane.addMouseListener(new RowEditMouseListener(this, table));
        table.addMouseListener(new RowEditMouseListener(this, table));

        JButton addTagButton = new JButton(Resources.getText("Buttons.AddSign"));
        // The add button opens an empty editor, and a non-null result is put into tags, replacing
        // any entry with the same key.
        addTagButton.addActionListener(e -> {
                    Pair<String, String> tag = (Pair<String, String>) new EditTagDialog(this, null, null).showForResult();
                    if (tag != null) {
                        tags.put(tag.first, tag.second);
                        tableModel.fireTableDataChanged();
                    }
                }
        );
        container.add(addTagButton);

        return container;
    }


    @Override
    protected void onOk() {
        // The worker receives this dialog and is started before super.onOk() closes it.
        new TagEditWorker(this).execute();
        super.onOk();
    }

    /**
     * Row n is the nth entry of tags in key order, found by walking the entry set, so each call
     * takes time linear in the row number. An index past the end makes Iterables.get throw
     * IndexOutOfBoundsException.
     */
    protected Map.Entry<String, String> entryAt(int row) {
        Map.Entry<String, String> entry = Iterables.get(tags.entrySet(), row);
        Preconditions.checkArgument(entry != null, "no record found for row index " + row);
        return entry;
    }

    /**
     * Each selected row becomes a key, a tab, the value and a newline, with the tab and value left
     * out when the value is null. For example, rows bpm=120 and loop with no value give bpm, tab,
     * 120, newline, loop, newline. PasteRowsAction reads the same format back.
     */
    protected void copySelection(JTable t) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        StringBuilder builder = new StringBuilder();
        for (int row : t.getSelectedRows()) {
            Map.Entry<String, String> entry = entryAt(row);
            builder.append(entry.getKey());
            if (entry.getValue() != null) {
                builder.append("\t").append(entry.getValue());
            }
            builder.append("\n");
        }

        StringSelection selection = new StringSelection(builder.toString());
        // No clipboard owner is passed, so nothing is notified when other content replaces this
        // text.
        clipboard.setContents(selection, null);
    }
}

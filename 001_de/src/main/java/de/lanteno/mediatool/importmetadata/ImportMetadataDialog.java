/*
 * Builds an application-modal import dialog whose widgets all read from and write to the one
 * ImportMetadataModel kept in the model field. The constructor hands the model's BusyState, which
 * is active while any item is selected, to setButtonStates. It also shows a loading overlay
 * whenever the model's busy property is true. buildContent lays out a status heading, the item
 * table, a detail row with the locate button, a merge policy combo and an optional bottom panel.
 * Confirming the dialog ends in resultValue, which asks the model for the ImportContext.
 */
package de.lanteno.mediatool.importmetadata;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.NaturalOrderComparator;
import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.TextEllipsis;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.table.FocusTableCellRenderer;
import de.lanteno.swing.renderer.CheckBoxTableCellRenderer;
import de.lanteno.swing.renderer.HeaderCheckBoxRenderer;
import de.lanteno.ui.EdgeShadowBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.TableColumnExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImportMetadataDialog extends ButtonDialog {
	/**
	 * Package-visible so that LocateFileAction can log through its owning dialog.
	 */
	final Logger log = LoggerFactory.getLogger(ImportMetadataDialog.class);

	/**
	 * Package-visible because LocateFileAction reads the selected item and calls matchItem through
	 * this field.
	 */
	final ImportMetadataModel model;

	public ImportMetadataDialog(
		Window parent,
		SwingApplication platform,
		ImportMetadataModel model)
	{
		super(parent, Resources.getText("ImportMetadataDialog.Title"), Dialog.ModalityType.APPLICATION_MODAL, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE);
		this.model = model;
		setButtonStates(model.getStatusHolder());

		setGlassPane(new LoadingOverlay());
		// Copies the current busy value once, because the listener below reacts only to later
		// changes and the model constructor has already started matching and set busy to true.
		getGlassPane().setVisible(model.busyProperty().get());
		model.busyProperty().addListener((obv, old, val) -> getGlassPane().setVisible(val));
	}

	/**
	 * Delegates to the model, whose default createExtraOptions returns null unless a model
	 * subclass overrides it.
	 */
	protected ImportCallback getExtraOptions() {
		return model.createExtraOptions();
	}

	/**
	 * Subclasses return a panel here to have it placed at BorderLayout.SOUTH; the default empty
	 * Optional adds nothing.
	 */
	protected Optional<JPanel> createLastPanel() {
		return Optional.empty();
	}

	@Override
	protected void buildContent(Container container) {
		container.setLayout(new BorderLayout());

		// Vertical insets come from LayoutConstants and side insets are 26 pixels scaled by
		// DpiScaler; the table form below uses the same values so the heading and the table line
		// up.
		Insets insets = new Insets(LayoutConstants.VERTICAL_INSET, DpiScaler.scale(26), LayoutConstants.VERTICAL_INSET, DpiScaler.scale(26));

		JPanel status = new JPanel(new MigLayout(
			LayoutConstants.createPaddedLayout()
				.insets(
					String.valueOf(insets.top),
					String.valueOf(insets.left),
					String.valueOf(insets.bottom),
					String.valueOf(insets.right)),
			LayoutConstants.createRowsSpec(10)));
		status.setBackground(ThemeConstants.shiftLevel(ThemeConstants.DARK_GRAY, false));
		JLabel heading = new JLabel();
		// The heading follows model.statusProperty(), which is recomputed when items, their
		// matches or selections, or the merge policy change.
		Bindings2.labelBinding(heading, model.statusProperty());
		status.add(heading, "span, ay center, ax center, hmin " + DpiScaler.scale(60) + ", gapbottom " + DpiScaler.scale(5));

		status.setBorder(new EdgeShadowBorder(5, 1, true, true));
		container.add(status, BorderLayout.NORTH);

		final JTable table = createTable(model.getItems(), model.selectedItemProperty());
		final LocateFileAction locateAction = new LocateFileAction(this, Resources.formatText("Actions.Ellipsify", Resources.getText("ImportMetadataDialog.Label.Button.Locate")));

		// This single binding drives both the locate button's enabled state and the target label's
		// visibility.
		BooleanBinding itemSelected = Bindings.createBooleanBinding(() -> model.selectedItemProperty().get() != null, model.selectedItemProperty());
		JButton locateButton = new JButton(locateAction);
		Bindings2.componentEnabledBinding(locateButton, itemSelected);

		JLabel sourceLabel = new JLabel();
		sourceLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
		// Shows a single space rather than empty text when nothing is selected, so the label keeps
		// a line of height. The width limit uses integer division first: a 900-pixel container
		// gives 900/3*2 = 600, and a 100-pixel one gives 33*2 = 66. The width is read only when
		// the selection changes.
		Bindings2.labelBinding(sourceLabel, Bindings.createStringBinding(
			() -> {
				ItemMatcherViewModel selected = model.selectedItemProperty().get();
				return selected == null ? " " :
					TextEllipsis.ellipsize(
						selected.getSourceFilename().toString(),
						getFontMetrics(sourceLabel.getFont()),
						container.getWidth() / 3 * 2);
			},
			model.selectedItemProperty()));

		JLabel targetLabel = new JLabel();
		targetLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
		// Also depends on the item list, so the text refreshes when a match arrives for the
		// selected row; it shows "—" until the selected item has a matched item, which is cast to
		// IoSource to get its file path.
		Bindings2.labelBinding(targetLabel, Bindings.createStringBinding(
			() -> {
				ItemMatcherViewModel selected = model.selectedItemProperty().get();
				return selected == null || selected.getMatchedItem() == null ? "—" :
					TextEllipsis.ellipsize(
						FileUtils.fromContent((IoSource)selected.getMatchedItem()).toPath().toString(),
						getFontMetrics(targetLabel.getFont()),
						container.getWidth() / 3 * 2);
			},
			model.selectedItemProperty(),
			model.getItems()));
		Bindings2.componentVisibleBinding(targetLabel, itemSelected);


		// Source path on the first line, target path on the second, with the locate button
		// spanning both rows at the top right.
		JPanel rightPanel = new JPanel(new MigLayout(
			DpiScaler.insets(0, 2, 5, 2) + ", hidemode 0, gapx " + LayoutConstants.ROW_GAP + ", fillx"));
		rightPanel.add(sourceLabel, "newline, pushx, ax left");
		rightPanel.add(locateButton, "spany 2, ax right, ay top");
		rightPanel.add(targetLabel, "newline, pushx, ax left");


		// Offers every ImportOverwritePolicy constant; each label is looked up under the key
		// "ImportMetadataDialog.Label.MergePolicy." plus the constant name, and the choice is
		// bound to the model's merge policy.
		JComboBox<ImportOverwritePolicy> list = new JComboBox<>(new SelectableListModel<ImportOverwritePolicy>(ImportOverwritePolicy.values()));
		ComboBoxSupport.setLabelFunction(list, p -> Resources.getText("ImportMetadataDialog.Label.MergePolicy." + p.name()));
		Bindings2.comboSelectionBinding(list, model.mergePolicyProperty());

		JPanel tablePanel = new JPanel();
		container.add(tablePanel, BorderLayout.CENTER);
		FormBuilder.create()
			.style(LayoutStyle.REGULAR_1_COLUMN_LAYOUT)
			.factory(Resources.getFactory())
			.fillWidth(true)
			.container(tablePanel)
			.insets(new Insets(LayoutConstants.VERTICAL_INSET, DpiScaler.scale(26), LayoutConstants.VERTICAL_INSET, DpiScaler.scale(26)))
			.column(table, WidthSize.FULL, 316, Platform.isMac() ? -1 : DpiScaler.scale(3))
			.row(null, rightPanel, WidthSize.FULL)
			.row("ImportMetadataDialog.Label.MergePolicy", list, WidthSize.L)
			.build();

		// Only subclasses that override createLastPanel add anything here.
		createLastPanel()
			.ifPresent(p -> container.add(p, BorderLayout.SOUTH));
	}

	/**
	 * The local model is the table model and shadows the field, so the dialog's
	 * ImportMetadataModel is reached as this.model below. Column 0 holds the select checkboxes,
	 * column 1 the source filename and column 2 the matched target file.
	 */
	private JTable createTable(ObservableList<ItemMatcherViewModel> items, ObjectProperty<ItemMatcherViewModel> selectedItem) {
		ItemMatcherTableModel model = new ItemMatcherTableModel();

		JXTable table = new JXTable(model);
		table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		table.setBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(20), 0, DpiScaler.scale(20)));
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Without a row sorter, the view rows stay in the model's order.
		table.setRowSorter(null);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setDefaultRenderer(Boolean.class, new CheckBoxTableCellRenderer());

		TableColumnExt selectColumn = table.getColumnExt(0);
		TableColumnExt filenameColumn = table.getColumnExt(1);
		TableColumnExt targetColumn = table.getColumnExt(2);

		FocusTableCellRenderer fontRenderer = new FocusTableCellRenderer();
		fontRenderer.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);

		NaturalOrderComparator comparator = new NaturalOrderComparator();

		// Clicking the header checkbox writes its new state to every item, so all rows are
		// selected or cleared together.
		HeaderCheckBoxRenderer checkBoxRenderer = new HeaderCheckBoxRenderer(table, evt -> {
			if (!(evt.getSource() instanceof JCheckBox)) return;
			boolean state = ((JCheckBox)evt.getSource()).isSelected();
			items.forEach(m -> m.setSelected(state));
		});

		// Keeps the header checkbox in step with the rows. The loop stops at the first unselected
		// item, and an empty list counts as all selected. The header is repainted only when the
		// state actually flips.
		items.addListener((ListChangeListener<ItemMatcherViewModel>)change -> {
			boolean allSelected = true;
			for (ItemMatcherViewModel i: items)
			{
				if (!i.isSelected()) {
					allSelected = false;
					break;
				}
			}
			if (checkBoxRenderer.isSelected() != allSelected) {
				checkBoxRenderer.setSelected(allSelected);
				table.getTableHeader().repaint();
			}
		});

		// Sets the initial header state; allMatch on an empty list is true, so an empty list
		// starts with the header checked.
		if (this.model.getItems().stream().allMatch(ItemMatcherViewModel::isSelected)) {
			checkBoxRenderer.setSelected(true);
		}

		int iconSize = DpiScaler.scale(30);
		selectColumn.setPreferredWidth(iconSize);
		selectColumn.setMaxWidth(iconSize);
		selectColumn.setMinWidth(iconSize);
		selectColumn.setComparator(null);
		selectColumn.setHeaderRenderer(checkBoxRenderer);

		filenameColumn.setComparator(comparator);
		filenameColumn.setCellRenderer(fontRenderer);

		// Recomputed from the item list, so it changes as soon as any item gains or loses a match.
		BooleanBinding hasMatchedItems = Bindings.createBooleanBinding(() -> this.model.getItems().stream().anyMatch(i -> i.getMatchedItem() != null), this.model.getItems());
		// Highlights a filename only once at least one item is matched and this row's target
		// column (index 2) is still empty. Before the first match no row is highlighted, and
		// afterwards the rows still waiting for a file stand out in orange.
		HighlightPredicate needUserInput = (c, ca) -> {
			return hasMatchedItems.getValue() && ca.getValue(2) == null;
		};

		ColorHighlighter needsUserHighlighter = new ColorHighlighter(needUserInput, null, ThemeConstants.ORANGE_FAINT, null, ThemeConstants.ORANGE);
		filenameColumn.setHighlighters(needsUserHighlighter);

		// Target cells hold File values, so the cast is needed; they are compared by file name
		// with natural ordering, so "ep2" sorts before "ep10".
		targetColumn.setComparator((f1, f2) -> comparator.compare(((File)f1).getName(), ((File)f2).getName()));
		targetColumn.setCellRenderer(fontRenderer);

		Bindings2.tableItemsBinding(table, items);
		Bindings2.tableSelectionBinding(table, selectedItem);
		return table;
	}

	/**
	 * createResult also saves the merge policy to the preferences before building the
	 * ImportContext.
	 */
	@Override
	protected ImportContext resultValue() {
		return model.createResult();
	}
}

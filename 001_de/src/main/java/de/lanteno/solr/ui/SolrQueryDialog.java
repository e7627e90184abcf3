/*
 * Builds a dialog for ad-hoc queries against one SolrClient. It has a query field prefilled with
 * *:*, which matches all documents, a Submit button and a result table. The bottom row holds a
 * status label and a Max Rows field. The button and Enter in the query field share one
 * QueryActionListener, which reads this dialog's client, resultModel and log fields directly.
 */
package de.lanteno.solr.ui;

import de.lanteno.swing.autocomplete.IntTextField;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.apache.solr.client.solrj.SolrClient;
import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrQueryDialog extends ButtonDialog<Void> {

	/**
	 * Only the starting value of the Max Rows field; queries read the field, not this.
	 */
	private int rowLimit = 1000;
	final SolrClient client;
	SolrResultTableModel resultModel = new SolrResultTableModel(this);
	Logger log = LoggerFactory.getLogger(getClass().getName());

	public SolrQueryDialog(SolrClient client, Window owner, String title, Dialog.ModalityType modality, ButtonType... buttons) {
		super(owner, title, modality, buttons);
		this.client = client;
	}

	@Override
	protected void buildContent(Container content) {
		// The outer two columns get the lowest grow priority, so the middle column holding the
		// query field takes the extra width; the dialog is at least 1000 by 600 pixels.
		content.setLayout(new MigLayout("fill, wmin 1000, hmin 600", "[growprio 0][][growprio 0]"));
		content.add(new JLabel("Query:"), "");
		JTextField query = new JTextField(30);
		query.setText("*:*");
		content.add(query, "pushx, growx");
		final IntTextField maxRows = new IntTextField(6, 1, 999999);
		maxRows.setValue(rowLimit);
		final JLabel statusLabel = new JLabel("No query performed");
		JButton button = new JButton("Submit");
		final QueryActionListener listener = new QueryActionListener(this, query, maxRows, statusLabel);
		button.addActionListener(listener);
		query.addActionListener(listener);
		content.add(button, new CC().wrap());

		final JXTable table = new JXTable(resultModel);
		table.getTableHeader().setReorderingAllowed(false);
		// Auto-resize is off so results with many fields scroll horizontally instead of squeezing
		// columns.
		table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
		JScrollPane scrollPane = new JScrollPane(table);
		content.add(scrollPane, "spanx 5, push, grow, wrap");
		content.add(statusLabel, new CC().spanX(3).pushX());
		content.add(new JLabel("Max Rows:"), new CC());
		content.add(maxRows, "wmin 80");
	}

}

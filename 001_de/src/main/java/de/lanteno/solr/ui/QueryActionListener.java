/*
 * Runs the query field's text against the dialog's client, limited to the Max Rows value. It loads
 * the response into the dialog's result table and reports success or the error in the status
 * label.
 */
package de.lanteno.solr.ui;

import de.lanteno.swing.autocomplete.IntTextField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrException;

class QueryActionListener implements ActionListener {

	final JTextField query;
	final IntTextField maxRows;
	final JLabel statusLabel;
	final SolrQueryDialog dialog;

	QueryActionListener(SolrQueryDialog dialog, JTextField query, IntTextField maxRows, JLabel statusLabel) {
		this.dialog = dialog;
		this.query = query; this.maxRows = maxRows; this.statusLabel = statusLabel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String q = query.getText();
		// The query runs synchronously on the Swing event thread, so the dialog stays unresponsive
		// until the server answers.
		try {
			SolrQuery solrQuery = new SolrQuery(q);
			solrQuery.setRows(maxRows.getValue());
			QueryResponse response = dialog.client.query(solrQuery);
			dialog.resultModel.updateResults(response);
			statusLabel.setForeground(Color.GREEN);
			// The count is the number of documents returned, capped by Max Rows, not the total
			// number of matches.
			statusLabel.setText(response.getResults().size() + " results for " + q);
		} catch (SolrServerException|IOException|SolrException e1) {
			dialog.log.error("Error executing query", e1);
			statusLabel.setForeground(Color.RED);
			statusLabel.setText("error: " + e1.getMessage());
		}
	}

}

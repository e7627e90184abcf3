/*
 * Handles both Submit and Enter in the query field. It runs the typed query with the current row
 * limit through the dialog's client and loads the results into the dialog's table model. The
 * outcome shows in the status label: green with the result count, or red with the error message.
 */
package de.lanteno.solr.ui;

import de.lanteno.solr.ContainerException;
import de.lanteno.swing.autocomplete.IntTextField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

class QueryAction implements ActionListener {
    final JTextField queryField;
    final IntTextField rowLimit;
    final JLabel statusLabel;
    final QueryDialog owner;

    QueryAction(QueryDialog queryDialog, JTextField queryField, IntTextField rowLimit, JLabel statusLabel) {
        this.queryField = queryField;
        this.rowLimit = rowLimit;
        this.statusLabel = statusLabel;
        owner = queryDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String queryString = queryField.getText();
        try {
            // Runs synchronously on the Swing event thread, so the dialog does not respond until
            // the query returns.
            List<Map<String,Object>> results = owner.client.query(queryString, rowLimit.getValue());
            owner.model.setRows(results);
            statusLabel.setForeground(Color.GREEN);
            statusLabel.setText(results.size() + " results for " + queryString);
        } catch (ContainerException e1) {
            owner.logger.error("Error executing query", e1);
            statusLabel.setForeground(Color.RED);
            statusLabel.setText("error: " + e1.getMessage());
        }
    }
}

/*
 * Table model for a Solr query response, with one row per returned document and one column per
 * field name seen in any document. updateResults replaces the data and fires structure and data
 * change events so the table rebuilds its columns.
 */
package de.lanteno.solr.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

class SolrResultTableModel extends AbstractTableModel {

	private QueryResponse response;
	private SolrDocumentList documents;
	private final List<String> columnNames = new ArrayList<>();
	final SolrQueryDialog owner;

	SolrResultTableModel(SolrQueryDialog owner) {
		super();
		this.owner = owner;
	}

	synchronized void updateResults(QueryResponse response) {
		this.response = response;
		documents = this.response.getResults();
		columnNames.clear();
		// The set keeps first-seen order and drops duplicates: documents with fields {id, title}
		// and {id, size} give columns id, title, size.
		Set<String> columnNameSet = new LinkedHashSet<>();
		for (int i = 0; i < documents.size(); ++i) {
			SolrDocument doc = documents.get(i);
			columnNameSet.addAll(doc.getFieldNames());
		}
		columnNames.addAll(columnNameSet);
		owner.log.debug("updating with " + documents.size() + " results, " + columnNames.size() + " columns");
		fireTableStructureChanged();
		fireTableDataChanged();
	}


	@Override
	public int getRowCount() {
		// TODO: fix synchronization, might be null when rendering table
		return documents != null ? documents.size() : 0;
	}

	@Override
	public int getColumnCount() {
		// TODO: fix synchronization, might be null when rendering table
		return documents != null ? columnNames.size() : 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		SolrDocument doc = documents.get(rowIndex);
		String columnName = columnNames.get(columnIndex);
		// A document without this column's field yields null, which the default renderer shows as
		// an empty cell.
		return doc.get(columnName);
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}
}

/*
 * Normalizes a ListDataEvent's row interval against the list's current model size, for use by
 * EditableList.
 */
package de.lanteno.swing;

import javax.swing.event.ListDataEvent;

final class ChangeInfo {

	int startIndex;
	int endIndex;
	int changeType;
	int modelSize;
	javax.swing.event.ListDataEvent event;
	int length;
	boolean openEnded;

	final EditableList list;

	ChangeInfo(EditableList list, javax.swing.event.ListDataEvent e) {
		this.list = list;
		startIndex = Math.max(0, e.getIndex0());
		endIndex = e.getIndex1();
		modelSize = list.getModel().getSize();
		// A negative end index spans to the last row, or to 0 for an empty model. For example,
		// indices -1,-1 on 5 rows give 0..4 with length 5.
		if (endIndex < 0) {
			endIndex = Math.max(0, modelSize - 1);
		}
		length = endIndex - startIndex + 1;

		changeType = e.getType();
		event = e;
		openEnded = e.getIndex1() == Integer.MAX_VALUE;
	}
}

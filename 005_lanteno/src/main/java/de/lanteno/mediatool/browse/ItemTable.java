package de.lanteno.mediatool.browse;

import de.lanteno.platform.Platform;
import de.lanteno.swing.scaling.ScaleUtils;

import java.awt.Rectangle;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

class ItemTable extends JXTable {
	final BrowsePanel owner;

	ItemTable(BrowsePanel owner, TableModel model) {
		super(model);
		this.owner = owner;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (Platform.isMac()) {
			return ScaleUtils.scale(4);
		} else {
			return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
	}
}

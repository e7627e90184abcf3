/*
 * Transparent panel that holds one content component with a JSeparator above or below it.
 * setContent refills it in place, so a single instance can be reused for many cells.
 */
package de.lanteno.swing;

import de.lanteno.swing.async.DpiScaler;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class SeparatorPanel extends JPanel
{
	private JSeparator separator = new JSeparator();
	private Component content;
	private SeparatorPosition position;

	public SeparatorPanel()
	{
		// The 4-pixel vertical gap separates the line from the content and, like the 3-pixel top
		// border, is scaled by DpiScaler.
		super(new BorderLayout(0, DpiScaler.scale(4)));
		setBorder(BorderFactory.createEmptyBorder(DpiScaler.scale(3), 0, 0, 0));
		setOpaque(false);
	}

	public void setContent(Component content, SeparatorPosition position)
	{
		this.content = content;
		this.position = position;
		// Dropping the previous children keeps repeated calls from piling up components.
		removeAll();
		switch (position)
		{
			case BEFORE:
				add(this.separator, BorderLayout.NORTH);
				add(this.content, BorderLayout.CENTER);
				break;
			case AFTER:
				add(this.content, BorderLayout.CENTER);
				add(this.separator, BorderLayout.SOUTH);
				break;
		}
		// Marks the layout stale so the new arrangement is laid out before painting.
		invalidate();
	}

	public Component getContent()
	{
		return content;
	}

	public Component getSeparator()
	{
		return separator;
	}

	public SeparatorPosition getPosition()
	{
		return position;
	}
}

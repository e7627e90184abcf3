package de.lanteno.shortcuts.format;

import com.google.common.html.HtmlEscapers;
import de.lanteno.ui.keys.KeyboardShortcuts;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Formats the keyboard shortcut of an action as an HTML fragment, for use inside HTML label text.
 */
public final class HtmlFormatter
{
	private HtmlFormatter()
	{
	}


	/**
	 * @param actionName The action whose first key stroke is shown.
	 * @param font       The font whose family the shortcut is set in, in bold.
	 * @return The key stroke, such as "Ctrl+Shift+D", or an empty string when the action has none.
	 */
	public static String format(final String actionName, final Font font)
	{
		final List<KeyStroke> strokes = KeyboardShortcuts.getInstance().keyStrokes(actionName);
		if (strokes.isEmpty())
		{
			return "";
		}

		final KeyStroke stroke = strokes.get(0);
		final String modifiers = InputEvent.getModifiersExText(stroke.getModifiers());
		final String key = stroke.getKeyCode() == KeyEvent.VK_UNDEFINED
				? String.valueOf(stroke.getKeyChar())
				: KeyEvent.getKeyText(stroke.getKeyCode());
		final String text = modifiers.isEmpty() ? key : modifiers + "+" + key;
		return "<b style=\"font-family: " + font.getFamily() + "\">" + HtmlEscapers.htmlEscaper().escape(text) + "</b>";
	}
}

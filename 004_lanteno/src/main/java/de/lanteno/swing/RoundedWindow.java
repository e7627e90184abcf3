package de.lanteno.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Undecorated dialog with rounded corners. The window shape cuts the corners where the screen
 * supports shaped windows; the content pane paints the background colour as a rounded rectangle,
 * with the colour's alpha where the screen supports translucent windows.
 */
public class RoundedWindow extends JDialog
{
	/**
	 * @param owner      The owner window, may be null.
	 * @param background The background colour; its alpha is kept where translucency is supported.
	 * @param arc        The width and height of the corner arcs.
	 * @param padding    The empty border around the content, on all four sides.
	 * @param modal      True to block input to the other windows of the application while shown.
	 */
	public RoundedWindow(final Window owner, final Color background, final int arc, final int padding,
	                     final boolean modal)
	{
		super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		setUndecorated(true);

		final GraphicsDevice device = getGraphicsConfiguration().getDevice();
		final boolean translucent = device.isWindowTranslucencySupported(
				GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
		if (translucent)
		{
			setBackground(new Color(0, 0, 0, 0));
		}

		final JPanel content = new JPanel()
		{
			@Override
			protected void paintComponent(final Graphics g)
			{
				final Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setColor(getBackground());
				g2d.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
				g2d.dispose();
			}
		};
		content.setOpaque(false);
		content.setBackground(translucent ? background : new Color(background.getRGB() | 0xff000000));
		content.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
		setContentPane(content);

		if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT))
		{
			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(final ComponentEvent e)
				{
					setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), arc, arc));
				}
			});
		}
	}
}

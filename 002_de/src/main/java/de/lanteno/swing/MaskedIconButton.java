package de.lanteno.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A JButton with icon that uses a mask to decide which pixels are clickable.
 *
 */
public class MaskedIconButton extends JButton
{
    /**
     * The alpha band in the mask image.
     */
    private static final int ALPHA_BAND = 3;

    /**
     * This is the image which will be used as the clickability mask.
     */
    final BufferedImage mask;

    /**
     * The icon serves as its own mask, so every pixel with non-zero alpha is clickable.
     */
    @Deprecated
    public MaskedIconButton(Icon icon)
    {
        this(icon, icon);
    }

    /**
     * This constructor accepts an icon along with another one to be used as a mask.
     *
     * @param icon the icon of the button
     * @param mask the mask to define clickable area
     */
    @Deprecated
    public MaskedIconButton(Icon icon, Icon mask)
    {
        super(icon);
        if (icon == null)
        {
            throw new IllegalArgumentException("The icon cannot be null.");
        }
        if (mask == null)
        {
            throw new IllegalArgumentException("The mask cannot be null.");
        }
        // Runs after super(icon) has installed the icon; a size mismatch throws out of the
        // constructor.
        checkSameSize(icon, mask);

        // Make the button look like a nice icon, and nothing else
        setMargin(new Insets(0, 0, 0, 0));
        setBorder(BorderFactory.createEmptyBorder());
        setContentAreaFilled(false);

        // The mask is rendered once into a new ARGB image, which starts fully transparent. Later
        // changes to the mask Icon are not seen.
        this.mask = createMaskImage(mask);
    }

    private BufferedImage createMaskImage(Icon mask)
    {
        BufferedImage image = new BufferedImage(mask.getIconWidth(), mask.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        mask.paintIcon(this, g, 0, 0);
        g.dispose();

        return image;
    }

    @Override
    public void setIcon(Icon defaultIcon)
    {
        // The icon is replaced before the size check runs, so a size mismatch throws after the new
        // icon is already installed.
        super.setIcon(defaultIcon);
        if (mask != null)
        {
            // check sameSize only if mask has already been created
            // this is required as setIcon could be called from super's constructor
            checkSameSize(defaultIcon, new ImageIcon(mask));
        }
    }

    @Override
    public void updateUI()
    {
        // Installs the masked delegate on every look-and-feel change, so hit testing stays
        // mask-based. The UI reads button.mask only when called, so it can be installed from
        // JButton's constructor before the mask exists.
        setUI(new MaskedButtonUI(this));
    }

    private static void checkSameSize(Icon icon, Icon mask)
    {
        if (mask.getIconWidth() != icon.getIconWidth() || mask.getIconHeight() != icon.getIconHeight())
        {
            throw new IllegalArgumentException("The mask must be the same size as the icon.");
        }
    }
}

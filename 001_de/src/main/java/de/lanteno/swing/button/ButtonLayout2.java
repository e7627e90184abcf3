/*
 * Computes the geometry of a button in one pass and returns it as a ButtonLayout. It reads the
 * text and primary icon, plus client properties for a secondary icon, a has-text flag, candidate
 * texts and a group position. Insets and sizes from the metrics go through copyInsets and
 * copyDimension before they are adjusted. It sizes one row of primary icon box, text box and
 * secondary icon box, then wraps that row in padding, border and margin to get the preferred size.
 * A nonzero current button size then redistributes the difference, and the final size yields
 * nested rectangles and, depending on group position and paint flags, the outline shapes.
 */
package de.lanteno.swing.button;

import com.google.common.base.Strings;

import de.lanteno.swing.ThemeConstants;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButtonLayout2 extends AbstractButtonLayoutFactory implements ButtonLayoutFactory {
    private static final Logger log = LoggerFactory.getLogger(ButtonLayout2.class);

    @Override
    public ButtonLayout createLayout(final AbstractButton button, final ButtonMetrics metrics) {
        final String text = button.getText();
        final Icon icon = button.getIcon();
        final Icon secondary = (Icon)button.getClientProperty("de.lanteno.ui.secondaryIcon");

        log.trace("----------------------------------------------------");
        log.trace("Calculating layout of button with text: {}", text);

        final Object hasTextProperty = button.getClientProperty("de.lanteno.ui.hasText");
        // Text counts as present when the button has nonempty text or the hasText property is
        // Boolean.TRUE, so a button with no text can still reserve text space and text padding.
        boolean hasText = (!Strings.isNullOrEmpty(text) || Boolean.TRUE.equals(hasTextProperty)); 
        boolean hasIcon = (icon != null);
        boolean hasSecondary = (secondary != null);
        
        String[] extraText = null;
        // The potential-text property may hold one String or a String array; any other type is
        // ignored. The candidates only widen the text box, making it as wide as the widest of
        // them.
        final Object o = button.getClientProperty("de.lanteno.ui.potentialText");
        if (o != null) {
            if (o instanceof String) {
                extraText = new String[]{(String)o};
            }
            else if (o instanceof String[]) {
                extraText = (String[])o;
            }
        }

        final Insets margin = copyInsets(metrics.marginInsets);
        final Insets border = copyInsets(metrics.borderInsets);
        final Insets focus = copyInsets(metrics.focusInsets);
        final Insets content = copyInsets(metrics.contentInsets);
        // Buttons without text use the icon insets as padding instead of the text padding.
        final Insets padding = hasText ? copyInsets(metrics.paddingInsets) : copyInsets(metrics.iconInsets);
        
        // With text, the primary icon box is floored by metrics.minimumSize and the secondary icon
        // box by metrics.iconSize; without text they are floored by metrics.preferredSize and
        // metrics.textSize.
        final Dimension minimumSize = hasText ? copyDimension(metrics.minimumSize) : copyDimension(metrics.preferredSize);
        final Dimension minimumIconSize = hasText ? copyDimension(metrics.iconSize) : copyDimension(metrics.textSize);

        final Position position = (Position)button.getClientProperty("de.lanteno.ui.buttonPosition");
        // Buttons in a group get a border of borderWidth on each joined side. The content inset
        // grows by the amount the border grew and never shrinks. With borderWidth 4 and
        // border.right 1, content.right gains 3 and border.right becomes 4.
        if (position != null) {
            switch (position) {
                case FIRST:
                    content.right += Math.max(metrics.borderWidth - border.right, 0);
                    border.right = metrics.borderWidth;
                    break;
                case LAST:
                    content.left += Math.max(metrics.borderWidth - border.left, 0);
                    border.left = metrics.borderWidth;
                    break;
                // Any position other than FIRST and LAST is joined on both sides, so both borders
                // widen.
                default:
                    content.left += Math.max(metrics.borderWidth - border.left, 0);
                    content.right += Math.max(metrics.borderWidth - border.right, 0);
                    border.left = metrics.borderWidth;
                    border.right = metrics.borderWidth;
                    break;
            }
        }
        
        // Compute Icon and Text metrics
        // ==========================================================         
        final Dimension iconSize;
        final Dimension iconBox;
        int iconGap = 0;
        // The gap between the primary icon and the text is iconTextGap, and it exists only when
        // there is a primary icon.
        if (hasIcon) {
            iconSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
            // The box is at least minimumSize: a 16x16 icon with a 20x20 minimum gets a 20x20 box
            // and is later centred horizontally in it, 2 pixels from each side.
            iconBox = new Dimension(Math.max(iconSize.width, minimumSize.width), 
                                    Math.max(iconSize.height, minimumSize.height));
            iconGap = metrics.iconTextGap;
        }
        else {
            // Both names refer to the shared ZERO_SIZE, which is only read below.
            iconBox = iconSize = ThemeConstants.ZERO_SIZE;
        }
        log.trace("Primary icon size: {}; box: {}", iconSize, iconBox);
        
        final Dimension secondaryIconSize;
        final Dimension secondaryIconBox;
        int secondaryIconGap = 0;
        // The gap between the text and the secondary icon is iconTextGap, and it exists only when
        // there is a secondary icon.
        if (hasSecondary) {
            secondaryIconSize = new Dimension(secondary.getIconWidth(), secondary.getIconHeight());
            secondaryIconBox = new Dimension(Math.max(secondaryIconSize.width, minimumIconSize.width), 
                                             Math.max(secondaryIconSize.height, minimumIconSize.height));
            secondaryIconGap = metrics.iconTextGap;
        }
        else {
            secondaryIconBox = secondaryIconSize = ThemeConstants.ZERO_SIZE;
        }
        log.trace("Secondary icon size: {}; box: {}", secondaryIconSize, secondaryIconBox);
        final Dimension textSize;
        final Dimension textBoxSize;
        if (hasText) {
            final FontMetrics fm = button.getFontMetrics(button.getFont());
            // textSize keeps the width of the actual text, while width becomes the widest of the
            // text and every potential text; a null text measures as empty.
            final int w = fm.stringWidth(Strings.nullToEmpty(text));
            int width = w;
            if (extraText != null) {
                for (final String s: extraText) {
                    width = Math.max(width, fm.stringWidth(s));
                }
            }
            final int height = fm.getHeight();
            textSize = new Dimension(w, height);
            // The text box is at least metrics.maximumSize in each dimension: a 40-pixel text with
            // a maximumSize width of 60 gives a 60-pixel box.
            textBoxSize = new Dimension(Math.max(width, metrics.maximumSize.width), 
                                        Math.max(textSize.height, metrics.maximumSize.height));
        }    
        else {
            textSize = ThemeConstants.ZERO_SIZE;
            // textBoxSize is a copy, unlike textSize, because the resize step below changes its
            // width and height.
            textBoxSize = copyDimension(ThemeConstants.ZERO_SIZE);
            // no gap after the text when there is no text; the gap after the
            // primary icon stays only when both icons are present
            if (hasIcon && hasSecondary) {
                secondaryIconGap = 0;
            }
            else {
                secondaryIconGap = 0;
                iconGap = 0;
            }
        }
        log.trace("Text size: {}; box: {}", textSize, textBoxSize);

        // Compute sizes
        // ==========================================================
        final Dimension contentSize = new Dimension(iconBox.width + iconGap + textBoxSize.width + secondaryIconGap + secondaryIconBox.width, 
                                                    Math.max(Math.max(iconBox.height, textBoxSize.height), secondaryIconBox.height));
        log.trace("Content size: {}", contentSize);
        
        // Content is one row whose widths add up with the gaps and whose height is the tallest
        // box: a 20-pixel icon box, gap 4 and a 60-pixel text box give 84. The preferred size adds
        // margin, border and padding on each side, so left and right values of 6, 1 and 2 make it
        // 84 + 18 = 102.
        final Dimension preferredSize = new Dimension(margin.left + border.left + padding.left + contentSize.width + padding.right + border.right + margin.right, 
                                                      margin.top + border.top + padding.top + contentSize.height + padding.bottom + border.bottom + margin.bottom);
        log.trace("Preferred size: {}", preferredSize);
        
        final Dimension buttonSize = button.getSize();
        log.trace("Button size constraint: {}", buttonSize);
        
        // A zero width or height means the button has not been laid out yet; then the preferred
        // size becomes the layout size.
        if (buttonSize.width > 0 && buttonSize.height > 0) {
            // adjust text box width or preferred width
            final int dw = buttonSize.width - preferredSize.width;
            final int dh = buttonSize.height - preferredSize.height;
            if (dw != 0) {
                if (dw > 0) {
                    // button grows horizontally
                    if (button.getHorizontalAlignment() == SwingConstants.CENTER) {
                        // Centre alignment splits the surplus, the odd pixel going right: dw 49
                        // adds 24 to the left padding and 25 to the right.
                        final int pad = dw / 2;
                        padding.left += pad;
                        padding.right += (dw - pad);
                    }
                    else if (button.getHorizontalAlignment() == SwingConstants.TRAILING) {
                        // Trailing alignment adds the whole surplus to the left padding, which
                        // moves all content to the right edge.
                        padding.left += dw;
                    }
                    else {
                        // Any other alignment widens the text box, which also moves the secondary
                        // icon right because its x follows the text box width.
                        textBoxSize.width += dw;
                        contentSize.width += dw;
                    }
                }
                else {
                    // button shrinks horizontally; the text is dropped when it no longer fits
                    if (textBoxSize.width + dw < 0) {
                        contentSize.width -= textBoxSize.width;
                        buttonSize.width -= textBoxSize.width;
                        textBoxSize.width = 0;
                        hasText = false;
                    }
                    else {
                        // Otherwise the text box absorbs the shortfall; the painter clips the text
                        // once the box is narrower than the measured text.
                        textBoxSize.width += dw;
                        contentSize.width += dw;
                    }
                }
            }
            if (dh != 0) {
                if (dh > 0) {
                    // button grows vertically
                    if (hasText) {
                        textBoxSize.height += dh;
                    }
                    if (hasIcon) {
                        minimumSize.height += dh;
                    }
                    if (hasSecondary) {
                        minimumIconSize.height += dh;
                    }
                    contentSize.height += dh;
                }
                else {
                    // button shrinks vertically
                    buttonSize.height = preferredSize.height;
                }
            }
        }
        else {
            buttonSize.setSize(preferredSize);
        }
        log.trace("Layout button size: {}", buttonSize);

        // borderBounds is the layout size minus the margins on each side.
        final Rectangle borderBounds = new Rectangle(margin.left, margin.top, buttonSize.width - margin.left - margin.right, buttonSize.height - margin.top - margin.bottom);
        log.trace("Border bounds: {}", borderBounds);

        // focusBounds is inset by the content insets, so the amount added to content.left or
        // content.right for a group join moves the focus ring in from that side.
        final Rectangle focusBounds = new Rectangle(content.left, content.top, buttonSize.width - content.left - content.right, buttonSize.height - content.top - content.bottom);
        log.trace("Focus bounds: {}", focusBounds);

        // The background lies inside the border insets of the border rectangle.
        final Rectangle backgroundBounds = new Rectangle(borderBounds.x + border.left, 
                                                         borderBounds.y + border.top, 
                                                         borderBounds.width - border.left - border.right, 
                                                         borderBounds.height - border.top - border.bottom);
        log.trace("Background bounds: {}", backgroundBounds);

        // The shadow is the border rectangle moved down one pixel.
        final Rectangle shadowBounds = new Rectangle(borderBounds.x, borderBounds.y + 1, borderBounds.width, borderBounds.height);
        log.trace("Shadow bounds: {}", shadowBounds);

        // Content starts after the left and top padding inside the background, so padding added
        // for centre or trailing alignment shifts it right.
        final Rectangle contentBounds = new Rectangle(backgroundBounds.x + padding.left, backgroundBounds.y + padding.top, contentSize.width, contentSize.height);
        log.trace("Content bounds: {}", contentBounds);

        // Icons and text are centred vertically in the content height; an icon is also centred
        // horizontally inside its box.
        final Rectangle iconBounds = new Rectangle(contentBounds.x + (iconBox.width - iconSize.width) / 2, contentBounds.y + (contentBounds.height - iconSize.height) / 2, iconSize.width, iconSize.height);
        log.trace("Primary icon bounds: {}", iconBounds);

        // Text starts after the primary icon box and its gap. textBounds keeps the measured text
        // size, while textBoxBounds has the box size, and the painter compares the two widths to
        // decide whether to clip.
        final Rectangle textBounds = new Rectangle(contentBounds.x + iconBox.width + iconGap, contentBounds.y + (contentBounds.height - textSize.height) / 2, textSize.width, textSize.height);
        log.trace("Text bounds: {}", textBounds);

        final Rectangle textBoxBounds = new Rectangle(textBounds.x, textBounds.y, textBoxSize.width, textBoxSize.height);
        log.trace("Text box: {}", textBoxBounds);

        // The x adds every box and gap before it: icon box 20, gap 4, text box 60, gap 4, and a
        // 16-pixel icon in a 20-pixel box give content x + 90.
        final Rectangle secondaryIconBounds = new Rectangle(contentBounds.x + iconBox.width + iconGap + textBoxSize.width + secondaryIconGap + (secondaryIconBox.width - secondaryIconSize.width) / 2, contentBounds.y + (contentBounds.height - secondaryIconSize.height) / 2, secondaryIconSize.width, secondaryIconSize.height);
        log.trace("Secondary icon bounds: {}", secondaryIconBounds);

        // outerBounds is the union of the border, background and shadow rectangles, so it reaches
        // one pixel below the border because of the shadow.
        final Rectangle outerBounds = new Rectangle(borderBounds);
        outerBounds.add(backgroundBounds);
        outerBounds.add(shadowBounds);

        Shape backgroundShape = null;
        Shape borderInnerShape = null;
        Shape borderOuterShape = null;
        Shape shadowShape = null;
        Shape focusShape = null;
        Dimension focusArcSize = metrics.arcSize;
        // Nonzero arc size is widened by the border on both sides: 4x4 with 1-pixel borders
        // gives 6x6. Zero arc size is passed on unchanged.
        if (focusArcSize.width > 0 || focusArcSize.height > 0) {
            focusArcSize = new Dimension(focusArcSize.width + border.left + border.right, focusArcSize.height + border.top + border.bottom);
        }
        // FIRST builds its shapes with Side.LEFT and LAST with Side.RIGHT; other positions use
        // createRectangle and createInsetRegion, which take no arc size. Ungrouped buttons use
        // Side.BOTH. Each shape is built only when its paint flag is set and otherwise stays null,
        // which makes the painter skip it.
        if (position != null) {
            switch (position) {
                case FIRST:
                    if (button.isContentAreaFilled()) {
                        backgroundShape = createSideShape(backgroundBounds, metrics.arcSize, Side.LEFT);
                        shadowShape = createSideShape(shadowBounds, metrics.arcSize, Side.LEFT);
                    }
                    if (button.isBorderPainted()) {
                        borderOuterShape = createSideShape(borderBounds, metrics.arcSize, Side.LEFT);
                        borderInnerShape = createBorderShape(borderBounds, border, metrics.arcSize, Side.LEFT);
                    }
                    if (button.isFocusPainted()) {
                        // The focus shape uses the widened focusArcSize, the other shapes
                        // metrics.arcSize.
                        focusShape = createBorderShape(focusBounds, focus, focusArcSize, Side.LEFT);
                    }
                    break;
                case LAST:
                    if (button.isContentAreaFilled()) {
                        backgroundShape = createSideShape(backgroundBounds, metrics.arcSize, Side.RIGHT);
                        shadowShape = createSideShape(shadowBounds, metrics.arcSize, Side.RIGHT);
                    }
                    if (button.isBorderPainted()) {
                        borderOuterShape = createSideShape(borderBounds, metrics.arcSize, Side.RIGHT);
                        borderInnerShape = createBorderShape(borderBounds, border, metrics.arcSize, Side.RIGHT);
                    }
                    if (button.isFocusPainted()) {
                        focusShape = createBorderShape(focusBounds, focus, focusArcSize, Side.RIGHT);
                    }
                    break;
                default:
                    if (button.isContentAreaFilled()) {
                        backgroundShape = createRectangle(backgroundBounds);
                        shadowShape = createRectangle(shadowBounds);
                    }
                    if (button.isBorderPainted()) {
                        borderOuterShape = createRectangle(borderBounds);
                        borderInnerShape = createInsetRegion(borderBounds, border);
                    }
                    if (button.isFocusPainted()) {
                        focusShape = createInsetRegion(focusBounds, focus);
                    }
                    break;
            }
        }
        else {
            if (button.isContentAreaFilled()) {
                backgroundShape = createShape(backgroundBounds, metrics.arcSize);
                shadowShape = createShape(shadowBounds, metrics.arcSize);
            }
            if (button.isBorderPainted()) {
                borderOuterShape = createShape(borderBounds, metrics.arcSize);
                borderInnerShape = createBorderShape(borderBounds, border, metrics.arcSize, Side.BOTH);
            }        
            if (button.isFocusPainted()) {
                focusShape = createBorderShape(focusBounds, focus, focusArcSize, Side.BOTH);
            }        
        }
        
        if (shadowShape != null) {
            final Area shadowArea = new Area(shadowShape);
            if (borderOuterShape != null) {
                shadowArea.subtract(new Area(borderOuterShape));
            }
            else if (backgroundShape != null) {
                shadowArea.subtract(new Area(backgroundShape));
            }
        }
        
        // hasText passed here may already have been cleared by the horizontal shrink step.
        return new ButtonLayout(hasText, hasIcon, hasSecondary, buttonSize, preferredSize, 
                        outerBounds, backgroundBounds, backgroundShape, borderBounds, borderInnerShape, 
                        focusBounds, focusShape, shadowBounds, shadowShape, 
                        textBoxBounds, textBounds, iconBounds, secondaryIconBounds);
    }
}

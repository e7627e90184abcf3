/*
 * Builds a static hint panel for browsing: an empty title strip with a one-pixel dark bottom
 * border sits above a NosePanel, nose at the left top, that holds three tip lines in gray bold
 * text. Each tip string comes from the resource bundle and passes through toHtml, which turns
 * **marked** parts into light gray spans. The import line also embeds the add-workspace action
 * text in sky blue and a cog icon, and the drilldown line a folder icon. Gaps and row heights go
 * through DpiScaler, so they grow with screen scaling.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.NosePanel;
import de.lanteno.swing.NoseSide;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.icon.FileIconBuilder;
import de.lanteno.swing.icon.FileKind;
import de.lanteno.swing.icon.FileState;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.ui.actions.ActionTexts;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BrowseTipPanel extends JPanel {

    public static final Color TIP_COLOR = new Color(154, 154, 154);

    /**
     * Hex form of the light gray theme color, used in inline HTML styles; for example a color of
     * (154, 154, 154) gives "#9a9a9a". Field initializers run after super(...) but before the rest
     * of the constructor body, so toHtml can already use this value inside the constructor.
     */
    private String lightGrayHex = String.format("#%02x%02x%02x",
            ThemeConstants.LIGHT_GRAY.getRed(), ThemeConstants.LIGHT_GRAY.getGreen(),
            ThemeConstants.LIGHT_GRAY.getBlue());

    public BrowseTipPanel() {
        // The outer panel has one filling column, so each later add with "newline" stacks a
        // full-width row under the previous one.
        super(new MigLayout("insets 0, fillx", "[fill]"));

        MigLayout l = new MigLayout("insets "
                + LayoutConstants.gapSpec(0)
                + ", gap " + DpiScaler.scale(4) + " 0",
                "", "[" + DpiScaler.scale(37) + "]");

        JPanel titlePanel = new JPanel(l);
        // Only a bottom line of 1 pixel is drawn, separating the empty title strip from the tips
        // below it.
        titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, DarkLookAndFeel.darkBackground));

        add(titlePanel);

        MigLayout tipLayout = new MigLayout("insets " + LayoutConstants.gapSpec(0) + ", gap 0",
                "", "[" + DpiScaler.scale(37) + "]");
        JPanel tipPanel = new JPanel(tipLayout);

        NosePanel panel = new NosePanel(new MigLayout("insets 0, gap 0 "
                + DpiScaler.scale(12) + ", nogrid"), NoseSide.LEFT_TOP);
        // An alpha of 20 out of 255 makes the white background only slightly lighten what lies
        // behind it.
        panel.setBackground(new Color(255, 255, 255, 20));

        JLabel tipJLabel = new JLabel(toHtml(Resources.getText("Tip.Browse")));
        tipJLabel.setFont(ThemeConstants.FONT_BOLD_MEDIUM);
        tipJLabel.setForeground(TIP_COLOR);
        // With span, the first tip takes the whole first row; in this nogrid layout each following
        // pair of labels then starts its own row with newline.
        panel.add(tipJLabel, "span");

        String skyBlueHex = String.format("#%02x%02x%02x", ThemeConstants.SKY_BLUE.getRed(),
                ThemeConstants.SKY_BLUE.getGreen(), ThemeConstants.SKY_BLUE.getBlue());

        Icon cogIcon = SwingResources.getIcon("cog", Size.SMALL, TIP_COLOR);
        String importIcon = ActionTexts.get("WorkspaceAdd");

        // Only a non-empty action text is wrapped in a sky-blue span; a null or empty one goes
        // into formatText unchanged.
        if (!Strings.isNullOrEmpty(importIcon)) {
            importIcon = "<span style=\"color:" + skyBlueHex + "\">" + importIcon + "</span>";
        }

        JLabel importString1 = new JLabel(toHtml(Resources.formatText("Tip.Import.PreIcon",
                importIcon)));
        JLabel importString2 = new JLabel(toHtml(Resources.formatText("Tip.Import.PostIcon",
                importIcon)));
        importString1.setFont(ThemeConstants.FONT_BOLD_MEDIUM);
        importString1.setForeground(TIP_COLOR);
        // A JLabel draws its icon before its text by default, so the cog appears between the
        // pre-icon text of the first label and the post-icon text of this one.
        importString2.setIcon(cogIcon);
        importString2.setFont(ThemeConstants.FONT_BOLD_MEDIUM);
        importString2.setForeground(TIP_COLOR);
        panel.add(importString1, "newline");
        panel.add(importString2, "gapleft 2");

        Icon folderIcon = FileIconBuilder.forKind(FileKind.FOLDER)
                .withStates(FileState.DRILLDOWN, FileState.WRITEABLE, FileState.READABLE)
                .withIconColor(ThemeConstants.LIGHT_GRAY)
                .withStyle(Size.SMALL)
                .build();

        JLabel drilldown1 = new JLabel(toHtml(Resources.getText("Tip.Drilldown.PreIcon")));
        JLabel drilldown2 = new JLabel(toHtml(Resources.getText("Tip.Drilldown.PostIcon")));

        drilldown1.setFont(ThemeConstants.FONT_BOLD_MEDIUM);
        drilldown1.setForeground(TIP_COLOR);
        drilldown2.setIcon(folderIcon);
        drilldown2.setFont(ThemeConstants.FONT_BOLD_MEDIUM);
        drilldown2.setForeground(TIP_COLOR);
        panel.add(drilldown1, "newline");
        panel.add(drilldown2, "gapleft " + DpiScaler.scale(2));

        // The gap pushes the whole tip block 26 scaled pixels below the top of the tip panel.
        tipPanel.add(panel, "gaptop " + DpiScaler.scale(26));
        add(tipPanel, "newline");
    }

    private String toHtml(String s) {
        // Each **text** run becomes a light gray span, and the whole string is wrapped in html
        // tags so that JLabel renders it as HTML. For example "Open **Settings**" becomes
        // "<html>Open <span style="color:#...">Settings</span></html>"; text without markers is
        // only wrapped.
        return "<html>" + s.replaceAll("\\*\\*(.+)\\*\\*", "<span style=\"color:" + lightGrayHex
                + "\">$1</span>") + "</html>";
    }
}

/*
 * Builds a two-row header: a bar with back and forward buttons wired to a History, and below it a
 * panel of hint lines rendered as HTML labels. Each button calls the matching History step when
 * clicked. A listener registered on that History enables or disables the button, so each button's
 * state follows the history. Action names from ActionLabels are colored with linkHex, and text
 * marked with double asterisks is colored by formatTip. setTipVisible hides or shows only the hint
 * row.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;

import de.lanteno.mediatool.Resources;
import de.lanteno.ui.history.History;
import de.lanteno.ui.actions.ActionLabels;
import de.lanteno.swing.AlignedPanel;
import de.lanteno.swing.Alignment;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.Spacing;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.f.AccessFlag;
import de.lanteno.swing.f.LocationType;
import de.lanteno.swing.f.StatusIconBuilder;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HistoryNavigationPanel extends JPanel {
    /**
     * A gray shared by all hint labels and by the settings icon tint.
     */
    public static final Color HINT_COLOR = new Color(154, 154, 154);
    /**
     * Hex form "#rrggbb" of Theme.SURFACE_COLOR, used by formatTip; for example, Color(154, 154,
     * 154) becomes "#9a9a9a".
     */
    private final String linkColorHex = String.format("#%02x%02x%02x", Theme.SURFACE_COLOR.getRed(), Theme.SURFACE_COLOR.getGreen(), Theme.SURFACE_COLOR.getBlue());
    private final JPanel tipPanel;
    private final History history;

    public HistoryNavigationPanel(History history) {
        // Outer grid with one filling column: the navigation bar goes in the first row and the tip
        // panel in the next.
        super(new MigLayout("insets 0, fillx", "[fill]"));
        this.history = history;

        // Navigation bar: a horizontal gap of half Spacing.GAP_UNIT, no vertical gap, and one row
        // whose height is scaled by DpiScaler.
        MigLayout layout = new MigLayout("insets " + Spacing.scale(0) + ", gap " + (Spacing.GAP_UNIT / 2) + " 0", "", "["+DpiScaler.scale(52)+"]");
        JPanel panel = new JPanel(layout);
        panel.setBackground(Theme.PANEL_BACKGROUND);
        panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.DARK_BROWN));

        panel.add(createBackButton());
        panel.add(createForwardButton());

        add(panel);

        MigLayout tipLayout = new MigLayout("insets " + Spacing.scale(0) + ", gap 0", "", "["+ DpiScaler.scale(52)+"]");
        tipPanel = new JPanel(tipLayout);

        // nogrid lets labels flow side by side until a "newline" constraint starts the next hint
        // line; the vertical gap between lines is DPI-scaled.
        JPanel tipsPanel = new AlignedPanel(new MigLayout("insets 0, gap 0 " + DpiScaler.scale(12) + ", nogrid"), Alignment.LEFT_TOP);
        tipsPanel.setBackground(new Color(255, 255, 255, 20));

        JLabel tip = new JLabel(formatTip(Resources.getText("Tip.Browse")));
        tip.setFont(ButtonFonts.SMALL);
        tip.setForeground(HINT_COLOR);

        tipsPanel.add(tip, "span");

        String linkHex = String.format("#%02x%02x%02x", Theme.CYAN_BRIGHT.getRed(), Theme.CYAN_BRIGHT.getGreen(), Theme.CYAN_BRIGHT.getBlue());

        Icon settingsIcon = SwingResources.getIcon("cog", IconSize.SMALL, HINT_COLOR);

        String addToWorkspaceAction = ActionLabels.get("WorkspaceAdd");
        // ActionLabels may return null or empty; only a non-empty label is wrapped in a colored
        // span, and anything else is passed unchanged to formatText.
        if (!Strings.isNullOrEmpty(addToWorkspaceAction)) {
            addToWorkspaceAction = "<span style=\"color:" + linkHex + "\">" + addToWorkspaceAction + "</span>";
        }

        String drilldownAction = ActionLabels.get("ToggleDrilldown");
        if (!Strings.isNullOrEmpty(drilldownAction)) {
            drilldownAction = "<span style=\"color:" + linkHex + "\">" + drilldownAction + "</span>";
        }

        // Each hint is split at its icon: the pre text fills the first label, and the post text
        // goes on a second label that shows the icon before its text.
        String pre1 = Resources.formatText("Tip.Import.PreIcon", addToWorkspaceAction);
        String post1 = Resources.formatText("Tip.Import.PostIcon", addToWorkspaceAction);

        tip = new JLabel(formatTip(pre1));
        JLabel tipPost1 = new JLabel(formatTip(post1));
        tip.setFont(ButtonFonts.SMALL);
        tip.setForeground(HINT_COLOR);
        tipPost1.setIcon(settingsIcon);
        tipPost1.setFont(ButtonFonts.SMALL);
        tipPost1.setForeground(HINT_COLOR);

        tipsPanel.add(tip, "newline");
        tipsPanel.add(tipPost1, "gapleft 2");

        // Folder status icon with the drilldown, writeable and readable flags, shown next to the
        // drilldown hint.
        Icon drilldownIcon = StatusIconBuilder.create(LocationType.FOLDER)
            .setFlags(AccessFlag.DRILLDOWN, AccessFlag.WRITEABLE, AccessFlag.READABLE)
            .setLabelColor(Theme.SURFACE_COLOR)
            .setIconSize(IconSize.SMALL)
            .build();

        String pre2 = Resources.getText("Tip.Drilldown.PreIcon");
        String post2 = Resources.formatText("Tip.Drilldown.PostIcon", drilldownAction);

        JLabel tipPre2 = new JLabel(formatTip(pre2));
        JLabel tipPost2 = new JLabel(formatTip(post2));
        tipPre2.setFont(ButtonFonts.SMALL);
        tipPre2.setForeground(HINT_COLOR);
        tipPost2.setIcon(drilldownIcon);
        tipPost2.setFont(ButtonFonts.SMALL);
        tipPost2.setForeground(HINT_COLOR);

        tipsPanel.add(tipPre2, "newline");
        tipsPanel.add(tipPost2, "gapleft " + DpiScaler.scale(2));

        tipPanel.add(tipsPanel, "gaptop " + DpiScaler.scale(26));

        // The tip panel sits on its own row so that setTipVisible can hide it without touching the
        // navigation bar.
        add(tipPanel, "newline");
    }

    private JButton createForwardButton() {
        JButton forward = new JButton(SwingResources.getIcon(IconName.ARROW_RIGHT.getName(), IconSize.SMALL, Theme.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(forward, StyleClass.NAKED, StyleClass.EMPHASIZED);
        forward.setToolTipText(Resources.getText("History.Actions.Forward.Description"));
        forward.addActionListener(e -> history.goForward());
        // History notifies this listener with the new availability, which switches the button on
        // or off; the next line seeds the state from the current history.
        history.addForwardListener((source, canBack) -> forward.setEnabled(canBack));
        forward.setEnabled(history.canGoForward());
        return forward;
    }

    private JButton createBackButton() {
        JButton back = new JButton(SwingResources.getIcon(IconName.ARROW_LEFT.getName(), IconSize.SMALL, Theme.SURFACE_COLOR));
        StyleClassUtils.addStyleClasses(back, StyleClass.NAKED, StyleClass.EMPHASIZED);
        back.setToolTipText(Resources.getText("History.Actions.Back.Description"));
        back.addActionListener(e -> history.goBack());
        history.addBackListener((source, canBack) -> back.setEnabled(canBack));
        back.setEnabled(history.canGoBack());
        return back;
    }

    private String formatTip(String tip) {
        // Replaces text between double asterisks with a colored span and wraps the result in html
        // tags so JLabel renders it; for example, "Press **Back**" becomes "<html>Press <span
        // style=...>Back</span></html>". Text without markers is only wrapped.
        String formattedTip = tip.replaceAll("\\*\\*(.+)\\*\\*", "<span style=\"color:" + linkColorHex + "\">$1</span>");
        return "<html>" + formattedTip + "</html>";
    }

    public void setTipVisible(boolean visible) {
        tipPanel.setVisible(visible);
    }
}

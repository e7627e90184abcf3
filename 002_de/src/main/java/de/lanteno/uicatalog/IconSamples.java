/*
 * Builds the "Icons" sample tab. One row per IconName value shows that icon in buttons, a label,
 * NAKED-styled buttons in three sizes and a popup button. One row per LocationType shows location
 * icons for eight access-flag combinations, each with a tooltip naming its flags. Row labels and
 * tooltips come from toTitleCase.
 */
package de.lanteno.uicatalog;

import com.google.common.base.Strings;

import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.icon.AccessFlag;
import de.lanteno.swing.icon.LocationIcon;
import de.lanteno.swing.icon.LocationType;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconSamples extends SampleSet {

    private static final Logger logger = LoggerFactory.getLogger(IconSamples.class);

    public IconSamples() {
        super("Icons");

        // Each lambda captures its own loop variable, so every row's supplier builds the panel for
        // its own icon.
        for(IconName iconName : IconName.values()) {
            addItem(() -> iconSamplePanel(iconName.onHoverStart()), toTitleCase(iconName.onHoverStart()));
        }
        for(LocationType locationType : LocationType.values()) {
            addItem(() -> accessSamplePanel(locationType), toTitleCase(locationType.toString()));
        }
    }

    public static JPanel iconSamplePanel(String iconName) {
        JPanel panel = new JPanel(new MigLayout("insets 0, gap 10"));

        // The regular icon is shared by the first three components and the popup button; each
        // naked button gets its own getIcon call at its size.
        Icon iconRegular = SwingResources.getIcon(iconName, Size.REGULAR, ThemeConstants.LIGHT_GRAY);
        panel.add(new JButton("Button", iconRegular));
        panel.add(new JButton(iconRegular));
        panel.add(new JLabel("Label", iconRegular, JLabel.LEFT));

        JButton naked = new JButton(SwingResources.getIcon(iconName, Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(naked, StyleClass.NAKED);
        panel.add(naked);

        naked = new JButton(SwingResources.getIcon(iconName, Size.SMALL, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(naked, StyleClass.NAKED);
        panel.add(naked);

        naked = new JButton(SwingResources.getIcon(iconName, Size.X_SMALL, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(naked, StyleClass.NAKED);
        panel.add(naked);

        JPopupMenu popup = new JPopupMenu();
        popup.add("Option A");
        popup.add("Option B");
        popup.add("Option C");
        // The callback passed here does nothing; the popup holds three fixed entries.
        panel.add(new PopupButton(iconRegular, true, popup, menu -> {

        }).getComponent());

        return panel;
    }

    public static JPanel accessSamplePanel(LocationType type) {
        JPanel panel = new JPanel(new MigLayout("insets 0, gap 10"));

        // Eight combinations, one label each; the empty set shows an icon with no flags.
        AccessFlag[][] samples = {
                {AccessFlag.READABLE, AccessFlag.WRITEABLE},
                {AccessFlag.READABLE},
                {},
                {AccessFlag.UNAVAILABLE},
                {AccessFlag.DRILLDOWN, AccessFlag.READABLE, AccessFlag.WRITEABLE},
                {AccessFlag.DRILLDOWN, AccessFlag.READABLE},
                {AccessFlag.DRILLDOWN},
                {AccessFlag.DRILLDOWN, AccessFlag.UNAVAILABLE}
        };
        for(AccessFlag[] states : samples) {
            Icon icon = LocationIcon.forLocation(type)
                    .setStates(states)
                    .createIcon();

            // For flags whose toString gives DRILLDOWN and READABLE, the tooltip is "Drilldown,
            // Readable".
            String tooltip = Arrays.asList(states).stream().map(Enum::toString).map(IconSamples::toTitleCase).collect(Collectors.joining(", "));
            // An empty flag set joins to an empty string, which is replaced by "No Access".
            if(Strings.isNullOrEmpty(tooltip)) {
                tooltip = "No Access";
            }
            JLabel label = new JLabel("Label", icon, JLabel.LEFT);
            label.setToolTipText(tooltip);
            panel.add(label);
        }

        return panel;
    }

    /**
     * Lower-cases the input, then each match is a start or '-'/'_' separator, one letter a to z,
     * and the run up to the next separator; the letter is upper-cased and a separator becomes a
     * space. For example, "LIGHT_GRAY" becomes "light_gray", matches "light" and "_gray", and
     * gives "Light Gray". A segment that does not start with a letter a to z is dropped, and an
     * empty input gives "".
     */
    private static String toTitleCase(String string) {
        String lowercase = string.toLowerCase();
        Matcher matcher = Pattern.compile("(\\-|_|^)([a-z])([^\\-_]*)").matcher(lowercase);
        StringBuilder sb = new StringBuilder();
        while(matcher.find()) {
            if(matcher.group(1).equals("-") || matcher.group(1).equals("_")) {
                sb.append(" ");
            }
            sb.append(matcher.group(2).toUpperCase()).append(matcher.group(3));
        }
        return sb.toString();
    }
}

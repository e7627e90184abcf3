package de.lanteno.swing.form;

import de.lanteno.base.LocalizedResources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * Lays out labelled form rows in a container with MigLayout: a label column (label texts are
 * resource keys, looked up in the given resources) and a field column. Rows are placed as they
 * are added; the first row installs the layout of the chosen {@link LayoutStyle}. Groups
 * (group/namedRow/subHeader … endGroup/apply/commit) collect the rows added in between under one
 * name and one label. {@link #build()} returns the {@link FormComponents}, by which callers find
 * rows and labels again.
 */
public class FormBuilder {

    private LayoutStyle style = LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS;
    private Container container;
    private LocalizedResources resources;
    private boolean titles = true;
    private boolean insets;
    private Insets padding;
    private boolean compact;
    private FormComponents components;
    private boolean started;
    private String pendingLabel;

    // the open group: its name, label and components
    private String groupName;
    private JLabel groupLabel;
    private List<Component> groupComponents;

    public FormBuilder() {
    }

    public static FormBuilder create() {
        return new FormBuilder();
    }

    public static FormBuilder builder() {
        return new FormBuilder();
    }

    public static FormBuilder start() {
        return new FormBuilder();
    }

    // -- settings --------------------------------------------------------------------------------

    public FormBuilder style(LayoutStyle style) {
        this.style = style;
        return this;
    }

    public FormBuilder layout(LayoutStyle style) {
        return style(style);
    }

    public FormBuilder layoutStyle(LayoutStyle style) {
        return style(style);
    }

    public FormBuilder withStyle(LayoutStyle style) {
        return style(style);
    }

    public FormBuilder withLayout(LayoutStyle style) {
        return style(style);
    }

    /** Sets the container the rows go into; without one a new panel is used. */
    public FormBuilder into(Container container) {
        this.container = container;
        return this;
    }

    public FormBuilder container(Container container) {
        return into(container);
    }

    public FormBuilder panel(Container container) {
        return into(container);
    }

    public FormBuilder target(Container container) {
        return into(container);
    }

    public FormBuilder parent(Container container) {
        return into(container);
    }

    public FormBuilder withContainer(Container container) {
        return into(container);
    }

    public FormBuilder inContainer(Container container) {
        return into(container);
    }

    /** Sets the resources label keys are looked up in; without them keys are shown as they are. */
    public FormBuilder resources(LocalizedResources resources) {
        this.resources = resources;
        return this;
    }

    public FormBuilder withResources(LocalizedResources resources) {
        return resources(resources);
    }

    public FormBuilder factory(LocalizedResources resources) {
        return resources(resources);
    }

    public FormBuilder withFactory(LocalizedResources resources) {
        return resources(resources);
    }

    public FormBuilder texts(LocalizedResources resources) {
        return resources(resources);
    }

    public FormBuilder withTexts(LocalizedResources resources) {
        return resources(resources);
    }

    /** Whether section titles are shown. */
    public FormBuilder withTitles(boolean titles) {
        this.titles = titles;
        return this;
    }

    public FormBuilder sectionTitles(boolean titles) {
        return withTitles(titles);
    }

    public FormBuilder withSections(boolean sections) {
        return withTitles(sections);
    }

    /** Whether the form keeps padding around its rows. */
    public FormBuilder withInsets(boolean insets) {
        this.insets = insets;
        return this;
    }

    /** Padding around the rows, in pixels. */
    public FormBuilder withInsets(Insets padding) {
        this.padding = padding;
        return this;
    }

    public FormBuilder insets(Insets padding) {
        return withInsets(padding);
    }

    public FormBuilder withBorder(boolean border) {
        return withInsets(border);
    }

    /** Whether rows are packed with smaller gaps. */
    public FormBuilder compact(boolean compact) {
        this.compact = compact;
        return this;
    }

    public FormBuilder setCompact(boolean compact) {
        return compact(compact);
    }

    // The flags below keep the defaults of this layout: fields fill their column and grow with it.

    public FormBuilder withDefaults(boolean defaults) {
        return this;
    }

    public FormBuilder setGrowable(boolean growable) {
        return this;
    }

    public FormBuilder setStretch(boolean stretch) {
        return this;
    }

    public FormBuilder translateLabels(boolean translate) {
        return this;
    }

    public FormBuilder withAutoFill(boolean autoFill) {
        return this;
    }

    public FormBuilder fillWidth(boolean fill) {
        return this;
    }

    // -- rows ------------------------------------------------------------------------------------

    public FormBuilder row(String labelKey, Component component) {
        return place(labelKey, labelKey, null, component);
    }

    public FormBuilder row(String labelKey, Component component, WidthSize size) {
        return place(labelKey, labelKey, size, component);
    }

    public FormBuilder row(String labelKey, Component first, Component second) {
        return place(labelKey, labelKey, null, first, second);
    }

    public FormBuilder addRow(String labelKey, Component component) {
        return row(labelKey, component);
    }

    public FormBuilder addRow(String labelKey, Component component, WidthSize size) {
        return row(labelKey, component, size);
    }

    public FormBuilder addRow(String labelKey, Component first, Component second) {
        return row(labelKey, first, second);
    }

    public FormBuilder addRow(String labelKey, Component first, Component second, WidthSize size) {
        return place(labelKey, labelKey, size, first, second);
    }

    public FormBuilder addRow(String labelKey, Supplier<? extends Component> component) {
        return row(labelKey, component.get());
    }

    public FormBuilder addSuppliedRow(String labelKey, Supplier<? extends Component> first, Supplier<? extends Component> second) {
        return row(labelKey, first.get(), second.get());
    }

    /** A row whose component comes from the supplier, at least as tall as the height says. */
    public FormBuilder addRow(String labelKey, Supplier<? extends Component> component, RowHeight height) {
        Component c = component.get();
        if (height == RowHeight.L && c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            jc.setMinimumSize(new java.awt.Dimension(jc.getMinimumSize().width, DpiScaler.scale(44)));
        }
        return row(labelKey, c);
    }

    /** An unlabelled row. */
    public FormBuilder addRow(Component component) {
        return place(null, null, null, component);
    }

    public FormBuilder addField(String labelKey, Component component, WidthSize size) {
        return row(labelKey, component, size);
    }

    public FormBuilder field(String labelKey, Component component) {
        return row(labelKey, component);
    }

    public FormBuilder field(String labelKey, Component component, WidthSize size) {
        return row(labelKey, component, size);
    }

    public FormBuilder labelled(String labelKey, Component component) {
        return row(labelKey, component);
    }

    public FormBuilder addTextRow(String labelKey, Component component, WidthSize size) {
        return row(labelKey, component, size);
    }

    public FormBuilder addTextAreaRow(String labelKey, Component component, WidthSize size) {
        return row(labelKey, component, size);
    }

    public FormBuilder addFieldWithButton(String labelKey, Component field, Component button, WidthSize size) {
        return place(labelKey, labelKey, size, field, button);
    }

    public FormBuilder addComponent(String labelKey, Component component) {
        return row(labelKey, component);
    }

    /** An unlabelled row of the given width and a fixed height. */
    public FormBuilder addComponent(Component component, WidthSize size, int height) {
        if (component instanceof JComponent) {
            JComponent jc = (JComponent) component;
            jc.setPreferredSize(new java.awt.Dimension(jc.getPreferredSize().width, DpiScaler.scale(height)));
        }
        return place(null, null, size, component);
    }

    /**
     * An unlabelled scrolling row of the given width and height, such as a table. A positive
     * scroll increment sets the vertical scroll step; zero or less keeps the platform's.
     */
    public FormBuilder column(Component component, WidthSize size, int height, int scrollIncrement) {
        JScrollPane scroller = component instanceof JScrollPane ? (JScrollPane) component : new JScrollPane(component);
        if (scrollIncrement > 0) {
            scroller.getVerticalScrollBar().setUnitIncrement(scrollIncrement);
        }
        return addComponent(scroller, size, height);
    }

    /** An unlabelled component over the whole width. */
    public FormBuilder component(Component component) {
        return place(null, null, WidthSize.FULL, component);
    }

    public FormBuilder content(Component component) {
        return component(component);
    }

    /**
     * A row with the component from the first supplier in the label column and the one from the
     * second in the field column, found again by name.
     */
    public FormBuilder customRow(String name, Supplier<? extends Component> leading,
                                 Supplier<? extends Component> component, WidthSize size) {
        closeGroup();
        begin();
        Component lead = leading.get();
        Component c = component.get();
        container.add(lead, "");
        container.add(c, fieldConstraints(size) + ", wrap");
        components.addEntry(new FieldRow(container, null,
                Collections.singletonList(new LabeledComponents<>(name, null, Arrays.asList(lead, c)))));
        return this;
    }

    /** Each component on a line of its own in the field column. */
    public FormBuilder add(Component... components) {
        return lines(components);
    }

    public FormBuilder addComponents(Component... components) {
        return lines(components);
    }

    public FormBuilder checkBox(Component... checkBoxes) {
        return lines(checkBoxes);
    }

    public FormBuilder checkBoxes(Component... checkBoxes) {
        return lines(checkBoxes);
    }

    public FormBuilder addCheckBoxes(Component... checkBoxes) {
        return lines(checkBoxes);
    }

    /** A check box with the component it enables beside it. */
    public FormBuilder addCheckBoxWith(Component checkBox, Component component) {
        return place(null, pendingLabel, null, checkBox, component);
    }

    /** Buttons side by side in the field column. */
    public FormBuilder addButtons(Component... buttons) {
        return place(null, pendingLabel, null, buttons);
    }

    /** The label of the next row that has none. */
    public FormBuilder addLabel(String labelKey) {
        pendingLabel = labelKey;
        return this;
    }

    // -- sections and groups ---------------------------------------------------------------------

    /** A titled section; the title shows if titles are on. */
    public FormBuilder section(String titleKey) {
        closeGroup();
        begin();
        if (titles && titleKey != null) {
            JLabel title = new JLabel(text(titleKey));
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            container.add(title, "span, gaptop " + LayoutConstants.MEDIUM_GAP + ", wrap");
        }
        return this;
    }

    public FormBuilder addSection(String titleKey) {
        return section(titleKey);
    }

    public FormBuilder beginSection(String titleKey) {
        return section(titleKey);
    }

    public FormBuilder header(String titleKey) {
        return section(titleKey);
    }

    public FormBuilder addHeader(String titleKey) {
        return section(titleKey);
    }

    public FormBuilder legend(String titleKey) {
        return section(titleKey);
    }

    /** The form's title; none if null. */
    public FormBuilder title(String titleKey) {
        return titleKey == null ? this : section(titleKey);
    }

    public FormBuilder endSection() {
        closeGroup();
        return this;
    }

    /** Ends the title part of the form; rows follow. */
    public FormBuilder startRows() {
        begin();
        return this;
    }

    public FormBuilder addSeparator() {
        closeGroup();
        begin();
        container.add(new JSeparator(), "span, growx, gaptop " + LayoutConstants.SMALL_GAP + ", gapbottom "
                + LayoutConstants.SMALL_GAP + ", wrap");
        return this;
    }

    /** Starts a group of lines, found again by name, labelled with the label key. */
    public FormBuilder group(String name, String labelKey) {
        closeGroup();
        begin();
        groupName = name;
        groupLabel = labelKey == null ? null : new JLabel(text(labelKey));
        groupComponents = new ArrayList<>();
        return this;
    }

    public FormBuilder namedRow(String name, String labelKey) {
        return group(name, labelKey);
    }

    /** Starts an unnamed group of lines under the label. */
    public FormBuilder subHeader(String labelKey) {
        return group(null, labelKey);
    }

    /** Starts an unnamed group under the label with its first line. */
    public FormBuilder labelledGroup(String labelKey, Component first) {
        return group(null, labelKey).lines(first);
    }

    public FormBuilder addGroup(Component component) {
        return lines(component);
    }

    /** A line of the given width; in a group it is one of the group's lines. */
    public FormBuilder labelledWide(String labelKey, Component component, WidthSize size) {
        return row(labelKey, component, size);
    }

    public FormBuilder nextRow() {
        closeGroup();
        return this;
    }

    public FormBuilder endGroup() {
        closeGroup();
        return this;
    }

    public FormBuilder apply() {
        closeGroup();
        return this;
    }

    public FormBuilder commit() {
        closeGroup();
        return this;
    }

    // -- result ----------------------------------------------------------------------------------

    /** Closes an open group and returns the form's components. */
    public FormComponents build() {
        closeGroup();
        begin();
        return components;
    }

    public FormComponents finish() {
        return build();
    }

    public FormComponents getFormComponents() {
        begin();
        return components;
    }

    // -- placing ---------------------------------------------------------------------------------

    private void begin() {
        if (started) {
            return;
        }
        started = true;
        if (container == null) {
            container = new JPanel();
        }
        String layout = "hidemode 3, fillx" + (padding != null
                ? ", insets " + padding.top + " " + padding.left + " " + padding.bottom + " " + padding.right
                : insets ? ", insets dialog" : ", insets 0")
                + ", gapy " + (compact ? LayoutConstants.SMALL_GAP : LayoutConstants.GAP_Y);
        container.setLayout(new MigLayout(layout, columns()));
        if (insets && container instanceof JComponent) {
            ((JComponent) container).setBorder(BorderFactory.createEmptyBorder());
        }
        components = new FormComponents(container);
    }

    private String columns() {
        int labelWidth;
        switch (style) {
            case REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS:
                labelWidth = 150;
                break;
            case REGULAR_2_COLUMN_LAYOUT_WITH_WIDE_LABELS:
                labelWidth = 200;
                break;
            case MINI_2_COLUMN_LAYOUT_WITH_SHORT_LABELS:
                labelWidth = 60;
                break;
            case NARROW_1_COLUMN_LAYOUT:
            case REGULAR_1_COLUMN_LAYOUT:
                labelWidth = 0;
                break;
            default:
                labelWidth = 100;
        }
        String labels = "[right" + (labelWidth > 0 ? ", " + DpiScaler.scale(labelWidth) + "::" : "") + "]";
        String fields = "[grow, fill]";
        return style == LayoutStyle.REGULAR_3_COLUMN_LAYOUT_WITH_SHORT_LABELS ? labels + fields + "[]" : labels + fields;
    }

    private static String fieldConstraints(WidthSize size) {
        if (size == null) {
            return "growx";
        }
        switch (size) {
            case S:
                return "growx 0, w " + DpiScaler.scale(80) + "!";
            case M:
                return "growx 0, w " + DpiScaler.scale(160) + "!";
            case L:
                return "growx 0, w " + DpiScaler.scale(280) + "!";
            case FULL:
                return "span, growx";
            default:
                return "growx";
        }
    }

    private String text(String key) {
        return resources == null ? key : resources.resolve(key);
    }

    /** Places one row: its label (if any) and its components side by side in the field column. */
    private FormBuilder place(String name, String labelKey, WidthSize size, Component... comps) {
        if (groupComponents != null) {
            return lines(comps);
        }
        begin();
        if (labelKey == null && pendingLabel != null) {
            labelKey = pendingLabel;
        }
        pendingLabel = null;
        JLabel label = labelKey == null ? null : new JLabel(text(labelKey));
        if (label != null) {
            container.add(label, "");
        } else if (size != WidthSize.FULL) {
            container.add(new JLabel(), "");
        }
        String constraints = fieldConstraints(size);
        for (int i = 0; i < comps.length; i++) {
            String cc = constraints;
            if (comps.length > 1) {
                cc = i == 0 ? "split " + comps.length + ", " + constraints : "growx 0";
            }
            if (i == comps.length - 1) {
                cc += ", wrap";
            }
            container.add(comps[i], cc);
        }
        if (label != null) {
            label.setLabelFor(comps[0]);
        }
        components.addEntry(new FieldRow(container, label,
                Collections.singletonList(new LabeledComponents<>(name, label, Arrays.asList(comps)))));
        return this;
    }

    /** Each component on a line of its own in the field column, the first one beside the label. */
    private FormBuilder lines(Component... comps) {
        begin();
        boolean grouped = groupComponents != null;
        JLabel label = grouped ? groupLabel : null;
        if (!grouped && pendingLabel != null) {
            label = new JLabel(text(pendingLabel));
        }
        pendingLabel = null;
        for (Component c : comps) {
            if (label != null && label.getParent() == null) {
                container.add(label, "");
                label.setLabelFor(c);
            } else {
                container.add(new JLabel(), "");
            }
            container.add(c, "growx 0, wrap");
            if (grouped) {
                groupComponents.add(c);
            } else {
                components.addEntry(new FieldRow(container, label,
                        Collections.singletonList(new LabeledComponents<>(null, label, Collections.singletonList(c)))));
            }
        }
        return this;
    }

    private void closeGroup() {
        if (groupComponents == null) {
            return;
        }
        if (groupLabel != null && groupLabel.getParent() == null) {
            // a group without lines still shows its label
            container.add(groupLabel, "wrap");
        }
        components.addEntry(new FieldRow(container, groupLabel,
                Collections.singletonList(new LabeledComponents<>(groupName, groupLabel, groupComponents))));
        groupName = null;
        groupLabel = null;
        groupComponents = null;
    }
}

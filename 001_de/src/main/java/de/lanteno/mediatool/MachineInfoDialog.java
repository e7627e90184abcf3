/*
 * Builds a plain-text report of machine details from SystemInfo and shows it in a monospaced,
 * scrollable text area inside a resizable dialog. The report covers vendor and model, platform
 * UUID, serial numbers, each network interface and each hard drive. buildContent resets the shared
 * StringBuilder and fills it through the append helpers, so those helpers work only during that
 * call. Labels are padded to a fixed width so that, in the monospaced font, the values line up in
 * one column.
 */
package de.lanteno.mediatool;

import com.google.common.base.Strings;

import de.lanteno.jni.system.HardDrive;
import de.lanteno.jni.system.NIC;
import de.lanteno.jni.system.SystemInfo;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class MachineInfoDialog extends ButtonDialog<Void> {

    /**
     * Holds the report text; it is created anew in each buildContent call, before any helper
     * appends to it.
     */
    private StringBuilder text;

    public MachineInfoDialog(final Window parent) {
        super(parent, "Machine Info", ButtonType.OK_BUTTON, ButtonType.RESIZABLE);
        setOkText(Resources.getString("Actions.Close"));
    }

    @Override
    protected void buildContent(final Container container) {
        container.setLayout(new BorderLayout(0, 0));
        text = new StringBuilder();

        // try-with-resources closes the SystemInfo before the text area is built, so every value
        // must be read inside this block.
        try (SystemInfo machine = SystemInfo.create()) {
            appendLabel("Vendor/Model");
            appendValue(Strings.nullToEmpty(machine.getVendor2() + " " + machine.getModel2()));

            appendLabel("Platform UUID");
            appendValue(machine.getPlatformUuid());

            appendLabel("Machine Serial");
            appendValue(machine.getSerialNumber2());

            appendLabel("System Volume Serial");
            appendValue(machine.getSystemVolumeSerialNumber2());

            // An empty value writes only a line break, leaving a blank line before the section
            // heading.
            appendValue("");
            appendSection("NICs");

            Collection<NIC> nics = machine.getNetworkInterfaces();
            // Each interface gets an indented block of labels followed by a blank line. An empty
            // collection leaves only the section heading.
            for (NIC nic : nics) {
                appendLabel("  Description");
                appendValue(Strings.nullToEmpty(nic.getVendorName()) + " " + nic.getModelName());

                appendLabel("  Primary");
                appendValue(nic.isPrimary());

                appendLabel("  Physical");
                appendValue(nic.isPhysical());

                appendLabel("  MAC (permanent)");
                appendValue(nic.getPermanentMac());

                appendValue("");
            }

            appendSection("Hard Drives");
            Collection<HardDrive> drives = machine.getHardDrives2();
            for (HardDrive hd : drives) {
                appendLabel("  Description");
                appendValue(Strings.nullToEmpty(hd.getVendor()) + " " + hd.getName());

                appendLabel("  Connection");
                appendValue(hd.getConnection());

                appendLabel("  Location");
                appendValue(hd.getLocation());

                appendLabel("  Medium");
                appendValue(hd.getMedium());

                appendLabel("  Serial Number");
                appendValue(hd.getSerial());

                appendValue("");
            }
        }

        final JTextComponent textComponent = TextComponents.newConfigurableTextArea(text.toString(), 80, 50, true,
                false);
        // Only the font family changes to Monospaced, keeping size and style, so the padded
        // columns align.
        textComponent.setFont(
                textComponent.getFont().deriveFont(Collections.singletonMap(TextAttribute.FAMILY, "Monospaced")));

        StyleClasses.addStyleClasses(textComponent, StyleClass.IS_DIALOG_ROOT_CONTENT);

        container.add(new JScrollPane(textComponent), BorderLayout.CENTER);
    }

    private void appendLabel(final Object label) {
        // Pads the label plus its colon to 25 characters without a line break, so the value
        // follows on the same line; for example, Platform UUID: is 14 characters and gets 11
        // spaces.
        text.append(String.format("%-25s", label + ":"));
    }

    private void appendSection(Object label) {
        // Uses the same padding but ends the line, giving a heading with no value.
        text.append(String.format("%-25s%n", label + ":"));
    }

    private void appendValue(final Object value) {
        text.append(String.format("%s%n", toDisplayString(value)));
    }

    /**
     * Booleans become Yes or No, null becomes <Not available>, and anything else becomes its
     * trimmed toString.
     */
    private static String toDisplayString(Object value) {
        if (value instanceof Boolean) {
            value = ((Boolean) value).booleanValue() ? "Yes" : "No";
        }

        return value != null ? value.toString().trim() : "<Not available>";
    }

}

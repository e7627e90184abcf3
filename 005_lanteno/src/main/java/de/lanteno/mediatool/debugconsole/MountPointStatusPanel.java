/*
 * Shows a read-only text area of one mount point's properties inside a labelled form row. The text
 * is built once during initialize from the injected MountPointDetails, with one line per property.
 * A Windows volume name line is included only on Windows.
 */
package de.lanteno.mediatool.debugconsole;

import static de.lanteno.mediatool.Resources.getMessage;

import de.lanteno.base.Initializable;
import de.lanteno.base.LineSeparators;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.process.Platform;

import java.awt.Container;

import javax.inject.Inject;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * The content is a snapshot; later changes to the mount point are not shown.
 */
public class MountPointStatusPanel extends JPanel implements Initializable {
    private final MountPointDetails details;

    @Inject
    public MountPointStatusPanel(MountPointDetails details) {
        // Four-column MigLayout, which the FormBuilder then fills.
        super(new MigLayout(de.lanteno.swing.Layouts.defaultLayout(), de.lanteno.swing.Layouts.columns(4)));
        this.details = details;
    }

    @Override
    public void initialize() {
        JTextArea mountpointDetails = new JTextArea(buildDetailsText(details.getMountPoint()));
        mountpointDetails.setLineWrap(true);
        // Eleven rows fit all lines: nine off Windows, ten on Windows.
        mountpointDetails.setRows(11);
        mountpointDetails.setEditable(false);

        // Adds one form row labelled by the resource key, with the text area spanning the full
        // width, into this panel.
        FormBuilder.create()
            .layout(LayoutType.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
            .container((Container) this)
            .grow(true)
            .bundle(Resources.getFactory())
                .add("DebugConsole.MountPointStatus.Label.MountPointDetails",
                        mountpointDetails,
                        ColumnWidth.FULL)
            .build();
    }

    /**
     * One "label: value" line per property. Each line ends with LineSeparators.lineSeparator().
     */
    private String buildDetailsText(MountPoint mountPoint) {
        // StringBuilder writes a null value as "null", so an unset property shows that way.
        StringBuilder builder = new StringBuilder()
                .append(getMessage("DebugConsole.MountPointStatus.Label.MediaName")).append(": ").append(mountPoint.getMediaName()).append(LineSeparators.lineSeparator())
                .append(getMessage("DebugConsole.MountPointStatus.Label.InternalName")).append(": ").append(mountPoint.getInternalName()).append(LineSeparators.lineSeparator())
                .append(getMessage("DebugConsole.MountPointStatus.Label.Path")).append(": ").append(mountPoint.getPath()).append(LineSeparators.lineSeparator())
                .append(getMessage("DebugConsole.MountPointStatus.Label.UUID")).append(": ").append(mountPoint.getUuid()).append(LineSeparators.lineSeparator());

        if (Platform.isWindows()) {
            // The internal name is passed as the drive root. A null result, off Windows or on a
            // failed call, prints as "null".
            builder.append(getMessage("DebugConsole.MountPointStatus.Label.WindowsVolumeName")).append(": ").append(MountPointDetails.getWindowsVolumeName(mountPoint.getInternalName())).append(LineSeparators.lineSeparator());
        }

        // Boolean flags print as "true" or "false".
        builder.append(getMessage("DebugConsole.MountPointStatus.Label.Registered")).append(": ").append(mountPoint.isRegistered()).append(LineSeparators.lineSeparator())
                .append(getMessage("DebugConsole.MountPointStatus.Label.Internal")).append(": ").append(mountPoint.isInternal()).append(LineSeparators.lineSeparator())
                .append(getMessage("DebugConsole.MountPointStatus.Label.Ejectable")).append(": ").append(mountPoint.isEjectable()).append(LineSeparators.lineSeparator())
                .append(getMessage("DebugConsole.MountPointStatus.Label.Network")).append(": ").append(mountPoint.isNetwork()).append(LineSeparators.lineSeparator())
                .append(getMessage("DebugConsole.MountPointStatus.Label.Volatile")).append(": ").append(mountPoint.isVolatile()).append(LineSeparators.lineSeparator());

        return builder.toString();
    }
}

/*
 * Builds a form for a marker's name, description, start and duration, and writes the edited values
 * back into the held MarkerBuilder, which is returned as the dialog result. Both timecode fields
 * share one MarkerDocumentListener, so every edit reruns checkDuration. That check disables OK
 * when start plus duration would pass the media duration held in the MarkerContextInfo.
 * buildContent must run before checkDuration or createMarker, because both read the fields it
 * creates.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.widgets.TimecodeField;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marker creation and edit dialog. Displays a title, description, a timestamp and duration of the marker. Duration
 * must not be greater than the actual media duration minus the markers timestamp; otherwise a warning is shown and
 * the OK button is disabled.
 */
public class MarkerDialog extends ButtonDialog {

    private static final int INDEX_ZERO = 0;

    private final TimeBase timeline;

    private final boolean editable;

    private JTextField nameField;
    private MarkerBuilder marker;
    private JTextArea descriptionArea;
    private TimecodeField startField;
    private TimecodeField durationField;

    private Logger logger = LoggerFactory.getLogger(MarkerDialog.class.getName());
    private MarkerContextInfo context;

    public MarkerDialog(Window owner, String title, MarkerBuilder marker, TimeBase timeline, MarkerContextInfo context, boolean editable) {
        super(owner, title, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE);
        this.context = context;
        this.editable = editable;
        // A null marker is replaced by a fresh builder stamped at time zero on the given timeline,
        // so buildContent and createMarker always have a builder to read and fill.
        if (marker == null) {
            marker = new MarkerBuilder();
            marker.setTimestamp(TimeValue.zeroIn(timeline));
        }
        this.marker = marker;
        this.timeline = timeline;
    }

    @Override
    protected void buildContent(Container content) {
        nameField = new JTextField();
        nameField.setText(marker.getTitle());
        nameField.addActionListener(event -> confirm());
        descriptionArea = new JTextArea(5, 40);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setText(marker.getDescription());

        // A missing timestamp falls back to zero, and the start is converted from seconds into
        // timeline ticks, the unit the timecode fields are given and that createMarker reads back.
        TimeValue timestamp = marker.getTimestamp();
        if (timestamp == null) {
            timestamp = TimeValue.zeroIn(timeline);
        }
        long startTicks = timeline.secondsToTicks(timestamp.getSeconds());

        if(logger.isDebugEnabled()) {
            logger.debug("marker =" + marker + ", context=" + context);
        }

        MarkerDocumentListener listener = new MarkerDocumentListener(this);

        // The start field gets the context offset and the bounds 0 and duration minus 1. For a
        // duration of 1000 ticks, the last start allowed is 999.
        startField = new TimecodeField(context.getOffset(), startTicks, timeline, 0, context.getDuration() - 1, editable);
        startField.getDocument().addDocumentListener(listener);

        // The duration field's bound is the whole media duration, since a marker at tick 0 may
        // span all of it. The tighter limit, which depends on the start, is left to checkDuration.
        durationField = new TimecodeField(timeline.secondsToTicks(marker.getDuration().getSeconds()), timeline, 0, context.getDuration(), editable);
        durationField.getDocument().addDocumentListener(listener);

        FormBuilder.create()
                .setStretch(true)
                .into(content)
                .style(LayoutStyle.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .withResources(Resources.getFactory())
                .addRow("MarkerDialog.Lables.Name", nameField, WidthSize.FULL)
                .addRow("MarkerDialog.Lables.Description", descriptionArea, WidthSize.FULL)
                .addRow("MarkerDialog.Lables.Start", startField, WidthSize.FLEX)
                .addRow("MarkerDialog.Lables.Duration", durationField, WidthSize.FLEX)
                .build();
    }

    /**
     * Allowed duration is the media duration minus the start. With a duration of 1000 and a start
     * of 300, the limit is 700, so a duration of 701 shows the warning and disables OK. When the
     * context duration is 0 or less, the limit is 0, so any positive duration is rejected.
     */
    final void checkDuration() {
        // Any earlier warning is cleared first, so a valid edit removes it.
        setMessage(null);
        long start = startField.getValue();
        long maxDuration = context.getDuration() > 0
                ? context.getDuration() - start
                : 0;
        if (durationField.getValue() > maxDuration) {
            setMessage(Resources.getText("MarkerDialog.Warnings.DurationTooLong"));
            setOkEnabled(false);
        } else {
            setOkEnabled(true);
        }
    }

    /**
     * Trimmed text and tick values go into the builder the dialog holds, and that same instance is
     * returned. A builder passed to the constructor is therefore changed in place.
     */
    protected MarkerBuilder createMarker() {
        marker.setTitle(nameField.getText().trim());
        marker.setDescription(descriptionArea.getText().trim());
        marker.setTimestamp(TimeValue.of(startField.getValue(), timeline));

        marker.setDuration(TimeValue.of(durationField.getValue(), timeline));
        return marker;
    }

    @Override
    protected Object resultValue() {
        return createMarker();
    }
}

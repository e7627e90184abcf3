/*
 * Edits a marker's name, description, start and duration in a modal dialog built on a
 * MarkerBuilder. layoutContent fills the fields from the builder and converts its times into the
 * media source's ticks. One MarkerDocumentListener on both time fields runs validateDuration on
 * every edit, so the OK button stays disabled while start plus duration would pass the media
 * maximum. On result, commitMarker writes the field values back into the same builder it was given
 * and returns it.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.widgets.DurationTextField;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for marker entry.
 *
 */
public class MarkerDialog extends BaseDialog
{
	private static final int ZERO = 0;
	private JTextField nameField;
	private MarkerBuilder marker;
	private JTextArea descriptionArea;
	private final TimeBase mediaSource;
	private DurationTextField startField;
	private DurationTextField durationField;
	/**
	 * Upper bound for both time fields and the limit used by validateDuration, in the media
	 * source's ticks.
	 */
	private final long maxTime;
	private Logger log = LoggerFactory.getLogger(MarkerDialog.class.getName());

    /**
     * Passed to both DurationTextFields to decide whether their times can be edited.
     */
    private final boolean allowEdit;

	/**
	 * A null initial builder is replaced by a fresh one starting at zero in the source's time
	 * base. A builder that is passed in is kept by reference and changed by commitMarker.
	 */
	public MarkerDialog(final Window owner, final String title, MarkerBuilder initial, final TimeBase source, final long mediaMaximum, boolean edit)
	{
		super(owner, title, DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.SHORT_MESSAGE);
		allowEdit = edit;
		if (initial == null)
		{
			initial = new MarkerBuilder();
			initial.setStart(Timestamp2.zeroIn(source));
		}
		marker = initial;
		mediaSource = source;
		maxTime = mediaMaximum;
	}

	@Override
	protected void layoutContent(final Container content)
	{
		content.setLayout(new MigLayout(new LC().debug(ZERO).minWidth("400").minHeight("300")));
		
		content.add(UI.createFieldLabel(Resources.getString("MarkerDialog.Lables.Name")), UI.rightAlignedLabelConstraints());
		nameField = new JTextField();
		content.add(nameField, new CC().width("400!").wrap());
		nameField.setText(marker.getName());
		// Pressing Enter in the name field calls onOk directly.
		nameField.addActionListener(e-> onOk());
		
		descriptionArea = new JTextArea(5, 40);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setText(marker.getDescription());
		content.add(UI.createFieldLabel(Resources.getString("MarkerDialog.Lables.Description")), UI.rightAlignedLabelConstraints());
		content.add(new JScrollPane(descriptionArea), new CC().width("400!").wrap());
		
		content.add(UI.createFieldLabel(Resources.getString("MarkerDialog.Lables.Start")), UI.rightAlignedLabelConstraints());
		Timestamp2 startTs = marker.getStart();
		// A supplied builder may lack a start, so the field shows zero; the builder itself is not
		// changed until commitMarker.
		if (startTs == null)
		{
			startTs = Timestamp2.zeroIn(mediaSource);
		}
		// The field works in the media source's ticks; commitMarker turns its value back into a
		// timestamp with ofTicksIn on the same source.
		final long ticks = mediaSource.convertTicks(startTs.getDefaultTicks());
		if (log.isDebugEnabled()) log.debug("marker ="+marker+", max="+maxTime);
		startField = new DurationTextField(ticks, mediaSource, 0L, maxTime, allowEdit);
		content.add(startField, new CC().wrap());
		// The same listener is added to both time fields, so changing either start or duration
		// re-runs the duration check.
		final MarkerDocumentListener markerListener = new MarkerDocumentListener(this);
		startField.getDocument().addDocumentListener(markerListener);
		
		
		content.add(UI.createFieldLabel(Resources.getString("MarkerDialog.Lables.Duration")), UI.rightAlignedLabelConstraints());
		durationField = new DurationTextField(mediaSource.convertTicks(marker.getDuration().getDefaultTicks()), mediaSource, 0L, maxTime, allowEdit);
		durationField.getDocument().addDocumentListener(markerListener);
		content.add(durationField, new CC().wrap());
	}
	
	/**
	 * Clears any old warning first, so a fixed value also removes the message. Example: maxTime
	 * 1000 and start 400 give maxDur 600; a duration of 700 shows the warning and disables OK,
	 * while 600 enables it.
	 */
	protected void validateDuration()
	{
		setMessage(null);
		final long start = startField.getValue();
		// When maxTime is 0 or less, maxDur is 0, so any positive duration is flagged.
		final long maxDur = maxTime > 0 ? (maxTime - start) : 0;
		if (durationField.getValue() > maxDur)
		{
			setMessage(Resources.getString("MarkerDialog.Warnings.DurationTooLong"));
			setOkEnabled(false);
		}
		else
		{
			setOkEnabled(true);
		}
	}
	
	/**
	 * Name and description are stored trimmed. Both times are rebuilt from the fields' tick
	 * values, so the returned builder holds exactly what the dialog showed.
	 */
	protected MarkerBuilder commitMarker()
	{
		marker.setName(nameField.getText().trim());
		marker.setDescription(descriptionArea.getText().trim());
		marker.setStart(Timestamp2.ofTicksIn(startField.getValue(), mediaSource));
		marker.setDuration(Timestamp2.ofTicksIn(durationField.getValue(), mediaSource));
		return marker;
	}
	
	/**
	 * The builder is committed again on each call.
	 */
	@Override
	protected Object getResult()
	{
		return commitMarker();
	}
}

/*
 * Table column that shows each item's start timecode and is hidden by default. configure sets the
 * width, sorting and renderer, and keeps the component settings that formatValue later reads for
 * the drop-frame and zero-based options.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.timecode.AvMetadata;
import de.lanteno.media.av.timecode.AvSample;
import de.lanteno.media.av.timecode.AvTrack;
import de.lanteno.media.av.timecode.Timebase;
import de.lanteno.media.av.timecode.Timecode;
import de.lanteno.media.components.TimecodeCalculator;
import de.lanteno.media.components.config.ComponentBuilder;
import de.lanteno.mediatool.Resources;
import de.lanteno.storage.MediaContent;
import de.lanteno.swing.async.DpiScaler;

import org.jdesktop.swingx.table.TableColumnExt;

class TimeCodeColumn extends ItemColumn {

	private ComponentBuilder settings;
	
	final TimeCodeRenderer renderer;

	TimeCodeColumn(String identifier, TimeCodeRenderer renderer) {
		super(identifier);
		this.renderer = renderer;
	}
	
	@Override
	public void configure(TableColumnExt tableColumnExt, ColumnContext context) {
		tableColumnExt.setPreferredWidth(DpiScaler.scale(65));
		tableColumnExt.setComparator(MediaItem.TIMECODE_COMPARATOR);
		tableColumnExt.setCellRenderer(renderer);
		tableColumnExt.setVisible(false);
		tableColumnExt.setIdentifier(identifier);
		// The settings are captured only here, so configure must run before formatValue is called.
		this.settings = context.getSettings();
	}
	
	@Override
	public Object formatValue(MediaItem item, int column) {
		boolean useDropFrame = settings.getOptions().getBoolean("useDropFrame");
		boolean zeroBasedTimeCode = settings.getOptions().getBoolean("zeroBasedTimeCode");

		MediaContent c = item.getContent();
		// Shows "--" when neither technical nor cached metadata exists yet, so nothing has been
		// analysed to compute from.
		boolean noMetaDataCached = !c.hasTechnicalMetadata() && !c.hasCachedMetadata();
		if ( noMetaDataCached ) {
			return "--";
		} else {
			Timebase timebase = item.getTimebase();
			if ( timebase == null ) {
				return Resources.getString("Unknown");
			}
			AvMetadata vimd = item.getVideoMetadata();
			if ( vimd != null ) {
				// The start is computed from the raw start timecode, optionally zero-based. It is
				// then mapped to the video track sample at that point, and the sample's position
				// is formatted as timecode, with drop-frame when enabled.
				long startTimeCode = TimecodeCalculator.computeStart(timebase, item.getRawStartTimecode(), zeroBasedTimeCode);
				AvTrack videoTrack = vimd.getTrack(timebase);
				AvSample firstSample = videoTrack.sampleAt(startTimeCode);
				Timecode tc = Timecode.of(timebase, firstSample.position);
				return tc.format(useDropFrame);
			} else {
				return Resources.getString("Unknown");
			}
		}
	}

	@Override
	public Object getValue(final MediaItem mediaItem, final int width) {
		// Returns the item's stored timecode rather than the text formatted above.
		return mediaItem.getTimecode();
	}

}

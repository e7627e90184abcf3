/*
 * Runs one or more transcodes of the input file into the output file and can measure how long they
 * take. For each run it resolves the input and a fresh preset copy, then submits a job to the
 * Transcoder. It then blocks on an event latch until the bus reports that the activity ended. The
 * first warmupCount runs are only logged, and later durations are collected and summarised as
 * min/avg/max once the loop finishes.
 */
package de.lanteno.mediatool.cli.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.LineSeparators;
import de.lanteno.file.FileUtils;
import de.lanteno.content.RegularFile;
import de.lanteno.content.FsException;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.EventLatch;
import de.lanteno.media.components.LatchFactory;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.activity.ActivityMonitor;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MediaFormat;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.components.options.TranscodingPreset;
import de.lanteno.media.components.options.ScaleMode;
import de.lanteno.media.components.options.Transcoder;
import de.lanteno.media.components.options.matchers.TranscodingPresetSerializer;
import de.lanteno.mediatool.cli.OptionsQualifier;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.support.events.EventBus;
import de.lanteno.xml.XmlFiles;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscodeRunner implements Runnable {

	private Logger										log	= LoggerFactory.getLogger(this.getClass());

	@Inject
	@OptionsQualifier
	private TranscodeOptions					options;

	@Inject
	private EventBus									context;

	@Inject
	private Transcoder								transcoder;

	@Inject
	private PresetManager							presets;

	@Inject
	private MediaManager							mediaScanner;

	@Inject
	private SchedulerService					scheduler;

	@Inject
	private ActivityMonitor						clock;

	@Override
	public void run() {
		// check for numbers of repetitions
		if (this.options.repeatCount > 0)
			log.info("Repeating transcode {} times", this.options.repeatCount);
		if (this.options.warmupCount > 0)
			log.info("Using {} warmup runs", this.options.warmupCount);
		int warmupRemaining = this.options.warmupCount;

		// now, let's transcode a few times if wanted.
		final List<Long> runtimes = new ArrayList<Long>();
		// The bound is inclusive: with repeatCount 3 and warmupCount 1 there are 5 runs, where the
		// first is warmup and 4 are measured.
		for (int i = 0; i <= this.options.repeatCount + this.options.warmupCount; i++) {
			// we need an input file
			RegularFile input = resolveInput();

			// get transcoding preset
			TranscodingPreset preset = resolvePreset().copy();
			// A non-zero start offset or any duration limit needs GIVEN_LIMITS scaling for the
			// SourceItem bounds.
			if (!this.options.startOffset.equals(Timestamp2.ZERO) || this.options.maxDuration != null)
				preset.getScaling().setScaleMode(ScaleMode.GIVEN_LIMITS);

			// determine output file and transcode
			log.info("Transcoding {} using preset {}" + ((warmupRemaining > 0 ? " (warmup)" : "")), input,
							this.options.preset);
			// The latch is created before submit so that an ENDED event raised while or right
			// after the job is submitted is still counted.
			final EventLatch activityLatch = LatchFactory.activityLatch(this.context, ActivityEventType.ENDED);
			Stopwatch stopwatch = Stopwatch.createStarted();
			try {
				this.transcoder.submit(preset,
								Collections.singleton(new SourceItem(input, this.options.startOffset, this.options.maxDuration)),
								(source, sequence) -> {
									// Every source and sequence number maps to the same output
									// path.
									return new File(this.options.outputFile);
								});
			} catch (IOException e1) {
				// run() cannot throw checked exceptions, so submit failures leave as an unchecked
				// FsException and end the whole series.
				throw new FsException(e1);
			}

			// wait for termination
			try {
				activityLatch.await();
			} catch (InterruptedException e) {
				log.info("Transcoding interrupted, exiting!");
				// An interrupted wait ends the whole series, and no summary is logged.
				return;
			}
			log.info("Transcoding run " + (i + 1) + ((warmupRemaining > 0 ? " (warmup)" : "")) + " finished after "
							+ MediaFormat.getUtcTimeFormat().format(stopwatch.elapsed(TimeUnit.MILLISECONDS)));

			// add runtime measurement if we are not in warmup mode
			if (warmupRemaining > 0)
				warmupRemaining--;
			else
				runtimes.add(stopwatch.elapsed(TimeUnit.MILLISECONDS));
		}

		// if there are any runtimes, calculate interesting values
		if (this.options.repeatCount > 0) {
			long sum = 0;
			long min = Long.MAX_VALUE;
			long max = 0;
			for (long rt : runtimes) {
				sum += rt;
				if (min > rt) min = rt;
				if (max < rt) max = rt;
			}
			long avg = sum / runtimes.size();

			// find out, what the appropriate timestamp format is
			DateFormat formatter;
			// The longest run picks the format for all three values: for example, max = 75,000 ms
			// is over 60,000, so "m:ss" prints it as "1:15".
			if (max > 60 * 60 * 1000)
				formatter = new SimpleDateFormat("H:mm:ss");
			else if (max > 60 * 1000)
				formatter = new SimpleDateFormat("m:ss");
			else
				formatter = new SimpleDateFormat("s.SSS");
			// The millisecond counts are formatted as dates since the epoch, and GMT+0 keeps them
			// reading as plain durations.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));

			log.info("Runtime min/avg/max {}/{}/{}", formatter.format(min), formatter.format(avg), formatter.format(max));
		}
	}

	/**
	 * If the media manager knows the path, its first item is used, which also logs the volume
	 * found. Otherwise the path is wrapped directly, and any IOException becomes an unchecked
	 * RuntimeException.
	 */
	private RegularFile resolveInput() {
		// prefer an item known to the media manager, else use the file directly
		File inputHandle = new File(this.options.inputFile);
		RegularFile selectedInputFile = null;
		try {
			List<RegularFile> items = this.mediaScanner.getItemsInFolder(inputHandle);
			if (items.isEmpty()) {
				selectedInputFile = FileUtils.toItem(new File(this.options.inputFile));
			} else {
				log.info("Found '" + inputHandle.getName() + "' in volume " + items.get(0).getFileSystem());
				selectedInputFile = items.get(0);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return selectedInputFile;
	}

	/**
	 * A preset file, when given, wins over the preset name. A missing file or unknown name fails
	 * checkState with an IllegalStateException, and the message for an unknown name lists every
	 * known preset, one per line.
	 */
	private TranscodingPreset resolvePreset() {
		if (this.options.presetFile != null) {
			this.options.presetFileHandle = new File(this.options.presetFile);
			RegularFile item;
			try {
				item = FileUtils.toItem(this.options.presetFileHandle);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			Preconditions.checkState(item.exists(),
							"Preset file at " + this.options.presetFileHandle.getAbsolutePath() + " does not exist");
			try {
				return new TranscodingPresetSerializer()
								.parseUri(XmlFiles.readDocumentFrom(item, "UTF-8", false).getRootElement());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			TranscodingPreset preset = this.presets.findPreset(this.options.preset);
			Preconditions.checkState(preset != null, "Preset "
							+ this.options.preset
							+ " not found, "
							+ "available presets: "
							+ LineSeparators.lineSeparator()
							+ Joiner.on(LineSeparators.lineSeparator()).join(this.presets.findPresets(Predicates.<TranscodingPreset> alwaysTrue())));
			return preset.copy();
		}
	}
}

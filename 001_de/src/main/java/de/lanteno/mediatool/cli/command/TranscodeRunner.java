/*
 * Runs the transcode command. Each run resolves the input file, builds a new preset, submits one
 * source item to the transcoder, and blocks until an ENDED or FAILED activity event arrives on the
 * event bus. Runs happen strictly one after another. The first warmupCount runs are only logged
 * and the rest are timed. When repeatCount is positive, the minimum, average and maximum of the
 * timed runs are logged at the end. The options are read again on every run, so a preset file is
 * parsed once per run.
 */
package de.lanteno.mediatool.cli.command;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.file.FileUtils;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.EventLatch;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.media.components.activity.ActivityEventType;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.media.components.transcode.xml.PresetXmlReader;
import de.lanteno.mediatool.cli.OptionsQualifier;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.xml.XmlDocuments;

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

    private Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    @OptionsQualifier
    private TranscodeOptions options;

    @Inject
    private EventBus context;

    @Inject
    private Transcoder transcoder;

    @Inject
    private PresetManager presetRegistry;

    /**
     * Maps the input path to a known item and the output path to the target item.
     */
    @Inject
    private IndexControl volumeManager;
    @Inject
    private SchedulerService scheduler;

    @Inject
    private ActivityManager progressListener;

    @Override
    public void run() {
        if (options.repeatCount > 0) {
            log.info("Repeating transcode {} times", options.repeatCount);
        }
        if (options.warmupCount > 0) {
            log.info("Using {} warmup runs", options.warmupCount);
        }

        int warmupsLeft = options.warmupCount;
        List<Long> measuredTimes = new ArrayList<>();
        // The bound is inclusive, so there is always at least one run. With repeat 0 and warmup 0
        // exactly one run happens and no summary is logged.
        for (int runIndex = 0; runIndex <= options.repeatCount + options.warmupCount; runIndex ++) {
            RegularFile inputItem = resolveInputVolume();
            // buildPreset already returns a separate preset, and the limit-mode change below
            // applies to this further copy only.
            Preset preset = buildPreset().copy();

            // A start offset or a maximum duration forces GIVEN_LIMITS. Otherwise the preset keeps
            // its own limit mode.
            if (!options.startOffset.equals(TimeValue.ZERO) || options.maxDuration != null) {
                preset.limitMode().setValue(LimitMode.GIVEN_LIMITS);
            }

            log.info("Transcoding {} using preset {}" + (warmupsLeft > 0? " (warmup)": ""), inputItem, preset.getName());
            // Created before the batch is submitted. It waits for one event whose type is ENDED or
            // FAILED, and the predicate does not check which activity sent it.
            EventLatch<ActivityEvent> activityLatch = new EventLatch<>(context, ActivityEvent.class,
                    event -> event.getType() == ActivityEventType.ENDED || event.getType() == ActivityEventType.FAILED, 1);
            // Started before submission, so the measured time includes submitting the batch.
            Stopwatch started = Stopwatch.createStarted();
            try {
                // Exactly one source item is submitted, carrying the start offset and the optional
                // duration limit.
                transcoder.submitBatch(preset,
                        Collections.singleton(
                                SourceItem.of(inputItem, options.startOffset, options.maxDuration)),
                        (sourceItem, i) -> {
                            // Every source item maps to the same output path. If the lookup fails,
                            // the error is logged and null is handed back to the transcoder
                            // instead of an exception.
                            try {
                                 return volumeManager.getItemForFile(new File(options.outputFile));
                            } catch (Exception e) {
                                log.error("Failed to determine output file {}", options.outputFile);
                                return null;
                            }
                        });
            } catch (Exception e) {
                // A failed submission ends the whole command, including any remaining repeats.
                throw new ResourceException(e);
            }
            try {
                // Blocks until the activity ends or fails, so runs never overlap and the stopwatch
                // covers the whole transcode.
                activityLatch.await();
            } catch (InterruptedException e) {
                log.info("Transcoding interrupted, exiting!");
                // An interrupt returns at once, so no summary is logged even if some runs were
                // already timed.
                return;
            }
            // The latch waits for a single event, so index 0 is the event that released it.
            ActivityEvent end = activityLatch.getResults().get(0);
            if (end.getType() == ActivityEventType.FAILED) {
                // A failed run aborts all later runs and the summary.
                throw new IllegalStateException("Transcoding " + inputItem + " failed: " + end.getMessage());
            }
            // Elapsed milliseconds divided by 1000.0 give seconds, so 83500 ms is formatted as
            // 83.5 seconds.
            log.info("Transcoding run " + (runIndex + 1) + (warmupsLeft > 0? " (warmup)": "") + " finished after " + MediaFormats.formatDuration(started.elapsed(TimeUnit.MILLISECONDS) / 1000.0));
            // Warmups are consumed first, so only the runs after them are added to measuredTimes.
            if (warmupsLeft > 0) {
                warmupsLeft --;
            } else {
                // The elapsed time is read again here, so it can be slightly larger than the value
                // just logged.
                measuredTimes.add(started.elapsed(TimeUnit.MILLISECONDS));
            }
        }

        if (options.repeatCount > 0) {
            long totalTime = 0;
            long min = Long.MAX_VALUE;
            long max = 0;
            for (Long currentTime: measuredTimes) {
                totalTime += currentTime;
                if(min > currentTime) {min = currentTime;}
                if(max < currentTime) {max = currentTime;}
            }
            // measuredTimes holds repeatCount + 1 entries here, so the size is at least 2. The
            // integer division drops fractions of a millisecond, so 1000 and 1001 give 1000.
            long avg = totalTime / measuredTimes.size();

            DateFormat format;
            // The pattern is chosen from the largest run: H:mm:ss above one hour, m:ss above one
            // minute, otherwise s.SSS. For example, a max of 75000 ms gives m:ss and prints 1:15.
            if (max > 1000 * 60 * 60) {
                format = new SimpleDateFormat("H:mm:ss");
            } else if (max > 1000 * 60) {
                format = new SimpleDateFormat("m:ss");
            } else {
                format = new SimpleDateFormat("s.SSS");
            }
            // The millisecond counts are formatted as instants, so a zero-offset zone is needed
            // for them to read as durations. For example, 3500 ms prints as 3.500.
            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));

            log.info("Runtime min/avg/max {}/{}/{}", format.format(min), format.format(avg), format.format(max));
        }
    }

    /**
     * Prefers the first indexed item for the input file, so the result carries its volume.
     * Otherwise it wraps the plain file. Any lookup error becomes an unchecked RuntimeException.
     */
    private RegularFile resolveInputVolume() {
        File inputFile = new File(options.inputFile);
        try {
            List<RegularFile> knownItems = volumeManager.findItemsByFile(inputFile);
            if (!knownItems.isEmpty()) {
                log.info("Found '" + inputFile.getName()  + "' in volume " + knownItems.get(0).getFileSystem());
                return knownItems.get(0);
            }
            return FileUtils.toItem(new File(options.inputFile));
        } catch (Exception e)  {
            throw new RuntimeException(e);
        }
    }

    /**
     * A preset file path wins over the preset name. The file is parsed as UTF-8 XML and must
     * exist, or checkState throws IllegalStateException. Without a path, the named preset is
     * looked up and copied. An unknown name fails with a message that lists every registered
     * preset, one per line.
     */
    private Preset buildPreset() {
        if (options.presetFilePath != null) {
            // Side effect: records the file in the shared options each time a preset is built.
            options.presetFile = new File(options.presetFilePath);
            RegularFile presetItem;
            try {
                presetItem = FileUtils.toItem(options.presetFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Preconditions.checkState(presetItem.exists(), "Preset file at " + options.presetFile.getAbsolutePath() + " does not exist");

            try {
                return new PresetXmlReader().parse(XmlDocuments.parseFile(presetItem, "UTF-8", false).getRootElement());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            Preset preset = presetRegistry.getPreset(options.preset);
            Preconditions.checkState(preset != null, "Preset " + options.preset + " not found, available presets: " + LineSeparators.lineSeparator()
                    + Joiner.on(LineSeparators.lineSeparator()).join(presetRegistry.findPresets(Predicates.alwaysTrue())));
            return preset.copy();
        }
    }
}

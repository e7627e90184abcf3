/*
 * Presents a transcoding Preset and the input analysis as getters and setters for container
 * options: streaming, timestamps, timecode, handles and chapters. Most accessors read or write the
 * preset's option values directly. The frame-rate getters resolve the preset's frame-rate option
 * against the analysed source rate. Timecode is kept in the preset as a string but exposed here as
 * a frame count, converted in both directions through the time base from getFrameSize.
 */
package de.lanteno.mediatool.transcoding;

import javax.inject.Inject;

import de.lanteno.core.feature.AppStore;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.TimestampMode;
import de.lanteno.media.components.transcode.Transcoder;

public class DisplayActions {

    /**
     * Receives every notifyChanged call; this class never calls it by itself.
     */
    private final ChangeListener2 listener;
    private final StreamCopyOptions copyOptions;
    private final InputAnalysisResults analysis;
    private final Preset preset;
    private final AppStore appStore;
    private final Transcoder transcoder;

    /**
     * All collaborators are supplied through injection and are never replaced, so each getter
     * reads the current state of the shared preset and analysis.
     */
    @Inject
    public DisplayActions(
            ChangeListener2 listener,
            StreamCopyOptions copyOptions,
            InputAnalysisResults analysis,
            Preset preset,
            AppStore appStore,
            Transcoder transcoder) {
        super();
        this.listener = listener;
        this.copyOptions = copyOptions;
        this.analysis = analysis;
        this.preset = preset;
        this.appStore = appStore;
        this.transcoder = transcoder;
    }

    public StreamCopyOptions getCopyOptions() {
        return copyOptions;
    }

    public boolean isStreamable() {
        return preset.streamable().getValue();
    }

    public void setStreamable(boolean value) {
        preset.streamable().setValue(value);
    }

    public void notifyChanged(Object src) {
        listener.onChange(src);
    }

    public boolean isKeepTimestamps() {
        return preset.keepTimestamps().getValue();
    }

    public FrameRate getSource() {
        return analysis.getSourceFrameRate();
    }

    public FrameRate getResolution() {
        // The preset's frame-rate option is resolved against the analysed source rate, so a
        // like-source choice follows the input.
        return preset.frameRateOption().resolve(analysis.getSourceFrameRate());
    }

    public TimeBase getFrameSize() {
        FrameRate res = preset.frameRateOption().resolve(analysis.getSourceFrameRate());
        // without a known source frame rate the default time base is used
        if (analysis.getSourceFrameRate() != null)
            return TimeBase.of(res.getTimeBase());
        return TimeBase.DEFAULT;
    }

    public long getTimecode() {
        // A missing timecode string gives frame 0. Otherwise the string is parsed in the time base
        // from getFrameSize, so the same text gives a different frame count when that time base
        // changes.
        String timecode = preset.timecode().getValue();
        if (timecode != null) {
            return Timecode.parse(getFrameSize(), timecode).getFrameCount();
        }
        return 0;
    }

    public TimestampMode getTimecodeMode() {
        return preset.timecodeMode().getValue();
    }

    public void setKeepTimestamps(boolean checked) {
        preset.keepTimestamps().setValue(checked);
    }

    public void setTimecodeMode(TimestampMode value) {
        preset.timecodeMode().setValue(value);
    }

    public void setTimecode(long frames) {
        // The frame count is formatted in the same time base that getTimecode parses with, so the
        // count reads back unchanged while the frame-rate settings stay the same.
        preset.timecode().setValue(Timecode.ofTicks(getFrameSize(), frames).toString());
    }

    public LimitMode getHandlesMode() {
        return preset.handlesMode().getValue();
    }

    public void setHandles(TimeValue timeValue) {
        preset.handles().setValue(timeValue);
    }

    public TimeValue getHandles() {
        return preset.handles().getValue();
    }

    boolean isChapters() {
        return preset.chapters().getValue();
    }

    void setChapters(boolean checked) {
        preset.chapters().setValue(checked);
    }
}

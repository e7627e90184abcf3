/*
 * Pipeline filter that resamples one audio stream to unsigned 8-bit samples at 8000 Hz and records
 * each resampled buffer in the analyzer's result as audio signal data. configure must run once,
 * before process, and sets up the resampler from the analyzer's component factory. The resampled
 * buffer, not the input, is passed downstream.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

class AudioSignalCollector extends BaseFilter {

    private final SampleFormat sampleFormat = SampleFormat.UNSIGNED_8_BIT;
    private final int sampleRate = 8000;
    private AudioFormatFilter resampler;
    private AudioStream inputStream;
    private AudioStream outputStream;
    final Analyzer analyzer;

    AudioSignalCollector(Analyzer analyzer) {
        super();
        this.analyzer = analyzer;
    }

    @Override
    public StageResult configure(Stream2 inStream) {
        Preconditions.checkNotNull(inStream, "inStream is null");
        // A collector serves one stream; a second configure call fails.
        Preconditions.checkState(inputStream == null, "Already configured for " + inputStream);
        // The cast requires an audio stream; Analyzer adds this filter only behind a URI filter
        // for one audio stream.
        inputStream = (AudioStream) inStream;
        resampler = analyzer.componentFactory.getHistogramSettings();
        resampler.getSampleFormat().setValue(sampleFormat);
        resampler.getTargetSampleRate().setValue(sampleRate);
        outputStream = (AudioStream) resampler.configure(inputStream).getStream();
        return StageResult.of(outputStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        analyzer.logger.trace("Collecting audio signal data {}", buffer);
        MediaBuffer resampled = resampler.process(buffer);
        // A null from the resampler means no output yet, so nothing is recorded and null is passed
        // on.
        if (resampled == null) {
            return null;
        }
        // Only single-buffer output is handled; anything larger throws.
        if (resampled.getBuffers().length > 1) {
            throw new IllegalStateException("only data length 1 implemented");
        }
        analyzer.logger.trace("Collecting resampled audio signal data {}", resampled);
        analyzer.result.addAudioSignal(resampled, outputStream);
        return resampled;
    }

    @Override
    public void dispose() {
        resampler.dispose();
    }
}

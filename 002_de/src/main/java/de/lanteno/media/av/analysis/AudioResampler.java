/*
 * Pipeline filter that converts one audio track to unsigned 8-bit samples at 8000 Hz and appends
 * each converted buffer to the analyzer's MediaAnalysis through addAudioSamples. configure must
 * run once before transform is used, and dispose flushes the resampler.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.audiomapping.Resampler;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;

class AudioResampler extends BaseFilter
{
    private final SampleFormat sampleFormat = SampleFormat.UNSIGNED_8_BIT;
    private final int sampleRate = 8000;

    private Resampler resampler;
    private AudioTrack inputStream;
    private AudioTrack outputStream;

    final Analyzer analyzer;

    AudioResampler(Analyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    @Override
    public FilterResult configure(MediaTrack inStream)
    {
        Preconditions.checkNotNull(inStream, "inStream is null");
        // One instance serves exactly one track; Analyzer builds a separate instance per audio
        // track URI.
        Preconditions.checkState(this.inputStream == null, "Already configured for " + this.inputStream);

        this.inputStream = (AudioTrack)inStream;
        this.resampler = analyzer.componentFactory.getConfig();
        this.resampler.sampleFormat().set(sampleFormat);
        this.resampler.sampleRate().set(sampleRate);
        // The output track comes from the resampler's connect call, and it is the track given to
        // addAudioSamples.
        this.outputStream = (AudioTrack)this.resampler.connect(inputStream).get();

        return FilterResult.of(outputStream, FilterAction.APPLY, ProtocolType.DELAY);
    }

    @Override
    public MediaBuffer transform(MediaBuffer inBuffer)
    {
        analyzer.logger.trace("Collecting audio signal data {}", inBuffer);
        MediaBuffer buf = resampler.convert(inBuffer);

        // Null means the resampler produced no output for this input, and null is returned
        // downstream as well.
        if(buf == null)
        {
            return null;
        }

        // Only single-part buffers are accepted; any other count aborts with an exception.
        if(buf.getBuffers().length > 1)
        {
            throw new IllegalStateException("only data length 1 implemented");
        }

        analyzer.logger.trace("Collecting resampled audio signal data {}", buf);
        analyzer.result.addAudioSamples(buf, outputStream);

        return buf;
    }

    @Override
    public void dispose()
    {
        this.resampler.flush();
    }
}

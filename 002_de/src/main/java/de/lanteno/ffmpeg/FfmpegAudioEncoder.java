/*
 * An audio codec profile backed by a libavcodec encoder, whose sample rates and sample formats are
 * either given at construction or read from the native AVCodec the first time a getter finds its
 * field null. Both getters are synchronized on the instance, so the lazy load runs under the lock,
 * and both hand out copies so callers cannot change the cached arrays.
 * FfmpegAudioEncoderBuilder.build2 is the shown caller of the constructor.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.SampleFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FfmpegAudioEncoder extends AudioCodecProfile {

    private final FfmpegCodec codec;

    private int[] supportedSampleRates = null;

    private SampleFormat[] sampleFormats = null;

    /**
     * The codec's specification must be an AudioCodec or the cast throws ClassCastException; null
     * rates or formats are filled later by loadCapabilities.
     */
    protected FfmpegAudioEncoder(FfmpegCodec codec, String description, int[] sampleRates, SampleFormat[] formats) {
        super((AudioCodec) codec.getSpecification(), FfmpegCodec.VENDOR, description, null);
        this.codec = codec;

        this.supportedSampleRates = sampleRates;
        this.sampleFormats = formats;
    }

    public FfmpegCodec getCodec2() {
        return codec;
    }

    @Override
    public synchronized int[] getSampleRates() {
        if(supportedSampleRates == null) {
            loadCapabilities();
        }
        Preconditions.checkNotNull(supportedSampleRates, "supportedSampleRates undefined after initialization");
        // A copy is returned because the cached array may be the shared AudioCodec.SAMPLE_RATES
        // array.
        return Arrays.copyOf(supportedSampleRates, supportedSampleRates.length);
    }

    /**
     * Reads the supported sample rates and sample formats of the encoder from libavcodec.
     * The native rate list ends with 0, the format list with AV_SAMPLE_FMT_NONE.
     */
    private void loadCapabilities() {
        // Looks the encoder up by its libavcodec name, such as "libmp3lame"; an unknown name fails
        // with IllegalStateException before either field changes.
        AVCodec avCodec = AVCodec.find_encoder_by_name(codec.getName());
        Preconditions.checkState(avCodec != null, "codec not found for %s", codec.getName());
        Pointer ratesPointer = avCodec.supported_samplerates();
        IntPointer ratesIntPointer = null;
        if(ratesPointer != null) {
            ratesIntPointer = ratesPointer.asIntPointer();
        }
        List<Integer> rates = new ArrayList<Integer>();
        if (ratesIntPointer != null) {
            int i = 0;
            for(;;i++) {
                // Each non-zero value is appended, so a native list of 44100, 48000, 0 yields two
                // rates.
                int intValue = ratesIntPointer.at(i).getBoxed();
                if (intValue == 0) {
                    break;
                }
                rates.add(intValue);
            }
            // Each run replaces both fields, so rates passed to the constructor are overwritten
            // with the native list when a null formats field triggers the load.
            supportedSampleRates = new int[rates.size()];
            for (int i2 = 0; i2 < rates.size(); i2++) {
                supportedSampleRates[i2] = rates.get(i2);
            }
        } else {
            // With no native rate list, the encoder is treated as accepting every rate in
            // AudioCodec.SAMPLE_RATES.
            supportedSampleRates = AudioCodec.SAMPLE_RATES;
        }

        IntPointer formatsIntPointer = null;
        Pointer formatsPointer = avCodec.sample_fmts();
        if(formatsPointer != null) {
            formatsIntPointer = formatsPointer.asIntPointer();
        }
        List<AVSampleFormat> formatList = new ArrayList<AVSampleFormat>();
        if (formatsIntPointer != null) {
            int i = 0;
            for(;;i++) {
                AVSampleFormat format = AVSampleFormat.fromValue(formatsIntPointer.at(i).getBoxed());
                if(format == AVSampleFormat.AV_SAMPLE_FMT_NONE) {
                    break;
                }
                formatList.add(format);
            }
        }
        // When libavcodec reports no format list, sampleFormats becomes an empty array rather than
        // null, so later calls do not reload.
        sampleFormats = new SampleFormat[formatList.size()];
        for (int i = 0; i < formatList.size(); i++) {
            sampleFormats[i] = formatList.get(i).toSampleFormat();
        }
    }

    @Override
    public synchronized ImmutableList<SampleFormat> getFormats() {
        if(sampleFormats == null) {
            loadCapabilities();
        }
        return ImmutableList.copyOf(sampleFormats);
    }
}

/*
 * Describes one ffmpeg audio encoder as an AudioStream, reporting the sample rates and sample
 * formats it accepts. Values given to the constructor are used as they are; when either is null,
 * the first getter that needs it queries the native libavcodec encoder of the same name and fills
 * both arrays from the lists it reports. Both getters are synchronized on the instance so loading
 * and reading the two fields do not interleave between threads, and both hand out copies so
 * callers cannot alter the cached arrays.
 */
package de.lanteno.ffmpeg;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.SampleFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FfmpegEncoder extends AudioStream implements CodecSource {

    private final FfmpegCodec codec;

    /**
     * null means not yet known; a non-null array from the builder means no native lookup is needed
     * for that field.
     */
    private int[] sampleRates = null; // loaded lazily
    private SampleFormat[] sampleFormats = null;  // loaded lazily

    /**
     * Create a new encoder.
     *
     * @param codec
     *            the encoder codec
     * @param description
     *            the encoder description
     * @param sampleRates
     *            the supported audio sample rates
     * @param sampleFormats
     *            the supported audio sample formats
     */
    protected FfmpegEncoder(
            FfmpegCodec codec,
            String description,
            int[] sampleRates,
            SampleFormat[] sampleFormats
    ) {
        // Throws ClassCastException when the codec's specification is not an AudioCodec, so only
        // audio entries of FfmpegCodec can back an encoder.
        super((AudioCodec) codec.getSpecification(), FfmpegCodec.LIBRARY_NAME, description, null);

        this.codec = codec;
        this.sampleRates = sampleRates;
        this.sampleFormats = sampleFormats;
    }

    @Override
    public FfmpegCodec getFfmpegCodec() {
        return codec;
    }

    @Override
    public synchronized int[] getSampleRates() {
        if (sampleRates == null) {
            loadCodecInfo();
        }

        // Also reached when the constructor supplied the rates; it fails only if a null default
        // array was stored by the load.
        Preconditions.checkNotNull(sampleRates, "supportedSampleRates undefined after initialization");

        return Arrays.copyOf(sampleRates, sampleRates.length);
    }

    /**
     * Sets both sampleRates and sampleFormats, so a load triggered by one null field also replaces
     * a value passed for the other. Fails with IllegalStateException if libavcodec has no encoder
     * under the codec's name.
     */
    private void loadCodecInfo() {
        // load codec info from libav
        final AVCodec avCodec = AVCodec.find_encoder_by_name(codec.getName());
        Preconditions.checkState(avCodec != null, "codec not found for %s", codec.getName());

        // read supported sample rates
        final Pointer supportedSampleRatesPointer = avCodec.supported_samplerates();
        IntPointer supportedSampleRatesIntPointer = null;
        if (supportedSampleRatesPointer != null) {
            supportedSampleRatesIntPointer = supportedSampleRatesPointer.asIntPointer();
        }

        final List<Integer> supportedSampleRates = new ArrayList<>();

        if (supportedSampleRatesIntPointer != null) {
            int i = 0;

            // read sample rates
            for (;; ++i) {
                // The native list ends with a 0 entry: for {44100, 48000, 0} the loop adds two
                // rates and stops at index 2.
                int sampleRate = supportedSampleRatesIntPointer.atIndex(i).getBoxedInt();

                if (sampleRate == 0) {
                    // no more entries
                    break;
                } else {
                    // add to list
                    supportedSampleRates.add(sampleRate);
                }
            }

            // fill final array
            sampleRates = new int[supportedSampleRates.size()];
            for (int j = 0; j < supportedSampleRates.size(); ++j) {
                sampleRates[j] = supportedSampleRates.get(j);
            }
        } else {
            // use generic default values
            sampleRates = AudioCodec.SUPPORTED_SAMPLE_RATES;
        }

        // read supported sample formats
        IntPointer supportedSampleFormatsIntPointer = null;
        final Pointer supportedSampleFormatsPointer = avCodec.sample_fmts();
        if (supportedSampleFormatsPointer != null) {
            supportedSampleFormatsIntPointer = supportedSampleFormatsPointer.asIntPointer();
        }

        final List<AVSampleFormat> supportedSampleFormats = new ArrayList<>();

        if (supportedSampleFormatsIntPointer != null) {
            int i = 0;

            // read sample formats
            for (;; ++i) {
                // This list ends with AV_SAMPLE_FMT_NONE instead of 0. A missing list leaves the
                // result empty rather than using defaults.
                AVSampleFormat sampleFormat = AVSampleFormat.fromValue(supportedSampleFormatsIntPointer.atIndex(i).getBoxedInt());
                if (sampleFormat == AVSampleFormat.AV_SAMPLE_FMT_NONE) {
                    // no more entries
                    break;
                } else {
                    // add to list
                    supportedSampleFormats.add(sampleFormat);
                }
            }
        }

        // fill final array
        sampleFormats = new SampleFormat[supportedSampleFormats.size()];
        for (int j = 0; j < supportedSampleFormats.size(); ++j) {
            sampleFormats[j] = supportedSampleFormats.get(j).toSampleFormat();
        }
    }

    @Override
    public synchronized ImmutableList<SampleFormat> getChannelLayouts() {
        if (sampleFormats == null) {
            loadCodecInfo();
        }

        // Returns the sample formats under this name; ImmutableList.copyOf copies the array and
        // rejects null elements with NullPointerException.
        return ImmutableList.copyOf(sampleFormats);
    }

}

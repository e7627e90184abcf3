/*
 * Resolves the input to a file, opens a demuxer on it and refuses files without a main video
 * stream. Otherwise it builds a pipeline of the demuxer followed by a buffer sink and drains every
 * buffer. It keeps the presentation times of video key frames as text and writes them to the
 * target path after the pipeline is disposed. Nothing is written when resolving, opening or the
 * stream check fails, or when draining throws.
 */
package de.lanteno.me.task;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.me.exception.VideoStreamNotFoundException;
import de.lanteno.me.metadata.MediaInputResolver;
import de.lanteno.me.resource.FolderMediaContainerInput;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.Sample;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Writes the key frame index of a video to the target file: the presentation time in seconds of
 * each key frame of its video, one a line, in the order the demuxer hands out the packets.
 */
public class MediaExportTask implements Callable<Void> {

    private final FolderMediaContainerInput input;
    private final URI target;
    private final MediaInputResolver pathResolver;

    public MediaExportTask(FolderMediaContainerInput input, URI target, MediaInputResolver pathResolver) {
        this.input = input;
        this.target = target;
        this.pathResolver = pathResolver;
    }

    @Override
    public Void call() throws IOException {
        final RegularFile item = FsNode.toFile(pathResolver.resolveInput(input.uri(), input));
        final FfmpegDemuxer demuxer = FfmpegDemuxer.create(item);
        // The demuxer is disposed by hand before the throw because no pipeline holds it yet; the
        // message names only the first URI of the list.
        if (demuxer.getDescriptor().getMainVideoStream() == null) {
            demuxer.dispose();
            throw new VideoStreamNotFoundException(item.toUri(), "No video stream in " + input.uri().getFirst());
        }
        // The demuxer is added before PipelineBuffers so it feeds the sink that the loop below
        // iterates.
        final PipelineBuilder builder = new PipelineBuilder();
        builder.addElement(demuxer);
        final PipelineBuffers buffers = new PipelineBuffers();
        builder.addElement(buffers);
        final AVPipelineImpl pipeline = builder.build();
        final List<String> keyFrames = new ArrayList<>();
        try {
            for (MediaBuffer buffer : buffers) {
                final Sample sample = buffer.getMetadata(Sample.class);
                // Buffers of other media types, those without Sample metadata and non-key frames
                // are skipped, but they still reach the release call.
                if (buffer.getMediaType() == MediaType.VIDEO && sample != null && sample.isKeyFrame()) {
                    keyFrames.add(Double.toString(sample.getPresentationTime().getSeconds()));
                }
                buffer.release();
            }
        } finally {
            // Runs even when iteration throws, and the exception then skips the file write below.
            pipeline.dispose();
        }
        // With no open options, Files.write creates or truncates the target and writes one line
        // per key frame; a video with no key frames gives an empty file.
        Files.write(Path.of(target), keyFrames);
        return null;
    }
}

/*
 * Runs a muxing sink as a pipeline task. onStart groups the selected tracks into StreamWorker
 * instances, and execute submits them to a cached thread pool and then runs the WriteWorker loop
 * on the calling thread. Workers pull buffers from this sink, where produceBuffer takes each one
 * from the upstream stage, and WriteWorker merges their queues by timestamp. The workers list is
 * shared with WriteWorker, so onStart must run before execute, and onStop before dispose, because
 * disposing a worker that has not finished throws.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.collect.ImmutableList;

import de.lanteno.config.Properties;
import de.lanteno.config.Property;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.sink.PipelineTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A muxer sink that buffers the frames of its streams in worker threads
 * and writes them in timestamp order.
 */
public class Muxer extends FfmpegMuxerSink implements PipelineTask {
    
    final Logger log = LoggerFactory.getLogger(getClass().getName());
    
    private ExecutorService executor = Executors.newCachedThreadPool();
    
    List<StreamWorker> workers = new ArrayList<>();
    private WriteWorker writer;
    
    private BlockingQueue<MediaBuffer> frames = new LinkedBlockingQueue<>();
    
    private Property<Boolean> multithreading = 
            Properties.create("streamMultithreading", false, false, Boolean.class, this);
    
    public Muxer() {
        this.writer = new WriteWorker(this);
    }
    
    @Override
    public Property<Boolean> completion() {
        return multithreading;
    }

    @Override
    public void onStart() {        
        super.onStart();
        
        ImmutableList<MediaTrack> selectedElements = selectedElements();
        
        // Example: with two audio tracks and one video track, multithreading gives two workers,
        // one for both audio tracks and one for the video; without it, one worker reads all three.
        if (multithreading.get()) {
            List<MediaTrack> audioTracks = selectedElements
                    .stream()
                    .filter(e -> MediaType.AUDIO == e.getMediaType())
                    .collect(Collectors.toList());
            
            if (audioTracks.size() > 0) {
                workers.add(new StreamWorker(this, audioTracks));
            }
            
            selectedElements
                .stream()
                .filter(e -> MediaType.AUDIO != e.getMediaType())
                .forEach(e -> workers.add(new StreamWorker(this, e)));
        } else {
            workers.add(new StreamWorker(this, 
                    selectedElements.toArray(new MediaTrack[selectedElements.size()])));
        }
        
        log.debug("Stream multithreading is {}", multithreading.get());
        
        if (multithreading.get()) {
            log.info("Configured {} workers", workers.size());
        } else {
            log.debug("Configured one worker processing {} stream(s)", selectedElements.size());
        }
    }

    /**
     * Starts every worker on the pool before entering the write loop, which blocks this thread
     * until the workers run dry, the writer is interrupted, or a worker fails.
     */
    @Override
    public Void execute() {
        workers.forEach(executor::submit);
        
        return writer.writeLoop();
    }

    /**
     * Cancels the workers first, so each one stops queueing and has exited, then stops the writer,
     * which cancels the workers again on its way out.
     */
    @Override
    public void onStop() {
        log.debug("Stopping muxer threads");
        
        workers.forEach(StreamWorker::cancel);
                    
        if (writer != null) {
            writer.stop();
        }
        
    }

    /**
     * Expects onStop to have finished the workers, since StreamWorker.dispose throws while a
     * worker is not done; it releases the frames still queued in each worker after the pool is
     * shut down.
     */
    @Override
    public void dispose() {
        log.debug("Disposing executor and pending buffers");
        
        super.dispose();
        executor.shutdownNow();
        workers.forEach(StreamWorker::dispose);
    }

    @Override
    protected MediaBuffer produceBuffer() {
        return findUpstream().nextBuffer();
    }

    @Override
    public Object call() {
        return execute();
    }

}

/*
 * Runs a fixed chain of render stages over video buffers handed in by producers and drawn when the
 * caller requests a frame. submitBuffer keeps only the newest buffer. renderWithSize takes that
 * buffer, or falls back to the last result. When the buffer's stream description differs from the
 * current scene, it first reconfigures every stage through renderScene. It then passes the buffer
 * through each stage in list order and keeps the output for the next call. getProgram exposes
 * selected stages by the interface type they are registered under.
 */
package de.lanteno.media.player.render;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.opengl.ClearBit;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.player.Enableable;
import de.lanteno.media.player.Flags;
import de.lanteno.media.player.Listenable;
import de.lanteno.media.player.ListenerRegistrar;
import de.lanteno.media.player.Rotatable;
import de.lanteno.media.player.StreamFilter;
import de.lanteno.media.player.TrackList;
import de.lanteno.media.player.VideoView;
import de.lanteno.media.player.hwaccel.GlFrameConverter;
import de.lanteno.media.player.hwaccel.HistogramAccelerator;
import de.lanteno.media.player.hwaccel.HwAccelRenderer;
import de.lanteno.media.player.hwaccel.RectOverlay;
import de.lanteno.media.player.hwaccel.WidescreenOverlay;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public class RenderPipeline {

    private Logger logger;
    /**
     * Last output of the chain, kept so a call without a new buffer can draw it again; released
     * when a newer buffer displaces it or on dispose.
     */
    private AtomicReference<MediaBuffer> renderedBuffer = new AtomicReference<>();
    /**
     * Newest submitted buffer not yet drawn, holding the retain taken in submitBuffer.
     */
    private AtomicReference<MediaBuffer> pendingBuffer = new AtomicReference<>();
    private VideoStream scene;
    private boolean disposed;
    private boolean sceneChanged;
    private final List<RenderStage> programs = new ArrayList<>();
    /**
     * Keys are matched exactly, so only the interface classes put here resolve through getProgram.
     */
    private final Map<Class<?>, Object> programsByType = new LinkedHashMap<>();

    /**
     * The order of additions is the render order: conversion, the histogram stage only where
     * supported, the hardware renderer, then the widescreen and rectangle overlays.
     */
    public RenderPipeline(Component component, Logger logger) {
        this.logger = logger;

        GlFrameConverter gl2rgb = new GlFrameConverter();
        programs.add(gl2rgb);
        if (HistogramAccelerator.isSupported()) {
            HistogramAccelerator histAccel = new HistogramAccelerator();
            programs.add(histAccel);

            programsByType.put(ListenerRegistrar.class, histAccel);
        }
        HwAccelRenderer hwAccel = new HwAccelRenderer();
        programsByType.put(VideoView.class, hwAccel);
        programs.add(hwAccel);
        programsByType.put(Listenable.class, gl2rgb);
        gl2rgb.addListener((oldValue, newValue) -> {
            component.repaint();
        });

        programsByType.put(Enableable.class, hwAccel);
        programsByType.put(Flags.class, hwAccel);
        programsByType.put(Rotatable.class, hwAccel);
        programsByType.put(TrackList.class, hwAccel);

        WidescreenOverlay aspectRation = new WidescreenOverlay();
        programs.add(aspectRation);

        programsByType.put(StreamFilter.class, aspectRation);

        RectOverlay rectOverlay = new RectOverlay();
        programs.add(rectOverlay);
    }

    /**
     * Requires a scene to be set. Threads a description built from the scene, plus a Viewport of
     * the scene's own size, through each stage's render. Each stage receives the previous stage's
     * output. Failures inside the loop are only logged.
     */
    public void renderScene() {
        Preconditions.checkState(!programs.isEmpty(), "List of render programs is empty");
        sceneChanged = false;
        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.fromVideoStream(this.scene);
        Viewport viewport = new Viewport(this.scene.getWidth(), this.scene.getHeight());
        builder.addExtensionType(Viewport.class, viewport);
        try {
            GL.clearColor(0.0f, 0.0f, 0.0f, 1.0f);
            VideoStream vs = builder.buildVideoStream();
            for (RenderStage prog : programs) {
                vs = prog.render(vs);
            }
        } catch (Exception e) {
            logger.error("Failed configuring render program", e);
        }
    }

    public void renderWithSize(int frameWidth, int frameHeight) {
        MediaBuffer buffer = takeBuffer();
        // With no buffer or a zero-sized frame only a clear is drawn, and the buffer, possibly
        // null, is put back so the next call can still show it.
        if (buffer == null || frameWidth == 0 || frameHeight == 0) {
            GL.viewport(0, 0, frameWidth, frameHeight);
            GL.clear(ClearBit.GL_COLOR_BUFFER_BIT);
            this.renderedBuffer.set(buffer);
            return;
        }
        MediaBufferBuilder mediaBufferBuilder = MediaBufferBuilder.from(buffer, MetadataMode.PROPAGATE);
        VideoStream bufferScene = (VideoStream) buffer.getMetadata(Stream2.class);
        // This only flags the scene; the stages are reconfigured below, before the buffer passes
        // through them.
        if (!bufferScene.equals(this.scene)) {
            setScene(bufferScene);
        }
        mediaBufferBuilder.setMetadata(Stream2.class, bufferScene);
        mediaBufferBuilder.setMetadata(FrameParameters.class, buffer.getMetadata(FrameParameters.class));
        {
            // Carries the on-screen frame size, unlike the scene size used in renderScene.
            Viewport viewport = new Viewport(frameWidth, frameHeight);
            mediaBufferBuilder.setMetadata(Viewport.class, viewport, MetadataMode.PROPAGATE);
        }
        MediaBuffer result = mediaBufferBuilder.build();
        try {
            if (sceneChanged) {
                sceneChanged = false;
                renderScene();
            }
            for (RenderStage prog : programs) {
                MediaBuffer input = result;
                // Cleared first so that, if a stage throws, the finally block stores null instead
                // of an input applyProgram has already released.
                result = null;
                result = applyProgram(prog, input);
            }
        } catch (Exception e) {
            logger.error("Failed rendering buffer " + buffer, e);
        } finally {
            this.renderedBuffer.set(result);
        }
    }

    /**
     * Frees the stages themselves; dispose only drops the held buffers.
     */
    public void disposePrograms() {
        for (RenderStage prog : programs) {
            prog.dispose();
        }
    }

    // Prefers the newest submitted buffer and releases the previously rendered one;
    // otherwise re-renders the last rendered buffer.
    private MediaBuffer takeBuffer() {
        MediaBuffer buffer = this.pendingBuffer.getAndSet(null);
        if (buffer == null) {
            buffer = this.renderedBuffer.getAndSet(null);
        } else {
            MediaBuffer skip = this.renderedBuffer.getAndSet(null);
            if (skip != null) {
                skip.release();
            }
        }
        return buffer;
    }

    /**
     * The input is released even when the stage throws, so each stage must return a buffer holding
     * its own reference.
     */
    private static MediaBuffer applyProgram(RenderStage p, MediaBuffer buffer) {
        try {
            return p.renderBuffer(buffer);
        } finally {
            buffer.release();
        }
    }

    public void setScene(VideoStream scene) {
        this.scene = scene;
        this.sceneChanged = true;
    }

    public VideoStream getScene() {
        return scene;
    }

    /**
     * A buffer submitted before the previous one was taken replaces it, and the displaced buffer
     * is released unrendered; after dispose, submissions are ignored.
     */
    public final synchronized void submitBuffer(MediaBuffer buffer) {
        if (disposed) {
            logger.debug("Renderer disposed");
            return;
        }
        MediaBuffer previous = this.pendingBuffer.getAndSet(buffer.retain());
        if (previous != null) {
            logger.debug("Skipping buffer {}", previous.getPts().ticks);
            previous.release();
        }
    }

    /**
     * Unchecked cast; returns null for unmapped types, such as ListenerRegistrar when the
     * histogram stage is unsupported.
     */
    public <T> T getProgram(Class<T> type) {
        return (T) programsByType.get(type);
    }

    /**
     * Shares the lock with submitBuffer, so no submission can slip in between setting the flag and
     * releasing the pending buffer.
     */
    public synchronized void dispose() {
        this.disposed = true;
        MediaBuffer renderedBuffer = this.renderedBuffer.getAndSet(null);
        if (renderedBuffer != null) {
            renderedBuffer.release();
        }
        MediaBuffer pendingBuffer = this.pendingBuffer.getAndSet(null);
        if (pendingBuffer != null) {
            pendingBuffer.release();
        }
    }
}

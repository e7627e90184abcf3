/*
 * Plays audio from a buffer source and exposes the master clock that others sync against. prepare
 * takes the source and audio track. start, pause, stop, seekTo, flush, rate, volume and a PTS
 * limit control playback. Listeners report position and state changes. Both dispose and release
 * are part of the contract.
 */
package de.lanteno.media.player;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.av.common.SyncSource;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.pipeline.AudioSink;

public interface PlaybackEngine extends Disposable, AudioSink {

    void prepare(BufferSource source, AudioTrack audioStream);

    void start();

    SyncSource getMasterClock();

    void pause();

    void flush();

    void seekTo(Timestamp2 pts);

    void release();

    boolean isPlaying();

    void setPtsLimit(Timestamp2 pts);

    void setRate(float v);

    float getRate();

    void setVolume(float v);

    float getVolume();

    @Override
    void dispose();

    @Override
    void stop();

    boolean isFinished();

    void addPositionListener(ChangeListener2<Timestamp2> listener);

    void addStateListener(ChangeListener2<PlaybackState> listener);

    void removeStateListener(ChangeListener2<PlaybackState> listener);
}

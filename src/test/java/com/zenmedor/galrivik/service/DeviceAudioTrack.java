package com.zenmedor.galrivik.service;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the device's audio output: Robolectric's track counts every written frame as
 * played at once, so a track would end as soon as it is written; here, frames play at the track's
 * sample rate while it plays.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject
    AudioTrack real;
    private long played;
    private long playingSince = -1;

    private long playedFrames() {
        long frames = played;
        if (playingSince >= 0) {
            if (real.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                frames += (System.currentTimeMillis() - playingSince) * real.getSampleRate() / 1000;
            } else {
                played = Math.min(frames + (System.currentTimeMillis() - playingSince) * real.getSampleRate() / 1000,
                        super.getPlaybackHeadPosition());
                playingSince = -1;
                frames = played;
            }
        }
        return frames;
    }

    @Override
    @Implementation
    protected void play() {
        played = playedFrames();
        super.play();
        playingSince = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        played = 0;
        if (playingSince >= 0) playingSince = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(playedFrames(), super.getPlaybackHeadPosition());
    }
}

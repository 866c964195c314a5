/*
 * Plays one audio item at a time. FLAC files and radio streams go through BASS; anything else is
 * handed to ExoPlayer on the main looper. The constructor loads saved effect settings: reverb, six
 * EQ bands, speed, balance and preamp. These are applied as BASS FX on streamHandle. With
 * ExoPlayer, streamHandle takes the audio session id, and the effects are applied again each time
 * that id changes. Transport and position methods pick their branch by checking whether exoPlayer
 * is set. State changes and load results are reported back to the service, so openMedia has to run
 * before play, pause or seeking can act on anything.
 */
package app.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;

import app.galrivik.media.GalrivikUtils;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.Tracks;

import com.zenmedor.galrivik.service.GalrivikService;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSFLAC;
import com.un4seen.bass.BASS_FX;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.analytics.AnalyticsListener;

import com.google.android.exoplayer2.decoder.DecoderCounters;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Keeps at most one active source. A non-null exoPlayer marks ExoPlayer playback; otherwise the
 * BASS stream in streamHandle is used. The effect setters act on streamHandle in both cases.
 */
public class AudioPlayer  {


    // 0 = none, 1 = playing, 3 = paused, 4 = buffering
    private int playerState = 0;
    /**
     * Set true only by openExoPlayer for an http ".m3u8" address, and reset to false by every
     * openMedia call. While true, the duration is -1 and elapsed time comes from the wall clock.
     */
    private boolean isLiveStream = false;

    /**
     * Centre frequencies in Hz, indexed by band 0 to 5 in the same order as bandGains.
     */
    private static final int[] bandFrequencies = {60, 100, 1000, 3000, 8000, 12000};

    private BASS_FX.BASS_BFX_FREEVERB reverbParams;
    private BASS_FX.BASS_BFX_PEAKEQ eqParams;
    private BASS_FX.BASS_BFX_VOLUME volumeParams;
    /**
     * Stored band values, where 10 means 0 dB. setEqBand writes here even while the equalizer is
     * off, so turning it back on restores the same curve.
     */
    private int[] bandGains = new int[6];

    private boolean equalizerEnabled = true;
    /**
     * Fade length in milliseconds. It is used both as the volume slide time and as the delay
     * before the fading source is released.
     */
    private int fadeDuration;

    private int reverbLevel;
    private int balance;
    private int speed;
    private boolean fadeOutEnabled;
    private GalrivikService service = null;

    /**
     * FX handles where 0 means not attached yet. setReverb, setEqBand and setPreAmp attach their
     * effect lazily whenever their handle is 0.
     */
    private int eqFxHandle = 0;
    private int reverbFxHandle = 0;
    private int volumeFxHandle = 0;

    /**
     * A BASS stream handle, or the ExoPlayer audio session id once the analytics listener reports
     * it; 0 means no stream.
     */
    private int streamHandle = 0;

    private SimpleExoPlayer exoPlayer;

    /**
     * Set when ExoPlayer reports a new audio session; it is the base for elapsed time on live
     * streams.
     */
    private long startTimeMillis = 0;

    /**
     * Makes sure onLoadingSucceeded fires at most once per opened item. Both openBass and
     * openExoPlayer clear it before opening.
     */
    private boolean mediaReported = false;

    private int preAmp;

    /**
     * Reads all settings once. The defaults are reverb 0, balance 100 (centre), speed 100 (normal
     * rate), band gains 10 (flat) and preamp 10 (unity volume). Later changes only reach this
     * object through the setters.
     */
    public AudioPlayer(GalrivikService service) {
        exoPlayer = null;
        this.service = service;

        reverbParams = new BASS_FX.BASS_BFX_FREEVERB();
        eqParams = new BASS_FX.BASS_BFX_PEAKEQ();
        volumeParams = new BASS_FX.BASS_BFX_VOLUME();

        BASS_FX.BASS_FX_GetVersion();

        fadeDuration = GalrivikUtils.getFadeDuration(service);
        fadeOutEnabled = GalrivikUtils.isCrossfadeEnabled(service);

        reverbLevel = GalrivikUtils.retrieveIntSetting(
                service, "KEY_REVERB_VALUE", 0);
        balance = GalrivikUtils.retrieveIntSetting(
                service, "KEY_BALANCE_VALUE", 100);
        speed = GalrivikUtils.retrieveIntSetting(
                service, "KEY_SPEED_VALUE", 100);
        bandGains[0] = GalrivikUtils.retrieveIntSetting(
                service, "KEY_80HZ_VALUE", 10);
        bandGains[1] = GalrivikUtils.retrieveIntSetting(
                service, "KEY_120HZ_VALUE", 10);
        bandGains[2] = GalrivikUtils.retrieveIntSetting(
                service, "KEY_1KHZ_VALUE", 10);
        bandGains[3] = GalrivikUtils.retrieveIntSetting(
                service, "KEY_3KHZ_VALUE", 10);
        bandGains[4] = GalrivikUtils.retrieveIntSetting(
                service, "KEY_8KHZ_VALUE", 10);
        bandGains[5] = GalrivikUtils.retrieveIntSetting(
                service, "KEY_12KHZ_VALUE", 10);
        preAmp = GalrivikUtils.retrieveIntSetting(
                service, "KEY_PREAMP_VALUE", 10);

        equalizerEnabled = GalrivikUtils.retrieveBooleanSetting(
                service, "KEY_EQUALIZER_ENABLED", true);
    }

    /**
     * Reattaches every effect to the current streamHandle. The FX handles are zeroed first so the
     * lazy setters create new FX on the new stream instead of updating handles from the previous
     * stream. The equalizer handle is cleared even when the equalizer is off, so a later
     * setEqualizerEnabled(true) attaches it fresh.
     */
    private void applyEffects() {
        // Apply reverb effects
        reverbFxHandle = 0;
        setReverb(reverbLevel);
        // Apply the equalizer if enabled.
        eqFxHandle = 0;
        if (equalizerEnabled) {
            for (int i = 0; i < 6; i++) {
                setEqBand(i, bandGains[i]);
            }
        }
        setSpeed(speed);
        setBalance(balance);
        volumeFxHandle = 0;
        setPreAmp(preAmp);
    }

    private void fadeOutAndStop() {
        // Slide the volume down to silence.
        slideVolume(-1);
        // Post a delayed callback to release the stream once the fade is done.
        // The release is delayed by the same fadeDuration that slideVolume uses, so it runs once
        // the slide has had its full length. It frees the player or stream fading now, even if a
        // new one is opened meanwhile.
        final SimpleExoPlayer fadingPlayer = exoPlayer;
        final int fadingStream = streamHandle;
        // Posted to the main looper, the thread ExoPlayer is driven from, so the delayed release
        // runs there.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> releaseStream(fadingPlayer, fadingStream),
                fadeDuration);
    }

    /**
     * Frees whichever source was fading: the ExoPlayer if one was captured, otherwise the captured
     * BASS stream.
     */
    private void releaseStream(SimpleExoPlayer fadingPlayer, int fadingStream) {
        if(fadingPlayer !=null) {
            fadingPlayer.stop();
            fadingPlayer.release();
            // The field is cleared only if it still points at the fading player, so a player
            // opened during the fade stays in place.
            if (exoPlayer == fadingPlayer) exoPlayer = null;

        }else {
            BASS.BASS_StreamFree(fadingStream);
        }
    }

    /**
     * Returns true only when a BASS stream was created and playback started. It returns false for
     * an empty name, for a file that is neither FLAC nor a radio stream, and when stream creation
     * fails; openMedia then falls back to ExoPlayer.
     */
    private boolean openBass(MediaDescriptionCompat mediaDescription, String filename) {

        if(TextUtils.isEmpty(filename)) return false;

        // Lowercased so that, for example, "Song.FLAC" is opened as FLAC.
        String fileExt = GalrivikUtils.getFileExtension(filename).toLowerCase();

        // Only FLAC files and radio streams are opened through BASS. Any other file creates no
        // BASS stream here, so a handle left from an earlier track does not count as opened.
        streamHandle = 0;
        mediaReported = false;
        if (fileExt.equals("flac")) {

            streamHandle = BASSFLAC.BASS_FLAC_StreamCreateFile(filename, 0, 0, 0);

            // Effects are attached only after a successful create, since each one binds to
            // streamHandle.
            if (streamHandle != 0) applyEffects();
            else
                Log.e("Galrivik_Player", "openBASS: failed. Error code = "+BASS.BASS_ErrorGetCode());

        } else if (GalrivikUtils.isRadioStream(mediaDescription)) {
            streamHandle = BASS.BASS_StreamCreateURL(filename, 0, 0, null, 0);

            if (streamHandle != 0) applyEffects();
            else
                Log.e("Galrivik_Player", "openBASS: failed. Error code = "+BASS.BASS_ErrorGetCode());
        }

        if (streamHandle != 0) {
            playerState = 1;

            // onLoadingSucceeded is reported once for each opened stream.
            if (!mediaReported) {
                service.onLoadingSucceeded(mediaDescription);
                Log.e("Galrivik_Player", "current Media = "+mediaDescription.toString());

                mediaReported = true;
            }
            // Clearing exoPlayer makes the play() call below and later controls take the BASS
            // branch.
            exoPlayer = null;
            play();
        }

        return (streamHandle != 0);
    }

    /**
     * Attaches FREEVERB lazily. The wet mix is value/100, so 30 gives 0.3 wet over a full dry
     * signal, and 0 leaves only the dry signal.
     */
    public void setReverb(int value) {
        reverbLevel = value;
        Log.d("Galrivik_Player", "setReverb: new reverb value = "+reverbLevel);
        if (reverbFxHandle == 0)
            reverbFxHandle = BASS.BASS_ChannelSetFX(streamHandle, BASS_FX.BASS_FX_BFX_FREEVERB, 0);
        reverbParams.fWetMix = reverbLevel / 100.0f;
        reverbParams.fRoomSize = 0.1f;
        reverbParams.fDryMix = 1.0f;
        reverbParams.lChannel = BASS_FX.BASS_BFX_CHANALL;
        reverbParams.fDamp = 0.5f;
        reverbParams.fWidth = 1.0f;
        reverbParams.lMode = 0;
        BASS.BASS_FXSetParameters(reverbFxHandle, reverbParams);
    }

    /**
     * Slides the BASS volume attribute of streamHandle to target over fadeDuration milliseconds.
     * The slide is issued in both branches; the return value only tells whether an ExoPlayer is
     * active.
     */
    public boolean slideVolume(float target) {
        if(exoPlayer != null) {
            BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, target,
                    fadeDuration);
            return true;
        }else {
            BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, target,
                    fadeDuration);

            return false;
        }
    }

    /**
     * Stops without any fade. The ExoPlayer stop and release are posted to the main looper, but
     * the field is cleared at once so hasStream and later calls already see no player. The BASS
     * branch frees the stream and zeroes the handle immediately.
     */
    public void stop() {
        if(exoPlayer !=null) {
            SimpleExoPlayer stopped = exoPlayer;
            new Handler(Looper.getMainLooper()).post(() -> {
                stopped.stop();
                stopped.release();
            });
            exoPlayer = null;

        }else {
            BASS.BASS_StreamFree(streamHandle);
            streamHandle =0;
        }
    }

    /**
     * band must be 0 to 5, since it indexes both arrays; any other value throws
     * ArrayIndexOutOfBoundsException. On first use, one PEAKEQ effect is created with a neutral
     * gain, and each band is then set on that same effect through lBand.
     */
    @SuppressWarnings("WeakerAccess")
    public void setEqBand(int band, int value) {
        // Lazy initialize the equalizer.
        if (eqFxHandle == 0 && equalizerEnabled) {
            eqFxHandle = BASS.BASS_ChannelSetFX(streamHandle, BASS_FX.BASS_FX_BFX_PEAKEQ, 0);
            BASS.BASS_FXGetParameters(eqFxHandle, eqParams);
            eqParams.fBandwidth = 1.2f;
            eqParams.fQ = 0.8f;
            eqParams.fGain = 0.0f;
            eqParams.lChannel = BASS_FX.BASS_BFX_CHANALL;
            BASS.BASS_FXSetParameters(eqFxHandle, eqParams);
        }
        bandGains[band] = value;
        if (equalizerEnabled) {
            BASS.BASS_FXGetParameters(eqFxHandle, eqParams);
            eqParams.lBand = band;
            // For example, band 2 with value 13 gives a centre of 1000 Hz and a gain of 3.
            eqParams.fCenter = bandFrequencies[band];
            // Stored values are offset by 10, so 10 means a gain of 0.
            eqParams.fGain = (float) (value - 10);
            BASS.BASS_FXSetParameters(eqFxHandle, eqParams);
        }
    }

    /**
     * Clamps the value to 50 through 200 and scales the channel's reported sample rate. For
     * example, 150 on a 44100 Hz stream sets the frequency to 66150, and 300 is clamped to 200,
     * doubling the rate.
     */
    public void setSpeed(int value) {
        if (value < 50) value = 50;
        if (value > 200) value = 200;
        this.speed = value;
        float multiplier = this.speed / 100.0f;
        // Get the current channel frequency from the stream handle.
        BASS.BASS_CHANNELINFO channelinfo = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(streamHandle, channelinfo);
        // Set channel speed.
        float newChannelFrequency = channelinfo.freq * multiplier;
        BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_FREQ, newChannelFrequency);
    }

    /**
     * Sets the paused state, pauses the active source and notifies the service. Both branches
     * return true.
     */
    public boolean pause() {

        if(exoPlayer != null) {
            playerState = 3;
            exoPlayer.setPlayWhenReady(false);
            service.onPlayerStateChanged(playerState);

            return true;
        }else {
            playerState = 3;
            BASS.BASS_ChannelPause(streamHandle);
            service.onPlayerStateChanged(playerState);

            return true;
        }

    }

    /**
     * The BASS call passes false for restart, so a paused stream resumes from its current
     * position. Both branches return true.
     */
    public boolean play() {
        if(exoPlayer != null) {
            playerState = 1;
            exoPlayer.setPlayWhenReady(true);
            service.onPlayerStateChanged(playerState);

            return true;
        }else {
            playerState = 1;
            BASS.BASS_ChannelPlay(streamHandle, false);
            service.onPlayerStateChanged(playerState);

            return true;
        }
    }

    /**
     * fadeOutEnabled is read from the crossfade setting once, in the constructor. With fading, the
     * source is released fadeDuration ms later; otherwise it is released right away.
     */
    public void stopPlayback() {
        // Stop playback with or without fading out based on the setting.
        if (fadeOutEnabled) {
            fadeOutAndStop();
        } else {
            stop();
        }
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * For BASS streams, no separate buffer figure is reported; the elapsed seconds are returned
     * instead.
     */
    public int getBufferedSeconds() {
        if(exoPlayer != null) {
            return (int) exoPlayer.getBufferedPosition() / 1000;
        }else{
            return getElapsedSeconds();
        }
    }

    /**
     * Returns -1 when the length is unknown: for live streams, or when ExoPlayer reports 0. For
     * BASS, the byte length is converted to seconds and truncated, so 210.7 s reports 210.
     */
    public int getDurationSeconds() {
        if(isLiveStream) return -1;
        if(exoPlayer != null) {
            int duration =  (int) exoPlayer.getDuration() / 1000;

            return duration ==0 ? -1 : duration;
        }else{

            long length = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);
            return (int) BASS.BASS_ChannelBytes2Seconds(streamHandle, length);
        }
    }

    /**
     * For BASS, the byte position is converted to seconds and truncated to a whole second.
     */
    public int getElapsedSeconds() {
        if(exoPlayer != null) {
            long position;

            // Live streams report the wall-clock time since the audio session started.
            if(isLiveStream) {
                position = System.currentTimeMillis() - startTimeMillis;
            }else {
                position = exoPlayer.getCurrentPosition();
            }

            return (int) position /1000;
        }else {
            long position = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
            return (int) BASS.BASS_ChannelBytes2Seconds(streamHandle, position);
        }
    }

    public boolean hasStream() {
        return exoPlayer != null || streamHandle != 0;
    }

    /**
     * Synchronized together with seekTo, so the two never interleave across threads. It returns
     * false only for an empty filename, which is reported to the service as a load failure.
     * Otherwise it returns true, either after BASS starts or once the ExoPlayer open is queued.
     */
    public synchronized boolean openMedia(final MediaDescriptionCompat mediaDescription,
                                                   final String filename) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        boolean openResult = false;

        // The old player is released and the field cleared before opening the new medium.
        if(exoPlayer !=null) {
            // The release happens on the calling thread before the BASS attempt, so the ExoPlayer
            // branch never sees the old player.
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }

        isLiveStream = false;

        if(TextUtils.isEmpty(filename)) {
            Log.e("Galrivik_Player", "openYoutube: Can't open filename because null path");
            service.onLoadingFailed(666, mediaDescription);
            return false;
        }

        if(!openBass(mediaDescription, filename)) {
            Log.e("Galrivik_Player", "openYoutube: bass open failed. Using exoplayer.");
            // ExoPlayer is driven from one thread, the main one, where the service's controls call
            // it. The result is true once the ExoPlayer open is posted. Later failures arrive only
            // through the error listener.
            new Handler(Looper.getMainLooper()).post(() -> openExoPlayer(mediaDescription, filename));
            openResult = true;
        } else {
            Log.e("Galrivik_Player", "openYoutube: bass open succeeded.");
            openResult = true;
        }
        return openResult;
    }

    /**
     * Runs on the main looper and builds a player bound to that looper. http addresses use an
     * OkHttp client whose cookie jar stores nothing and adds one fixed cookie to every request.
     * Other addresses use the default data source. Both paths use the same user-agent string and
     * bandwidth meter.
     */
    private void openExoPlayer(final MediaDescriptionCompat mediaDescription, final String filename) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(service);

            exoPlayer = new SimpleExoPlayer.Builder(service).setTrackSelector(trackSelector).setLooper(Looper.getMainLooper()).build();

            if(exoPlayer == null) {
                Log.e("Galrivik_Player", "openYoutube: Can't open filename because player is null");
                service.onLoadingFailed(666, mediaDescription);
                return;
            }
            Log.e("Galrivik_Player", "~~~~~~~~~~~~open filename = "+filename);

            Uri audioUri = Uri.parse(filename);

            com.google.android.exoplayer2.source.MediaSource audioSource = null;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(service).build();

            if (filename.startsWith("http")) {
                OkHttpClient okhttpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        ArrayList<Cookie> list = new ArrayList<>(1);
                        list.add(new Cookie.Builder().domain("cookiehost.example").path("/").name("cookie-name").value("cookie-value").httpOnly().secure().build());

                        return list;
                    }
                }).build();

                OkHttpDataSourceFactory httpDataSource = new OkHttpDataSourceFactory(okhttpClient,
                        "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K)" +
                                " AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30",bandwidthMeter);

                if (filename.endsWith(".m3u8")) {

                    isLiveStream = true;

                    // The DefaultLoadErrorHandlingPolicy argument is its minimum retry count for
                    // failed loads, here 30*60*1000 = 1,800,000.
                    audioSource = new HlsMediaSource.Factory(httpDataSource).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(30 * 60 * 1000)).createMediaSource(MediaItem.fromUri(audioUri));

                } else {
                    audioSource = new ProgressiveMediaSource.Factory(httpDataSource).createMediaSource(MediaItem.fromUri(audioUri));
                }

            } else {

                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(service,
                        "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K)" +
                                " AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30",bandwidthMeter);
                audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(audioUri));
            }

            this.exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
                }

                @Override
                public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
                    Log.e("Galrivik_Player", "onAudioSessionId: new hStream = "+audioSessionId);

                    // Effects are attached to the session id as if it were a stream handle.
                    // startTimeMillis restarts here, so live elapsed time counts from the latest
                    // session.
                    streamHandle = audioSessionId;
                    applyEffects();
                    startTimeMillis = System.currentTimeMillis();
                }

                @Override
                public void onAudioDecoderInitialized(EventTime eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
                }

                @Override
                public void onAudioUnderrun(EventTime eventTime, int audioTrackState, long audioTrackPositionUs, long elapsedSinceLastFeedMs) {
                }

                @Override
                public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
                }

                @Override
                public void onAudioInputFormatChanged(EventTime eventTime, Format format) {
                }
            });

            // Cleared so that the listener's ready path reports success for this item once.
            mediaReported = false;

            this.exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.d("Galrivik_Player", "onPlayerStateChanged: pr = "+playWhenReady+" ps = "+playbackState);

                    // Only the ended, buffering and ready states are handled; idle is ignored.
                    switch (playbackState) {
                        // ended
                        case Player.STATE_ENDED: {
                            service.onSongEnd();
                            break;
                        }
                        // buffering
                        case Player.STATE_BUFFERING: {
                            playerState = 4;
                            service.onPlayerStateChanged(4);
                            break;
                        }
                        // ready
                        case Player.STATE_READY: {
                            // Loading success is reported only on the transition from buffering
                            // (4) to ready, which then plays or, paused, stays paused. A ready
                            // event without prior buffering only resumes playback.
                            if(playerState == 4) {
                                // State 6 is sent first; playerState then becomes 1 or 3,
                                // depending on whether playback should run.
                                service.onPlayerStateChanged(6);
                                playerState = playWhenReady ? 1 : 3;

                                if (!mediaReported) {
                                    service.onLoadingSucceeded(mediaDescription);
                                    Log.e("Galrivik_Player", "current Media = "+mediaDescription.toString());
                                    mediaReported = true;
                                }
                                // Paused, the paused state is sent again, as play() below sends
                                // the playing one.
                                if (playerState == 3) service.onPlayerStateChanged(3);
                            }
                            Log.d("Galrivik_Player", "onPlayerStateChanged: mPlayerState = "+playerState);
                            // play() sets state 1, notifies the service and keeps
                            // setPlayWhenReady(true), so each ready event with playWhenReady set
                            // reports playing again.
                            if(playWhenReady || playerState == 1) {

                                play();
                            }

                            break;
                        }
                    }
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Log.v("Galrivik_Player", "Listener-onLoadingChanged : " + isLoading);
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                }

                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                // An error whose text matches the fixed class-name string is reported with code
                // 888. Any other error is cast to ExoPlaybackException, and its type is passed on
                // as the failure code.
                @Override
                public void onPlayerError(final PlaybackException error) {
                    Log.e("Galrivik_Player", "onPlayerError: error = "+error.toString()+" type = "+error.getMessage());
                    Log.e("Galrivik_Player", "~~~onPlayerError = "+error.toString());
                    Log.e("Galrivik_Player", "~~~onPlayerError = "+error.getCause().getMessage());
                    if (error.toString().equals("com.zenmedor.galrivik.exoplayer2.ExoPlaybackException")) {
                        service.onLoadingFailed(888, mediaDescription);
                    } else {
                        service.onLoadingFailed(((ExoPlaybackException) error).type, mediaDescription);
                    }
                }

            });

            // Preparing with playWhenReady set starts playback once ready. The buffering to ready
            // transition in the listener is what reports the load success.
            this.exoPlayer.prepare(audioSource);
            this.exoPlayer.setPlayWhenReady(true);
    }


    /**
     * Maps 0 to 200 onto a pan of -1 to 1. For example, 100 gives 0 (centre), 150 gives 0.5 to the
     * right, and 0 gives full left.
     */
    public void setBalance(int value) {
        balance = value;
        float pan = (value - 100) / 100.0f;
        BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_PAN, pan);
    }

    /**
     * Disabling removes the PEAKEQ effect and zeroes its handle. Enabling zeroes the handle, and
     * the setEqBand loop then creates a new effect and reapplies all six stored gains. The choice
     * is saved in both cases.
     */
    public void setEqualizerEnabled(boolean enabled) {
        equalizerEnabled = enabled;
        if (!enabled) {
            // Remove equalizer.
            BASS.BASS_ChannelRemoveFX(streamHandle, eqFxHandle);
            eqFxHandle = 0;
        } else {
            // Re-add the equalizer with the stored band values.
            eqFxHandle = 0;
            for (int i = 0; i < 6; i++) setEqBand(i, bandGains[i]);
        }

        GalrivikUtils.writeBooleanSetting(service, "KEY_EQUALIZER_ENABLED", enabled);
    }

    /**
     * position is in seconds. ExoPlayer receives milliseconds, so 90 becomes 90000; BASS converts
     * seconds to a byte offset. Both branches return true.
     */
    public synchronized boolean seekTo(int position) {
        if(exoPlayer != null) {
            exoPlayer.seekTo(position *1000);
            return true;
        }else {
            long bytePosition = BASS.BASS_ChannelSeconds2Bytes(streamHandle, position);
            BASS.BASS_ChannelSetPosition(streamHandle, bytePosition, BASS.BASS_POS_BYTE);
            return true;
        }
    }

    /**
     * Reads the current parameters first so only the channel and volume change. fVolume is
     * preAmp/10, so 10 is unity and 15 gives 1.5.
     */
    public void setPreAmp(int value) {
        preAmp = value;

        if(volumeFxHandle == 0)
            volumeFxHandle = BASS.BASS_ChannelSetFX(streamHandle, BASS_FX.BASS_FX_BFX_VOLUME, 0);

        BASS.BASS_FXGetParameters(volumeFxHandle ,volumeParams);

        volumeParams.lChannel = BASS_FX.BASS_BFX_CHANALL;
        volumeParams.fVolume = preAmp/10f;

        BASS.BASS_FXSetParameters(volumeFxHandle, volumeParams);
    }
}

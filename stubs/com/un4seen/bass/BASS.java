// Stand-in for BASS (com.un4seen.bass), the native audio engine, which no registry serves.
// It keeps channels, their attributes, effects, positions and lengths, and plays them against
// the wall clock (no sound is made): a file or URL stream's position advances in real time while
// it plays and it stops at its end; a push stream (BASS_StreamCreate with proc -1) plays the bytes
// put into it, so its position advances as data is written while it plays.
package com.un4seen.bass;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_ERROR_NOTAVAIL = 37;

    public static final int BASS_SAMPLE_8BITS = 1;
    public static final int BASS_SAMPLE_FLOAT = 256;

    public static final int BASS_ATTRIB_FREQ = 1;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_PAN = 3;

    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_STREAMPROC_END = 0x80000000;

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
    }

    static class Channel {
        int freq, chans, flags, bytesPerSample;
        long length = -1;          // bytes, -1 = unknown (live stream)
        boolean push;              // fed through BASS_StreamPutData
        long queued;               // push stream: bytes put and not yet played
        boolean ended;             // push stream: BASS_STREAMPROC_END was put
        int state = BASS_ACTIVE_STOPPED;
        long pos;                  // bytes played up to playStart
        long playStart;            // ms, while playing
        Map<Integer, Float> attribs = new HashMap<>();
        Map<Integer, Object> fx = new HashMap<>();

        int frame() { return chans * bytesPerSample; }

        /** Brings a playing file stream's position up to the clock; stops it at its end. */
        void update() {
            if (push || state != BASS_ACTIVE_PLAYING) return;
            long now = System.currentTimeMillis();
            double rate = attribs.containsKey(BASS_ATTRIB_FREQ) ? attribs.get(BASS_ATTRIB_FREQ) : freq;
            long bytes = (long) ((now - playStart) * rate / 1000.0) * frame();
            pos += bytes;
            playStart = now;
            if (length >= 0 && pos >= length) {
                pos = length;
                state = BASS_ACTIVE_STOPPED;
            }
        }

        /** A playing push stream plays what it holds at once. */
        void drain() {
            if (!push || state != BASS_ACTIVE_PLAYING) return;
            pos += queued;
            queued = 0;
            if (ended) state = BASS_ACTIVE_STOPPED;
        }
    }

    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Integer, Integer> fxOwner = new HashMap<>();
    private static int nextHandle = 1;
    private static int error = BASS_OK;
    private static boolean initialized;
    private static final Map<Integer, Integer> config = new HashMap<>();

    private static int fail(int code) {
        error = code;
        return 0;
    }

    private static Channel channel(int handle) {
        Channel c = channels.get(handle);
        error = c == null ? BASS_ERROR_HANDLE : BASS_OK;
        if (c != null) c.update();
        return c;
    }

    static synchronized int addChannel(Channel c) {
        int handle = nextHandle++;
        channels.put(handle, c);
        error = BASS_OK;
        return handle;
    }

    static synchronized int setError(int code) {
        return fail(code);
    }

    /**
     * Always succeeds and ignores device, freq and flags, where BASS can fail here, for example
     * when it is already initialized; initialized is never read, so channels can be made without
     * this call, where BASS reports an init error.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        initialized = true;
        error = BASS_OK;
        return true;
    }

    public static synchronized boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return true;
    }

    public static synchronized boolean BASS_Free() {
        channels.clear();
        fxOwner.clear();
        initialized = false;
        return true;
    }

    public static synchronized int BASS_ErrorGetCode() {
        return error;
    }

    /** A proc of -1 makes a push stream; other procs are not supported by this stand-in. */
    public static synchronized int BASS_StreamCreate(int freq, int chans, int flags, int proc, Object user) {
        if (freq <= 0 || chans <= 0 || proc != -1) return fail(BASS_ERROR_ILLPARAM);
        Channel c = new Channel();
        c.freq = freq;
        c.chans = chans;
        c.flags = flags;
        c.bytesPerSample = (flags & BASS_SAMPLE_8BITS) != 0 ? 1 : (flags & BASS_SAMPLE_FLOAT) != 0 ? 4 : 2;
        c.push = true;
        return addChannel(c);
    }

    /**
     * Queues length bytes of buffer (or ends the stream when BASS_STREAMPROC_END is set) and
     * returns the amount queued and not yet played.
     */
    public static synchronized int BASS_StreamPutData(int handle, ByteBuffer buffer, int length) {
        Channel c = channel(handle);
        if (c == null) return -1;
        if (!c.push) {
            fail(BASS_ERROR_NOTAVAIL);
            return -1;
        }
        int bytes = length & ~BASS_STREAMPROC_END;
        if (buffer != null) bytes = Math.min(bytes, buffer.remaining());
        c.queued += bytes;
        if ((length & BASS_STREAMPROC_END) != 0) c.ended = true;
        c.drain();
        return (int) c.queued;
    }

    /** Opens an internet stream: the server must answer; its length stays unknown. */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, Object proc, Object user) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 400) return setError(BASS_ERROR_FILEOPEN);
        } catch (Exception e) {
            return setError(BASS_ERROR_FILEOPEN);
        }
        // The format is fixed at 44100 Hz, two channels, 16 bits, and no data is ever read, where
        // BASS takes the format from the decoded stream; offset, proc and user are ignored.
        Channel c = new Channel();
        c.freq = 44100;
        c.chans = 2;
        c.bytesPerSample = 2;
        c.flags = flags;
        return addChannel(c);
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Channel c = channels.remove(handle);
        if (c == null) {
            fail(BASS_ERROR_HANDLE);
            return false;
        }
        fxOwner.values().removeIf(owner -> owner == handle);
        error = BASS_OK;
        return true;
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channel(handle);
        if (c == null) return false;
        if (restart) c.pos = 0;
        if (c.length >= 0 && c.pos >= c.length && !c.push) c.pos = 0;
        c.state = BASS_ACTIVE_PLAYING;
        c.playStart = System.currentTimeMillis();
        c.drain();
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Channel c = channel(handle);
        if (c == null) return false;
        // A channel that is not playing gives BASS_ERROR_NOTAVAIL in this stub, where BASS gives
        // BASS_ERROR_ALREADY for a paused channel and BASS_ERROR_NOPLAY for a stopped one.
        if (c.state != BASS_ACTIVE_PLAYING) {
            fail(BASS_ERROR_NOTAVAIL);
            return false;
        }
        c.state = BASS_ACTIVE_PAUSED;
        return true;
    }

    public static synchronized boolean BASS_ChannelStop(int handle) {
        Channel c = channel(handle);
        if (c == null) return false;
        c.state = BASS_ACTIVE_STOPPED;
        if (c.push) {
            c.queued = 0;
            c.ended = false;
        }
        return true;
    }

    public static synchronized int BASS_ChannelIsActive(int handle) {
        Channel c = channel(handle);
        return c == null ? BASS_ACTIVE_STOPPED : c.state;
    }

    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Channel c = channel(handle);
        if (c == null) return -1;
        if (c.length < 0) fail(BASS_ERROR_NOTAVAIL);
        return c.length;
    }

    /**
     * mode is ignored here and in BASS_ChannelSetPosition, so positions are always bytes, where
     * BASS also accepts other position modes.
     */
    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = channel(handle);
        return c == null ? -1 : c.pos;
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = channel(handle);
        if (c == null) return false;
        if (pos < 0 || (c.length >= 0 && pos > c.length) || c.push) {
            fail(BASS_ERROR_ILLPARAM);
            return false;
        }
        c.pos = pos - pos % c.frame();
        c.playStart = System.currentTimeMillis();
        return true;
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel c = channel(handle);
        if (c == null || pos < 0) return -1;
        return (double) pos / ((long) c.freq * c.frame());
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel c = channel(handle);
        if (c == null) return -1;
        return (long) (pos * c.freq) * c.frame();
    }

    public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = channel(handle);
        if (c == null) return false;
        info.freq = c.freq;
        info.chans = c.chans;
        info.flags = c.flags;
        return true;
    }

    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel c = channel(handle);
        if (c == null) return false;
        c.attribs.put(attrib, value);
        return true;
    }

    /** There is no output to slide on, so the attribute takes its target value at once. */
    public static synchronized boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        return BASS_ChannelSetAttribute(handle, attrib, attrib == BASS_ATTRIB_VOL ? Math.max(0f, value) : value);
    }

    public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
        Channel c = channel(handle);
        if (c == null) return 0;
        // Any effect type is accepted and priority is ignored; nothing is applied to a sound, and
        // the handle comes from the same counter as channel handles.
        int fx = nextHandle++;
        c.fx.put(fx, null);
        fxOwner.put(fx, handle);
        return fx;
    }

    public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
        Channel c = channel(handle);
        if (c == null) return false;
        fxOwner.remove(fx);
        return c.fx.remove(fx) != null || c.fx.containsKey(fx);
    }

    private static Channel fxChannel(int fx) {
        Integer owner = fxOwner.get(fx);
        Channel c = owner == null ? null : channels.get(owner);
        error = c == null ? BASS_ERROR_HANDLE : BASS_OK;
        return c;
    }

    /** Keeps a copy of the effect's parameter object (its public fields). */
    public static synchronized boolean BASS_FXSetParameters(int fx, Object params) {
        Channel c = fxChannel(fx);
        if (c == null || params == null) return false;
        try {
            Object copy = params.getClass().getDeclaredConstructor().newInstance();
            copyFields(params, copy);
            c.fx.put(fx, copy);
            return true;
        } catch (ReflectiveOperationException e) {
            fail(BASS_ERROR_ILLPARAM);
            return false;
        }
    }

    public static synchronized boolean BASS_FXGetParameters(int fx, Object params) {
        Channel c = fxChannel(fx);
        if (c == null || params == null) return false;
        Object stored = c.fx.get(fx);
        if (stored == null) return true;
        try {
            copyFields(stored, params);
            return true;
        } catch (ReflectiveOperationException e) {
            fail(BASS_ERROR_ILLPARAM);
            return false;
        }
    }

    private static void copyFields(Object from, Object to) throws ReflectiveOperationException {
        for (Field f : from.getClass().getFields()) f.set(to, f.get(from));
    }
}

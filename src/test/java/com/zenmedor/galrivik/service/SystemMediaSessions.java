/*
 * Connects MediaSession and MediaController inside one Robolectric process through three shadows
 * that share static state: the last session that set metadata, that metadata, and every controller
 * built since reset. Session.setMetadata records both and pushes the metadata to each controller,
 * Controller.getMetadata reads the shared value, and Controls turns transport calls into calls on
 * the recorded session's callback stub. PlayerHarness calls reset before it starts a service, so
 * one test's session and controllers do not reach the next.
 */
package com.zenmedor.galrivik.service;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's media session service, which Robolectric does not run: it hands a
 * session's metadata to the controllers and a controller's transport controls to the session, as
 * the system does between processes (the package's robolectric.properties names these shadows).
 */
public class SystemMediaSessions {
    private static MediaSession session;
    private static MediaMetadata metadata;
    /**
     * Every controller built since reset; a stale one would receive metadata meant for a later
     * test.
     */
    private static final List<Controller> controllers = new ArrayList<>();

    static void reset() {
        session = null;
        metadata = null;
        controllers.clear();
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        MediaSession real;

        @Implementation
        protected void setMetadata(MediaMetadata newMetadata) {
            session = real;
            metadata = newMetadata;
            // Iterates over a copy, because a controller's callback may build another controller,
            // which adds to the list; adding while iterating the list itself would throw
            // ConcurrentModificationException.
            for (Controller controller : new ArrayList<>(controllers)) controller.executeOnMetadataChanged(newMetadata);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(this);
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            // Answers from the shared value, so a controller built before the session set its
            // metadata still sees the latest.
            return metadata;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        /**
         * Reads the session's private mCbStub and invokes the public method named by command whose
         * parameter count is three plus args, because the stub's methods take the caller's
         * package, pid and uid first: "onSeekTo" with one position needs four. The controls only
         * work once a session has set metadata, since that is where session is recorded. A name
         * with no such method fails with an AssertionError that names it.
         */
        private static void dispatch(String command, Object... args) {
            try {
                java.lang.reflect.Field field = MediaSession.class.getDeclaredField("mCbStub");
                field.setAccessible(true);
                Object stub = field.get(session);
                Object[] all = new Object[3 + args.length];
                // Calls appear to come from the system UI package, with this process's own pid and
                // uid.
                all[0] = "com.android.systemui";
                all[1] = Process.myPid();
                all[2] = Process.myUid();
                System.arraycopy(args, 0, all, 3, args.length);
                for (Method method : stub.getClass().getMethods()) {
                    if (method.getName().equals(command) && method.getParameterCount() == all.length) {
                        method.invoke(stub, all);
                        return;
                    }
                }
                throw new AssertionError(command);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        @Implementation
        protected void play() { dispatch("onPlay"); }

        @Implementation
        protected void pause() { dispatch("onPause"); }

        @Implementation
        protected void skipToNext() { dispatch("onNext"); }

        @Implementation
        protected void skipToPrevious() { dispatch("onPrevious"); }

        @Implementation
        protected void seekTo(long position) { dispatch("onSeekTo", position); }
    }
}

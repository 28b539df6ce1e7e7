/*
 * Stand-in for the device's media session service, session side: it knows each session by its
 * token, so that a controller's media button reaches that session and a controller reads the
 * queue that the session set (ShadowRoutedMediaController).
 */
package host;

import android.content.Context;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaSession.class)
public class ShadowRoutedMediaSession extends ShadowMediaSession {
    private static final Map<MediaSession.Token, MediaSession> sSessions = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession mSession;
    private List<MediaSession.QueueItem> mQueue;

    @Implementation
    @Override
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        sSessions.put(mSession.getSessionToken(), mSession);
    }

    @Implementation
    protected void setQueue(List<MediaSession.QueueItem> queue) {
        mQueue = queue == null ? null : new ArrayList<>(queue);
    }

    /** The queue that the session set, or null when it set none. */
    List<MediaSession.QueueItem> queue() {
        return mQueue == null ? null : new ArrayList<>(mQueue);
    }

    static MediaSession find(MediaSession.Token token) {
        return token == null ? null : sSessions.get(token);
    }

    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        sSessions.clear();
    }
}

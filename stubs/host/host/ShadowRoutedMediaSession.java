/*
 * Stand-in for the device's media session service, session side: it knows each session by its
 * token, so that a controller's media button reaches that session (ShadowRoutedMediaController).
 */
package host;

import android.content.Context;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaSession.class)
public class ShadowRoutedMediaSession extends ShadowMediaSession {
    private static final Map<MediaSession.Token, MediaSession> sSessions = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession mSession;

    @Implementation
    @Override
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        sSessions.put(mSession.getSessionToken(), mSession);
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

/*
 * Stand-in for the device's media button delivery: a key event dispatched through a
 * MediaController reaches its session's callback, and getQueue returns the queue that its
 * session set, as on a device (Robolectric's own shadow drops the one and has not the other).
 */
package host;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@Implements(MediaController.class)
public class ShadowRoutedMediaController extends ShadowMediaController {
    @RealObject
    private MediaController mController;

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
        if (keyEvent == null) {
            throw new IllegalArgumentException("KeyEvent may not be null");
        }
        MediaSession session = ShadowRoutedMediaSession.find(mController.getSessionToken());
        if (session == null || !KeyEvent.isMediaSessionKey(keyEvent.getKeyCode())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
                mController.getPackageName(), Process.myPid(), Process.myUid());
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
                ClassParameter.from(Intent.class, intent));
        return true;
    }

    @Implementation
    protected List<MediaSession.QueueItem> getQueue() {
        MediaSession session = ShadowRoutedMediaSession.find(mController.getSessionToken());
        return session == null ? null : ((ShadowRoutedMediaSession) Shadow.extract(session)).queue();
    }
}

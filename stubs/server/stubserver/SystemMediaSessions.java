package stubserver;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's media session service (system_server), which Robolectric leaves out: its
 * session manager answers every call with an empty proxy, so a MediaController's transport controls
 * and commands never reach the session, and a session's metadata never reaches its controllers.
 * install() gives the app's sessions a manager that does both, as the system does: a controller's
 * play, pause, stop, prepareFromUri and sendCommand go to the session's callback (this process as
 * the caller), and the session's metadata to every controller of it. A test that uses it lists
 * {@link Controller} in its @Config shadows.
 */
public final class SystemMediaSessions {
    private static final List<MediaController> controllers = new ArrayList<>();

    private SystemMediaSessions() {
    }

    /** Keeps each controller made, so its session's metadata reaches it. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(real);
        }
    }

    private interface Calls {
        /** Answers the call, or returns the call itself to leave it to Robolectric's empty proxy. */
        Object answer(Method method, Object[] args) throws Exception;
    }

    public static void install(Context context) {
        controllers.clear();
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        ISessionManager robolectric = ReflectionHelpers.getField(manager, "mService");
        ReflectionHelpers.setField(manager, "mService", binder(ISessionManager.class, robolectric,
                (m, a) -> m.getName().equals("createSession") ? session((ISessionCallback) a[1]) : m));
    }

    private static ISession session(final ISessionCallback callback) {
        final int pid = Process.myPid();
        final int uid = Process.myUid();
        final ISessionController controller = binder(ISessionController.class, ReflectionHelpers.createDeepProxy(ISessionController.class), (m, a) -> {
            switch (m.getName()) {
                case "play": callback.onPlay((String) a[0], pid, uid); return null;
                case "pause": callback.onPause((String) a[0], pid, uid); return null;
                case "stop": callback.onStop((String) a[0], pid, uid); return null;
                case "prepareFromUri": callback.onPrepareFromUri((String) a[0], pid, uid, (Uri) a[1], (Bundle) a[2]); return null;
                case "sendCommand": callback.onCommand((String) a[0], pid, uid, (String) a[1], (Bundle) a[2], (ResultReceiver) a[3]); return null;
                default: return m;
            }
        });
        return binder(ISession.class, ReflectionHelpers.createDeepProxy(ISession.class), (m, a) -> {
            if (m.getName().equals("getController")) return controller;
            if (!m.getName().equals("setMetadata")) return m;
            for (MediaController c : new ArrayList<>(controllers)) {
                if (c.getSessionToken().getBinder() == controller) {
                    Shadow.<ShadowMediaController>extract(c).executeOnMetadataChanged((MediaMetadata) a[0]);
                }
            }
            return null;
        });
    }

    private static <T> T binder(Class<T> type, final T rest, final Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            Object answer = calls.answer(m, a);
            try {
                return answer == m ? m.invoke(rest, a) : answer;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }
}

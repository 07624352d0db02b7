/*
 * Stand-in for the support library's in-process broadcast manager (obfuscated name kept). Receivers
 * registered here get the broadcasts sent here, on the main thread; nothing leaves the process.
 */
package a.b.f.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class c {
    private static c instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object[]> registrations = new ArrayList<>();

    private c(Context context) {
        this.context = context;
    }

    /** The process-wide instance. */
    public static synchronized c b(Context context) {
        if (instance == null) {
            instance = new c(context.getApplicationContext());
        }
        return instance;
    }

    /** Registers a receiver for the broadcasts that match the filter. */
    public void c(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Object[]{receiver, filter});
        }
    }

    /** Unregisters every registration of the receiver. */
    public void e(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i)[0] == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    /** Sends the broadcast to the matching receivers; returns whether any matched. */
    public boolean d(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Object[] registration : registrations) {
                IntentFilter filter = (IntentFilter) registration[1];
                if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcast") >= 0) {
                    matched.add((BroadcastReceiver) registration[0]);
                }
            }
        }
        for (final BroadcastReceiver receiver : matched) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(context, intent);
                }
            });
        }
        return !matched.isEmpty();
    }
}

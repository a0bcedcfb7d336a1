/*
 * Tracks a lifecycle's stop and start events. When the app starts again after having been stopped,
 * it sends a "Notification_PerformPostLogin" message through Broadcaster. register stores the
 * context and registers, at most once, a broadcast receiver with a default-category filter; the
 * receiver only reads the intent action.
 */
package it.norrezo.android.parkappy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import it.norrezo.android.appengine.library.common.Broadcaster;

public class ApplicationObserver implements LifecycleObserver{

    private String TAG = "ApplicationObserver";

    protected AppBroadcastReceiver receiver;

    /**
     * Set on ON_STOP and cleared on the next ON_START, so the first start, with no stop before it,
     * sends nothing.
     */
    private boolean inBackground = false;
    private Context context;

    public void register(Context context){
        this.context = context;
        // The null check means repeated register calls keep the first receiver and do not register
        // again.
        if(receiver == null){
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AppBroadcastReceiver();
            this.context.registerReceiver(receiver, filter);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground(){
        Log.i(TAG, "onBackground");
        inBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground(){
        Log.i(TAG, "onForeground");
        if(inBackground) {
            inBackground = false;
            Log.i(TAG, "INVIO RICHIESTA DI POST LOGIN");
            // Sent with no payload, once per return from the background.
            Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
        }
    }

    public class AppBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }

}

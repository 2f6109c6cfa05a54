/*
 * Records, in arrival order, each local broadcast matching the actions it is built with. It
 * registers itself with the application's LocalBroadcastManager at construction. Tests read the
 * whole list or the latest intent of one action.
 */
package com.tellabex.rayyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Keeps the local broadcasts of the given actions, in order. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Intents that carry the default category match only a filter that lists it; intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        Intent result = null;
        // Scans the whole list and overwrites at each match, so the latest wins.
        for (Intent intent : received) if (intent.getAction().equals(action)) result = intent;
        return result;
    }
}

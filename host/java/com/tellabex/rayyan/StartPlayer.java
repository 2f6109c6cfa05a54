/*
 * Drives the app as a device launch would and records the result. A Host is set up and the cache
 * bound before the activity is built, then the test waits for the track list to fill. It may tap
 * one track and wait for playback or an error toast. Finally it prints the visible text and draws
 * the window into a PNG.
 */
package com.tellabex.rayyan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the player, the launcher activity, with Robolectric as its host; prints what its window
 * shows and saves a picture of it as target/player.png. With -Dtrack=N it then taps track N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {
    @Test
    public void start() throws Exception {
        // The device's media player takes any file: Robolectric's needs to be told so.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The Host is made before the activity, so the broadcast manager it resets is the one the
        // activity registers with.
        Host host = new Host();
        // Bound before setup, since the activity's onCreate calls bindService and must get this
        // binder.
        host.bindAudioCache();
        Audioplayer_1590502985_209e673d89 player = Robolectric.buildActivity(Audioplayer_1590502985_209e673d89.class).setup().get();
        // The list fills once the playlist manager answers and the receiver copies the playlist
        // into the adapter.
        host.await(() -> player.getListAdapter().getCount() > 0);
        String track = System.getProperty("track");
        if (track != null) {
            // A non-numeric track value throws NumberFormatException; otherwise the click reaches
            // onListItemClick with that position.
            player.getListView().performItemClick(null, Integer.parseInt(track), 0);
            // Either outcome ends the wait: player is set once playLoadedTrack runs, and a toast
            // shows when a load or playback fails.
            host.await(() -> player.player != null || ShadowToast.getTextOfLatestToast() != null);
            System.out.println(player.player != null ? "Playing track " + track : "Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View window = player.getWindow().getDecorView();
        print(window);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and its target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Depth first, in child order; text inside hidden views is left out.
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}

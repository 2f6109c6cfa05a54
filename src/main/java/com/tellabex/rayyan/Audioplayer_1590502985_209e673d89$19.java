/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, without touching
 * the activity's info fields.
 */
package com.tellabex.rayyan;

import android.widget.Toast;

final class Audioplayer_1590502985_209e673d89$19 implements Runnable
{
   final Audioplayer_1590502985_209e673d89 owner;

   Audioplayer_1590502985_209e673d89$19(Audioplayer_1590502985_209e673d89 activity) {
      super();
      this.owner = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed here too.
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Receives the result of one track load for the activity and item it was made for, passing a
 * finished load to playLoadedTrack and keeping only messages with codes -3 or -1 as the activity's
 * errorMessage.
 */
package com.tellabex.rayyan;

final class Audioplayer_1590502985_209e673d89$16 implements TrackLoader.Listener
{
   final Audioplayer_1590502985_209e673d89 owner;
   final AudioItem item;

   Audioplayer_1590502985_209e673d89$16(Audioplayer_1590502985_209e673d89 activity, AudioItem audioItem) {
      super();
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(TrackLoadResult result) {
      Audioplayer_1590502985_209e673d89.playLoadedTrack(this.owner, this.item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      if (code == -3 || code == -1) {
         this.owner.errorMessage = message;
      }

   }
}

/*
 * Handles track info for one item: it closes dialog 3, ends the info request, fills the activity's
 * info fields and then shows dialog 2.
 */
package com.tellabex.rayyan;

final class Audioplayer_1590502985_209e673d89$17 implements TrackInfoListener
{
   final Audioplayer_1590502985_209e673d89 owner;
   final AudioItem item;

   Audioplayer_1590502985_209e673d89$17(Audioplayer_1590502985_209e673d89 activity, AudioItem audioItem) {
      super();
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      Audioplayer_1590502985_209e673d89.endInfoRequest(this.owner);
      this.owner.infoTitle = this.item.title;
      if (trackInfo != null) {
         this.owner.infoArtist = trackInfo.artist;
         this.owner.infoAlbum = trackInfo.album;
         this.owner.infoComment = trackInfo.comment;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoComment = "";
      }

      // Notes are always cleared, whether or not info arrived.
      this.owner.infoNotes = "";
      this.owner.infoLocation = this.item.location;
      Audioplayer_1590502985_209e673d89.makeInfoText(this.owner);
      this.owner.showingTrackInfo = true;
      // Called after makeInfoText so the text is ready before dialog 2 is shown.
      Audioplayer_1590502985_209e673d89.removeInfoDialog(this.owner);
      this.owner.showDialog(2);
   }
}

/*
 * Shows dialog 2 for an item with only its title and location, clearing artist, album, comment and
 * notes; removeInfoDialog runs before the fields are set, the reverse of the track-info listener's
 * order.
 */
package com.tellabex.rayyan;

final class Audioplayer_1590502985_209e673d89$18 implements Runnable
{
   final Audioplayer_1590502985_209e673d89 owner;
   final AudioItem item;

   Audioplayer_1590502985_209e673d89$18(Audioplayer_1590502985_209e673d89 activity, AudioItem audioItem) {
      super();
      this.owner = activity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audioplayer_1590502985_209e673d89.endInfoRequest(this.owner);
      Audioplayer_1590502985_209e673d89.removeInfoDialog(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoComment = "";
      this.owner.infoNotes = "";
      this.owner.infoLocation = this.item.location;
      Audioplayer_1590502985_209e673d89.makeInfoText(this.owner);
      this.owner.showingTrackInfo = true;
      // The showingTrackInfo flag is set before showDialog, matching the track-info path.
      this.owner.showDialog(2);
   }
}

/*
 * Handles one item's metadata lookup on Audio510724. Title and description always come from the
 * item, even when the TrackInfo carries a tag title. trackInfoItem is cleared at once, but
 * metadataTask is cleared only just before dialog 2 is requested.
 */
package com.mivorio.dev794332.app951468;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2.
 */
final class Audio510724TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio510724 owner;
  final AudioItem item;
  
  Audio510724TrackInfoLoadedCallback(Audio510724 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // removeDialog discards the managed dialog rather than hiding it, so the next showDialog(3)
    // builds it again from scratch.
    this.owner.removeDialog(3);
    this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // With no track info the fields are blanked, so values from an earlier item are not shown.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // All fields are filled before the dialog is requested.
    this.owner.showingTrackInfo = true;
    this.owner.metadataTask = null;
    this.owner.showDialog(2);
  }
}

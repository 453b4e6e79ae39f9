/*
 * run removes dialog 3 and nulls trackInfoItem and metadataTask, so no lookup stays in flight. It
 * resets the scroll offset to 0 and sets showingTrackInfo, and only then shows dialog 2.
 */
package com.mivorio.dev794332.app951468;

/**
 * Shows the track-info dialog with only the item's title and description. Every other field is
 * blanked, so stale values from an earlier item are not shown.
 */
final class Audio510724EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio510724 owner;
  final AudioItem item;
  
  Audio510724EmptyTrackInfoRunnable(Audio510724 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoItem = null;
    this.owner.metadataTask = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}

/*
 * Holds the Audio510724 owner and the item so a status fetch can be routed back: onResult passes
 * the item and the unchanged ShoutcastInfo to showTrackInfo, and onError touches only lastBadHtml.
 */
package com.mivorio.dev794332.app951468;

/**
 * Receives the Shoutcast lookup result for one item.
 */
final class Audio510724ShoutcastCallback
  implements HtmlFetchTask.MediaCallback
{
  final Audio510724 owner;
  final AudioItem item;
  
  Audio510724ShoutcastCallback(Audio510724 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }
  
  /**
   * Nothing is shown to the user here. At most the stream URL is kept.
   */
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only these error codes keep the URL, so it is not fetched again
    if ((errorCode == HtmlFetchTask.ERROR_PARSE) || (errorCode == HtmlFetchTask.ERROR_CONNECTION)) {
      this.owner.lastBadHtml = url;
    }
  }
}

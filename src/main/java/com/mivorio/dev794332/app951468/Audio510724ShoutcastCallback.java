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
   * Nothing is shown to the user here. At most the response text is kept.
   */
  @Override
  public final void onError(String response, int errorCode)
  {
    // Only these error codes keep the received response
    if ((errorCode == -3) || (errorCode == -1)) {
      this.owner.lastBadHtml = response;
    }
  }
}

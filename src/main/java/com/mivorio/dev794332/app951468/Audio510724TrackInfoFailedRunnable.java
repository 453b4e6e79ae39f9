/*
 * Ends a failed lookup on Audio510724: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, and dialog 2 is never opened.
 */
package com.mivorio.dev794332.app951468;

import android.widget.Toast;

final class Audio510724TrackInfoFailedRunnable
  implements Runnable
{
  final Audio510724 owner;
  
  Audio510724TrackInfoFailedRunnable(Audio510724 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Runnable posted when a lookup cannot run or fails: it ends the wait and shows a long toast in
 * place of the info dialog.
 */
package com.prirodex.djpongpongfullbassoff;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio625744_InfoFailureToast implements Runnable {
   final Audio625744 outer;

   Audio625744_InfoFailureToast(Audio625744 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio625744.DIALOG_WAIT_FOR_METADATA);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Runnable that removes dialog 3 from its Audio227693 owner and shows a long toast saying the
 * track information could not be obtained.
 */
package com.evvelin.senanlat;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio227693 owner;

    TrackInfoErrorToast(final Audio227693 owner) {
        super();
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

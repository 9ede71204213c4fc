/*
 * Dismisses dialog 3, then shows a long toast with the unable_to_get_track_info string instead of
 * track info.
 */
package com.bratalia.djtakbrnfbloans;

import android.widget.Toast;

/**
 * Displays error.
 */
final class Audio532518ToastTask implements Runnable {

    final Audio532516 audio;

    Audio532518ToastTask(final Audio532516 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

package net.mivorio.dev459376.app639929;

import android.widget.Toast;

final class Podcast25239$18 implements Runnable {
    final Podcast25239 this$0;

    Podcast25239$18( Podcast25239 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info,  1).show();
    }
}

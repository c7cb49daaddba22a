/*
 * Shows the saved reception logs as cards, newest first, and lets an entry's audio be played or
 * its text shared. onResume reloads every row from the logs table into a list shared with the
 * adapter. togglePlayback and shareEntry then index into that same list. At most one player exists
 * at a time, and onPause releases it so no audio survives leaving the tab.
 */
package com.telvevel.shortwave;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.fragment.app.ListFragment;

import app.list.CardItem;
import app.list.LayoutIds2;
import app.list.StationCardAdapter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Logs tab: the saved reception logs, newest first, with their audio link and a share action.
 */
public class LogsFragment extends ListFragment {
    /**
     * Raw list of CardItem, refilled in place on each resume and handed to the adapter; the
     * positions given to the methods below index it.
     */
    private final ArrayList entries = new ArrayList();
    private MediaPlayer player;

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so coming back to the tab does not append duplicates.
        entries.clear();
        SQLiteDatabase db = requireContext().openOrCreateDatabase("shortwave", Context.MODE_PRIVATE, null);
        // Columns are listed in CardItem's constructor order: language becomes the mode, sig the
        // code and logtext the extra text that is shared.
        try (Cursor cursor = db.rawQuery("SELECT stationname, freq, rxloc, transname, country, language, sig, logtext, url FROM logs ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                entries.add(new CardItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8)));
            }
        } finally {
            db.close();
        }
        setListAdapter(new StationCardAdapter(requireContext(), LayoutIds2.logItemLayout, entries, this));
    }

    /** Plays the entry's audio link, or stops the one playing. */
    public void togglePlayback(int position) {
        // Any call while a player exists only stops it, even for another entry; a second call is
        // needed to start that entry.
        if (player != null) {
            player.release();
            player = null;
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(((CardItem) entries.get(position)).getLink());
            // prepare is the blocking form, so start runs only once the source is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("SW4", "Unable to play the log's audio", e);
            player.release();
            // Cleared after a failure so the next call tries to play again instead of taking the
            // stop branch.
            player = null;
        }
    }

    /** Opens the share chooser with the entry's log text. */
    public void shareEntry(int position) {
        CardItem item = (CardItem) entries.get(position);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
        // The log text is the body and the station name the subject of the shared message.
        shareIntent.putExtra(Intent.EXTRA_TEXT, item.getExtra());
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released on pause so playback stops when the tab is left and the native player is freed.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

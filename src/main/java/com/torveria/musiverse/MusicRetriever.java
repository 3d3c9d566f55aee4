/*
 * Queries the device's external audio store for music and walks the resulting cursor one row at a
 * time. GetMusicLibrary2 must run first: it opens the cursor, positions it on the first row and
 * caches the column indexes and row count that Next2 then uses. Next2 turns the current row into
 * CurrentItem and advances. The cursor stays open between calls and is closed only when a new
 * query replaces it or the result is empty.
 */
package com.torveria.musiverse;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class MusicRetriever {
    final String TAG = "MusicRetriever";
    int pathColumn;
    int idColumn;

    int durationColumn;
    int titleColumn;
    int artistColumn;
    int albumColumn;
    Cursor cur;
    ContentResolver mContentResolver;
    MediaItem CurrentItem;
    /**
     * Row count of the last non-empty query; left unchanged when the query returns null or no
     * rows.
     */
    int arraySize;


    public MusicRetriever(ContentResolver cr) {
        mContentResolver = cr;
    }

    /**
     * Reads the current row, then advances. Errors in either step are printed and swallowed, so
     * once reading past the last row fails, CurrentItem keeps its previous value.
     */
    public void Next2() {
        try {
            CurrentItem = new MediaItem(
                    cur.getString(artistColumn),
                    cur.getString(titleColumn),
                    cur.getString(pathColumn),
                    cur.getLong(durationColumn),
                    cur.getLong(idColumn));

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cur.moveToNext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void GetMusicLibrary2() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Log.i(TAG, "Querying media... " + uri.toString());
        if (cur != null)
            cur.close();
        // query external audio
        cur = mContentResolver.query(uri, null, MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
        Log.i(TAG, "Query finished. " + (cur == null ? "Returned NULL." : "Returned a cursor."));
        if (cur == null) {
            // Query failed...
            Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
            return;
        }
        if (!cur.moveToFirst()) {
            // Nothing to query. There is no music on the device.
            Log.e(TAG, "Failed to move cursor to first row (no query results).");
            cur.close();
            return;
        }
        Log.i(TAG, "Listing...");
        artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
        albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
        idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
        pathColumn = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
        arraySize = cur.getCount();
        Log.i(TAG, "Done querying media. MusicRetriever is ready.");
    }

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }


}

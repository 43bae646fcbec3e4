/*
 * Backs a ListView with a list of songs. getView reuses or inflates a song_row, fills in title and
 * artist, and shows artwork either from the static MemoryCache or by starting a background
 * download. The download caches the decoded bitmap and posts it to the ImageView, which applies it
 * only while the view's tag still names that URL. Because the cache is static, artwork fetched
 * once shows at once in later adapters.
 */
package com.melnetor.m5d2fcf935;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * One row a song: title, artist, and its artwork when it has an image URL, downloaded off the
 * main thread and cached by URL.
 */
public class SongHistoryListAdapter extends BaseAdapter {
    private static final MemoryCache cache = new MemoryCache();

    private final LayoutInflater inflater;
    /**
     * Held by reference rather than copied; getCount and getView read it live.
     */
    private final List<Song> songs;

    public SongHistoryListAdapter(Context context, List<Song> songs) {
        this.inflater = LayoutInflater.from(context);
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.song_row, parent, false);
        Song song = songs.get(position);

        ((TextView) row.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView) row.findViewById(R.id.songArtist)).setText(song.artist);

        ImageView image = row.findViewById(R.id.songImage);
        // The tag names the URL that the row shows now, so a late download for a recycled row is
        // dropped.
        image.setTag(song.imageUrl);
        Bitmap cached = cache.get(song.imageUrl);
        // A null bitmap clears a recycled row's old artwork until its own download arrives.
        image.setImageBitmap(cached);
        // An empty URL hides the image and starts no download. imageUrl must not be null, since
        // isEmpty is called on it.
        image.setVisibility(song.imageUrl.isEmpty() ? View.GONE : View.VISIBLE);
        if (!song.imageUrl.isEmpty() && cached == null) {
            loadImage(image, song.imageUrl);
        }
        return row;
    }

    private void loadImage(final ImageView image, final String url) {
        // One new thread per uncached visible row. Scrolling back before a download finishes
        // starts another download for the same URL, because only finished bitmaps are cached.
        new Thread() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // decodeStream returns null for data it cannot decode. Nothing is cached then,
                    // so the next getView for this URL tries again.
                    if (bitmap == null) {
                        return;
                    }
                    cache.put(url, bitmap);
                    // post runs the update on the UI thread, the only thread that may touch the
                    // view.
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(image.getTag())) {
                                image.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}

/*
 * A song-history list that refetches the "History" data each time the fragment resumes. A
 * background thread splits each track title into artist and title, builds Song objects and then
 * hands them to the UI thread. There the shared list is replaced and the adapter notified. The
 * Activity kept from onAttach supplies that UI thread.
 */
package com.melnetor.m5d2fcf935;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    /**
     * The adapter holds this same list, so it is changed only on the UI thread, followed by
     * notifyDataSetChanged.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;
    View v;
    /**
     * The activity is kept only when the context is an Activity; the loader thread needs it for
     * runOnUiThread.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Every resume starts a new fetch, so the list is refreshed each time the screen comes
        // back.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ((ListView) v.findViewById(R.id.lvMain)).setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                // The request runs on this new thread, not the UI thread; a null result leaves the
                // current list unchanged.
                JSONObject file = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (file != null) {
                    try {
                        JSONArray songList = file.getJSONArray("tracks");
                        final ArrayList<Song> loaded = new ArrayList<>();

                        for(int i = 0; i < songList.length(); i++) {
                            JSONObject currentTrack = songList.getJSONObject(i);
                            String title;
                            String artist = "";

                            // This is the same split as the PlayerService updater: text before the
                            // first " - " is the artist, and everything after it is the title.
                            if(!currentTrack.getString("title").contains(" - ")) {
                                title = currentTrack.getString("title");
                            }
                            else {
                                String[] titleArray = currentTrack.getString("title").split(" - ", 2);
                                title = titleArray[1];
                                artist = titleArray[0];
                            }

                            // Thumbnail URLs are kept only in live mode; bigImageUrl and time are
                            // always empty strings here.
                            if(config.getLive()) {
                                loaded.add(new Song(title, artist, currentTrack.getString("artwork_url"), "", ""));
                            }
                            else {
                                loaded.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // The adapter's list is replaced and the adapter notified on the UI thread,
                        // not this loader thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}

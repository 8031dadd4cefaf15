// Stand-in for the YouTube Android Player API, which no registry serves: a framework Fragment
// (the layout declares it with <fragment>) whose initialize reports success at once with a
// player that only keeps the cued video id; it plays nothing.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    public static class Reproductor implements YouTubePlayer {
        public String video;
        public boolean reproduciendo;
        public int flags;

        public void setFullscreenControlFlags(int flags) { this.flags = flags; }

        public void addFullscreenControlFlag(int flag) { flags |= flag; }

        public void cueVideo(String videoId) { video = videoId; }

        public void play() { reproduciendo = true; }
    }

    public final Reproductor reproductor = new Reproductor();

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, reproductor, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pantalla = new View(inflater.getContext());
        pantalla.setBackgroundColor(Color.BLACK);
        pantalla.setMinimumHeight(200);
        return pantalla;
    }
}

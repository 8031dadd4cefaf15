// Stand-in for the YouTube Android Player API, which no registry serves: only the members acercade calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void setFullscreenControlFlags(int flags);

    void addFullscreenControlFlag(int flag);

    void cueVideo(String videoId);

    void play();
}

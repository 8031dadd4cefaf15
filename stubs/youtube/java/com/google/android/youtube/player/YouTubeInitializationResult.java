// Stand-in for the YouTube Android Player API, which no registry serves: only the members acercade calls.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}

/*
 * Gson model for a section with a title and an audio entry; the nested Audio maps the JSON key
 * remote_path to remotePath, while path keeps its own name.
 */
package com.bramelia.android.audio.Model;

import com.google.gson.annotations.SerializedName;

public class Sections {

    public String title;
    public Audio audio;

    public String getTitle() {
        return title;
    }

    public Audio getAudio() {
        return audio;
    }

    public static class Audio {
        @SerializedName("remote_path")
        public String remotePath;
        public String path;

        public String getRemotePath() {
            return remotePath;
        }

        public String getPath() {
            return path;
        }
    }
}

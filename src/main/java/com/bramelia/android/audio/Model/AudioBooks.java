/*
 * One row of the audio_books table: AudioBookRepository.insertAll copies each public field into
 * the column with the matching snake_case name.
 */
package com.bramelia.android.audio.Model;

public class AudioBooks {

    public String bookId;
    public String title;
    public String remotePath;
    public String path;
    /**
     * progress, duration and downloaded are stored in INTEGER columns.
     */
    public int progress;
    public int duration;
    public String localPath;
    public int downloaded;

    public AudioBooks(String bookId, String title, String remotePath, String path, int progress, int duration, String localPath, int downloaded) {
        this.bookId = bookId;
        this.title = title;
        this.remotePath = remotePath;
        this.path = path;
        this.progress = progress;
        this.duration = duration;
        this.localPath = localPath;
        this.downloaded = downloaded;
    }
}

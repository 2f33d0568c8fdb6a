/*
 * Holds one catalog book as Gson reads it from the server's JSON. Getters expose the raw fields,
 * and two helpers place the book's cover and content on local storage, each as a file named by the
 * book id inside a directory from FileUtils.
 */
package unnamed;

import com.bramelia.android.BaseApplication;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class Book {

    public String id, title, author, category, section, cover;
    public boolean audio;
    /**
     * The JSON key is a Java keyword, so the field takes another name and the annotation maps it
     * back.
     */
    @SerializedName("protected")
    public boolean isProtected;
    public boolean hide_end_page;
    public boolean tts;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getCoverUrl() {
        return cover;
    }

    public File getCoverFile() {
        return new File(FileUtils.getCoverDir(BaseApplication.getInstance()), id);
    }

    public File getFile() {
        return new File(FileUtils.getBooksDir(BaseApplication.getInstance()), id);
    }

    public boolean isAudioBook() {
        return audio;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public boolean isEndPageHidden() {
        return hide_end_page;
    }

    public boolean isTtsEnabled() {
        return tts;
    }
}

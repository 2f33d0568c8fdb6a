/*
 * Shows a book's cover thumbnail, loading it with Glide from the local cover file when that file
 * exists, and otherwise starting a CoverDownloadTask whose Downloader.Callback loads the file once
 * it arrives. The view keeps the id of the book it currently shows in coverId, and both loading
 * paths check it, so a result for a book bound earlier is dropped when the view is rebound. An
 * optional label shows loading text while the download runs, a title and author caption if it
 * fails, and is hidden once an image is set.
 */
package com.bramelia.android.common.Views;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import unnamed.Book;
import unnamed.CoverDownloadTask;
import unnamed.Downloader;
import unnamed.Drawables;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.Strings;

public class CoverImageView extends ImageView {

    /**
     * Download for the current binding; the next bindCover cancels it, and the callback clears it
     * when the download finishes.
     */
    public CoverDownloadTask loadTask;
    /**
     * Id of the book bound last; loads compare against it case-insensitively, so only a matching
     * result is drawn.
     */
    public String coverId;
    /**
     * If the file already exists, all three modes load it through Glide; after a download only
     * modes one and two do, and mode three falls through to setImageURI.
     */
    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;
    public static int MODE_THREE = 3;
    public final Context context;

    public CoverImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;

        computeThumbSize();
    }

    public String getCoverId() {
        return coverId;
    }

    public void setCoverId(String coverId) {
        this.coverId = coverId;
    }

    /**
     * Returns without loading when id no longer matches coverId; otherwise Glide scales the file
     * to fit inside the box set in computeThumbSize.
     */
    public void loadCoverImage(String absolutePath, String id) {
        if (id.equalsIgnoreCase(coverId))
            Glide.with(context)
                .load(absolutePath)
                .apply(new RequestOptions().override(Math.round(thumbHeight), Math.round(thumbWidth)).fitCenter())
                .into(this);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        computeThumbSize();
    }

    public CoverImageView(Context context) {
        super(context);
        this.context = context;

        computeThumbSize();
    }

    public float thumbWidth;
    public float thumbHeight;

    /**
     * Turns density-independent sizes into pixels, e.g. density 2.0 gives width 480 and height
     * 340; every constructor calls this, so the sizes are set before any load.
     */
    public final void computeThumbSize() {
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 240 * density;
        thumbHeight = 170 * density;
    }

    public void bindCover(final Book item, final TextView label, final int mode) {
        // Cancels the previous binding's download before switching coverId, so only one download
        // per view is tracked.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        final File file = item.getCoverFile();

        setCoverId(item.getId());

        setImageResource(Drawables.empty); // Clear the previous image.
        if (file.exists()) {
            if (mode == MODE_ONE) {
                loadCoverImage(file.getAbsolutePath(), item.getId());
            } else if (mode == MODE_TWO) {
                loadCoverImage(file.getAbsolutePath(), item.getId());
            } else if (mode == MODE_THREE) {
                loadCoverImage(file.getAbsolutePath(), item.getId());
            } else {
                // Any mode other than the three constants shows the file directly, without Glide's
                // resizing.
                System.out.println("is gif : set image uri");
                setImageURI(Uri.fromFile(file));
            }
            if (label != null) {
                label.setVisibility(GONE);
            }

        } else {
            // The label shows loading text only while a download is pending.
            if (label != null) {
                label.setVisibility(VISIBLE);
                label.setText(getContext().getString(Strings.common_loading));
            }

            // A null reason means success, and the file is then read from the same path; a
            // non-null reason shows a title and author caption on the label instead.
            Downloader.Callback callback = new Downloader.Callback() {
                @Override
                public void onFinished(String reason, String resourceId) {
                    // Cleared before the id check, so even a result for an old binding is no
                    // longer tracked as in flight.
                    loadTask = null;
                    if (getCoverId().equalsIgnoreCase(item.getId())) {
                        if (reason == null) {
                            if (mode == MODE_ONE) {
                                loadCoverImage(file.getAbsolutePath(), item.getId());
                            } else if (mode == MODE_TWO) {
                                loadCoverImage(file.getAbsolutePath(), item.getId());
                            } else {
                                setImageURI(Uri.fromFile(file));
                            }
                            if (label != null) {
                                label.setVisibility(GONE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(VISIBLE);
                                String caption = item.getTitle() +
                                        "\n\nby\n\n" +
                                        item.getAuthor();
                                label.setText(caption);
                            }
                        }
                    }
                }
            };
            loadTask = new CoverDownloadTask(getContext(), item.getId(), callback);

            try {
                // If the task cannot start, the callback is called directly with the exception
                // text as the reason, so the label shows the same caption as for a failed
                // download.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getCoverUrl());
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinished(e.toString(), item.getId());
            }
        }
    }
}

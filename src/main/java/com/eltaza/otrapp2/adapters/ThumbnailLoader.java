package com.eltaza.otrapp2.adapters;

import android.support.v4.view.ViewCompat;
import android.text.TextUtils;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.settings.AppSettings;
import com.squareup.picasso.Picasso;

/**
 * Run via View.post, so the container's measured width is available for resizing.
 */
final class ThumbnailLoader implements Runnable {

    final DownloadedHolder holder;
    final DownloadItem item;
    final boolean progressChanged;

    ThumbnailLoader(final DownloadedHolder holder, final DownloadItem item, final boolean progressChanged) {
        this.holder = holder;
        this.item = item;
        this.progressChanged = progressChanged;
    }

    @Override
    public void run() {
        // thumbnail
        int width = holder.container.getMeasuredWidth();

        String url = null;

        // if there's a logo, use that otherwise look if there's a thumbnail to use
        if (item.screenshot != null) {
            // A non-null but empty screenshot still takes precedence here and then falls through to
            // URL reconstruction below.
            url = item.screenshot;
        } else {
            url = item.screenshotHQ;
        }

        // if we have no url, try to recreate the thumbnail URL
        if (TextUtils.isEmpty(url) && item.filename != null) {
            String dateFragment = item.begin.toString("yy.MM.dd");
            String programIdFragment;

            try {
                // Keeps the id up to and including the 8-character TVOON_DE marker. If the marker
                // is absent or the end index falls outside the id, the whole id is used.
                int markerIndex = item.filename.indexOf("TVOON_DE");
                programIdFragment = markerIndex < 0 ? item.filename
                        : item.filename.substring(0, markerIndex + 8);
            } catch (final IndexOutOfBoundsException e) {
                programIdFragment = item.filename;
            }

            url = String.format("https://thumbs.media.example/%s/%s____2.jpg", dateFragment,
                    programIdFragment);
        }

        boolean show_und_minutes = !TextUtils.isEmpty(url);
        // Images load only when progress changed, which avoids reloading on every rebind. Height
        // is 96 dp scaled by the text-size setting; density 2.0 with size 1.0 gives 192 px.
        if (progressChanged && url != null && show_und_minutes) {

            AppSettings settings = AppSettings.getInstance(holder.titleView.getContext());
            Picasso.with(holder.titleView.getContext()).load(url).centerCrop().resize(width, (int) (96.0f * App
                    .displayDensity * settings.textSize)).tag(holder.titleView.getContext()).into(
                    holder.backgroundView);
        }

        // lift download
        if (item.downloadStatus2 == 1) {
            // The row is raised by 20 over 500 ms.
            ViewCompat.animate(holder.container).translationZ(20.0f).setDuration(500);
        }
    }

}

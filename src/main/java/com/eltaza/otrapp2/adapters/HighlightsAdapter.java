/*
 * Binds a list of named highlight entries to rows that either play a looping, muted video or show
 * a still image. onBindViewHolder chooses video when the entry has an extra URL and the device is
 * on Wi-Fi or Ethernet. Otherwise, or when playback fails, loadHighlightImage shows an image: from
 * a cached screenshot file, loaded by URL through Picasso, or downloaded on a worker thread and
 * saved to that file first. Each row's tag holds the entry it currently shows, and delayed
 * callbacks compare against it by identity so that a recycled row never receives a stale entry's
 * media.
 */
package com.eltaza.otrapp2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.pojo.NamedEntry;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.CacheFiles;
import com.eltaza.otrapp2.views.palette.PaletteTransformation;
import com.squareup.picasso.Picasso;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class HighlightsAdapter extends RecyclerView.Adapter {

    /**
     * Held without copying, so changes the caller makes to this list show up directly in
     * getItemCount and in binding.
     */
    private final List<NamedEntry> items;

    /**
     * Set on every row's item view; the listener can read the bound entry from that view's tag.
     */
    private final View.OnClickListener clickListener;

    public HighlightsAdapter(final List<NamedEntry> data, final View.OnClickListener clickListener) {
        items = data;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        final Context context = viewGroup.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final View view = inflater.inflate(R.layout.holder_highlights, viewGroup, false);
        return new HighlightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final HighlightViewHolder holder = (HighlightViewHolder) viewHolder;
        final NamedEntry namedEntry = items.get(position);
        // The tag marks which entry this holder now shows; the delayed callbacks below compare
        // against it, and the click listener receives the view that carries it.
        holder.itemView.setTag(namedEntry);
        holder.itemView.setOnClickListener(clickListener);
        holder.title.setText(namedEntry.name);

        // Video is used only when the entry has a non-empty extra, which is parsed as the video
        // URI, and the connection is Wi-Fi or Ethernet; for example, an entry with an extra on a
        // mobile connection takes the image branch.
        if (!TextUtils.isEmpty(namedEntry.extra) && AppUtils.isWifiOrEthernetConnected(holder.itemView.getContext())) {
            holder.video.setVisibility(View.VISIBLE);
            // Play video instead of loading image url and downloading image file.
            final String name = namedEntry.name;
            final String extra = namedEntry.extra;
            new StringBuilder("V::Play video: \"").append(name).append("\" ").append(extra);
            AppUtils.planLog();
            final Uri videoUri = Uri.parse(extra);
            // The 100 ms delay lets the row be laid out, so its width and height can be copied to
            // the video view inside the callback.
            holder.itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the holder was rebound to another entry during the delay, this stale
                    // callback does nothing.
                    if (holder.itemView.getTag() != namedEntry) {
                        return;
                    }
                    final ViewGroup.LayoutParams videoParams = holder.video.getLayoutParams();
                    videoParams.width = holder.itemView.getWidth();
                    videoParams.height = holder.itemView.getHeight();
                    holder.video.setLayoutParams(videoParams);
                    // A playback error falls back to the image path; returning true marks the
                    // error as handled.
                    holder.video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(final MediaPlayer mediaPlayer, final int i, final int i1) {
                            loadHighlightImage(holder, namedEntry);
                            return true;
                        }
                    });
                    // Stops any playback left over from an earlier binding of this recycled holder
                    // before the new URI is set.
                    holder.video.stopPlayback();
                    holder.video.setVideoURI(videoUri);
                    new StringBuilder("V::setMediaController video: \"").append(name).append("\" : ")
                            .append(holder.itemView.getWidth()).append("x").append(holder.itemView.getHeight());
                    AppUtils.planLog();
                    holder.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mediaPlayer) {
                            // Playback loops silently, and start is called only once preparation
                            // has finished.
                            mediaPlayer.setLooping(true);
                            mediaPlayer.setVolume(0, 0);
                            new StringBuilder("V::onPrepared video: \"").append(name).append("\"");
                            AppUtils.planLog();
                            holder.video.start();
                        }
                    });
                }
            }, 100);
        } else {
            // Stops any video left playing from a previous binding before the row switches to
            // image-only mode.
            holder.video.stopPlayback();
            holder.video.setVisibility(View.GONE);
            // Only show static image
            holder.thumbnail.post(new Runnable() {
                @Override
                public void run() {
                    loadHighlightImage(holder, namedEntry);
                }
            });
        }
    }

    /**
     * Picks the image source in this order: the existing cache file, a direct URL load, or
     * download-and-cache. An UnsupportedOperationException from the API client is answered with an
     * asynchronous API key refresh, and no image is shown.
     */
    private void loadHighlightImage(final HighlightViewHolder holder, final NamedEntry namedEntry) {
        // INVISIBLE hides the video but keeps its space, so the row keeps its size while the image
        // loads.
        holder.video.setVisibility(View.INVISIBLE);
        try {
            final File imageFile = CacheFiles.getScreenshotFileNamed(holder.thumbnail.getContext(), namedEntry.name);
            final String imageUrl = OtrApiClient.getInstance(holder.thumbnail.getContext()).getImageUrl(namedEntry.entryId, namedEntry.name);
            if (imageFile != null && imageFile.exists()) {
                new StringBuilder("Get ").append(namedEntry.name).append(" from ").append(imageFile.getName());
                AppUtils.planLog();
                loadThumbnail(holder, imageFile);
            } else if (imageFile == null || TextUtils.isEmpty(imageUrl)) {
                new StringBuilder("Get ").append(namedEntry.name).append(" from URL");
                AppUtils.planLog();
                final PaletteTransformation paletteTransformation = PaletteTransformation.getInstance();
                try {
                    final String imageUrlNow = OtrApiClient.getInstance(holder.thumbnail.getContext()).getImageUrl(namedEntry.entryId, namedEntry.name);
                    final int thumbnailWidth = holder.thumbnail.getMeasuredWidth();
                    // The height is 150 dp converted to pixels, e.g. 300 px at density 2.0; the
                    // width follows the thumbnail's measured width.
                    final int thumbnailHeight = (int) (150 * App.displayDensity);
                    Picasso.with(holder.thumbnail.getContext()).load(imageUrlNow).centerCrop()
                            .transform(paletteTransformation)
                            .resize(thumbnailWidth, thumbnailHeight)
                            .tag(holder.thumbnail.getContext())
                            .into(holder.thumbnail);
                } catch (UnsupportedOperationException e) {
                    OtrApiClient.getInstance(holder.thumbnail.getContext()).refreshApiKeyAsync();
                }
            } else {
                // Remaining case: a cache file path exists but the file does not, and the URL is
                // non-empty. After 50 ms the download runs only if the holder still shows this
                // entry.
                holder.thumbnail.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.itemView.getTag() != namedEntry) {
                            return;
                        }
                        new StringBuilder("V::Download screenshot: \"").append(namedEntry.name).append("\" ").append(imageUrl);
                        AppUtils.planLog();
                        // Network and disk work runs on a new thread, off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = null;
                                InputStream istream = null;
                                FileOutputStream fos = null;
                                try {
                                    new StringBuilder("shot=").append(imageUrl);
                                    AppUtils.planLog();
                                    istream = OtrApiClient.getInstance().openUrlStream(imageUrl);
                                    // A null bitmap means the stream could not be decoded; the
                                    // thread then returns without saving or showing anything.
                                    bitmap = BitmapFactory.decodeStream(istream, null, new BitmapFactory.Options());
                                    new StringBuilder("bmp=").append(bitmap);
                                    AppUtils.planLog();
                                    if (bitmap != null) {
                                        new StringBuilder("Save ").append(namedEntry.name).append(" to ").append(imageFile.getName());
                                        AppUtils.planLog();
                                        fos = new FileOutputStream(imageFile);
                                        // Saves as JPEG at quality 100; a false result is turned
                                        // into an IOException so that the catch block removes the
                                        // partly written file.
                                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                            throw new IOException("Could not write " + imageFile.getName());
                                        }
                                    } else {
                                        return;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    IOUtils.closeQuietly(fos);
                                    imageFile.delete();
                                    return;
                                } finally {
                                    // The bitmap is recycled on every path once it has been
                                    // written, because only the saved file is used afterwards.
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                    IOUtils.closeQuietly(istream);
                                    IOUtils.closeQuietly(fos);
                                }
                                new StringBuilder("Get ").append(namedEntry.name).append(" from ").append(imageFile.getName());
                                AppUtils.planLog();
                                // Reached only after a successful save.
                                loadThumbnail(holder, imageFile);
                            }
                        }).start();
                    }
                }, 50);

            }
        } catch (UnsupportedOperationException e) {
            OtrApiClient.getInstance(holder.thumbnail.getContext()).refreshApiKeyAsync();
        }
    }

    /**
     * May be called from the download thread, so the Picasso load is posted to the thumbnail's
     * main-thread queue.
     */
    void loadThumbnail(final HighlightViewHolder holder, final File imageFile) {
        holder.thumbnail.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(holder.thumbnail.getContext()).load(imageFile).into(holder.thumbnail);
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

}

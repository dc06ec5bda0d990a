/*
 * Binds series into grid cells using the same item layout as episodes. Each bind resets and then
 * sets the downloaded dimming, the footer name, one click route for taps and the D-pad center key,
 * and an image load after layout from the common cover base.
 */
package com.eltaza.otrapp2.flix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.flix.Series;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of series view holder bindings.
 */
public final class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private final List<Series> seriesList;
    final View.OnClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.flix_series_item, parent, false);
        return new SeriesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SeriesViewHolder seriesHolder = (SeriesViewHolder) holder;
        Series series = seriesList.get(position);
        
        // Recycled cells get the normal look back first, so a previous fully downloaded series
        // leaves no dimming behind.
        seriesHolder.itemView.setAlpha(1.0f);
        seriesHolder.doneIcon.setVisibility(View.INVISIBLE);
        // A series with no seasons or episodes counts as fully downloaded, since the check only
        // fails on an episode not yet downloaded.
        if (series.isFullyDownloaded()) {
            seriesHolder.itemView.setAlpha(0.5f);
            seriesHolder.doneIcon.setVisibility(View.VISIBLE);
        }
        
        // The listener gets this image view, whose tag carries the bound series.
        seriesHolder.imageView.setTag(series);
        
        seriesHolder.footerText.setText(series.name);
        
        seriesHolder.imageView.setOnClickListener(clickListener);
        
        // D-pad center release clicks the image; other keys and the key press return false so they
        // pass on.
        seriesHolder.itemView.setOnKeyListener((view, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                clickListener.onClick(seriesHolder.imageView);
                return true;
            }
            
            return false;
        });
        
        seriesHolder.imageView.post(() -> {
            // The image is sized to the view's width, which is only known after layout.
            int w = seriesHolder.imageView.getMeasuredWidth();
            // Same sizing as episodes: full measured width and 150 dp high, e.g. 450 px at density
            // 3.0.
            Picasso.with(seriesHolder.imageView.getContext())
                    .load(series.imageUrlKey())
                    .centerCrop()
                    .resize(w, (int) (150 * App.displayDensity))
                    .tag(seriesHolder.imageView.getContext())
                    .error(R.drawable.ic_autorenew_white_24dp)
                    .into(seriesHolder.imageView);
        });
        
    }

    @Override
    public int getItemCount() {
        return seriesList.size();
    }

    public SeriesAdapter(List<Series> seriesList, View.OnClickListener clickListener) {
        this.seriesList = seriesList;
        this.clickListener = clickListener;
    }
}

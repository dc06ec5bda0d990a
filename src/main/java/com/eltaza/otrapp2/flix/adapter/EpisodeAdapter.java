/*
 * Binds episodes into rows that reuse the series grid item layout. Each bind resets the dimmed
 * downloaded state, sets header and footer text, routes taps and D-pad presses to one listener,
 * and loads the image after layout.
 */
package com.eltaza.otrapp2.flix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.flix.Episode;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List of episode view holder bindings.
 *
 * The list uses the same item layout as the series grid.
 */
public final class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private final List<Episode> episodes;
    final View.OnClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.flix_series_item, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EpisodeViewHolder episodeHolder = (EpisodeViewHolder) holder;
        Episode episode = episodes.get(position);
        
        // Holders are recycled, so the normal look is restored first; otherwise a row that last
        // showed a downloaded episode would stay dimmed.
        episodeHolder.itemView.setAlpha(1.0f);
        episodeHolder.doneIcon.setVisibility(View.INVISIBLE);
        if (episode.downloaded) {
            episodeHolder.itemView.setAlpha(0.5f);
            episodeHolder.doneIcon.setVisibility(View.VISIBLE);
        }
        
        // The click listener receives this image view, so its tag is how the bound episode reaches
        // it.
        episodeHolder.imageView.setTag(episode);
        
        // For the series titled "Filme" only the episode title shows; otherwise the code is
        // prefixed, e.g. season 2 episode 5 gives "S2E5 · title", or "E5 · title" with no season.
        // The episode's series must be set, or this line throws.
        if ("Filme".equals(episode.series.title)) {
            episodeHolder.headerText.setText(String.format("%s", episode.title));
        } else {
            episodeHolder.headerText.setText(String.format("%s · %s", episode.episodeCode(), episode.title));
        }
        episodeHolder.headerText.setVisibility(View.VISIBLE);
        
        episodeHolder.footerText.setText(episode.series.name);
        episodeHolder.footerText.setVisibility(View.VISIBLE);
        
        episodeHolder.imageView.setOnClickListener(clickListener);
        // Releasing the D-pad center key acts as a tap on the image and consumes the event; the
        // key press itself and other keys fall through.
        episodeHolder.itemView.setOnKeyListener((view, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                clickListener.onClick(episodeHolder.imageView);
                return true;
            }
            
            return false;
        });
        
        episodeHolder.imageView.post(() -> {
            // The image is sized to the view's width, which is only known after layout.
            int w = episodeHolder.imageView.getMeasuredWidth();
            // Height is 150 dp in pixels, e.g. 300 at density 2.0; the context tag groups requests
            // so they can be paused or cancelled together.
            Picasso.with(episodeHolder.imageView.getContext())
                    .load(episode.imageKey())
                    .centerCrop()
                    .resize(w, (int) (150 * App.displayDensity))
                    .tag(episodeHolder.imageView.getContext())
                    .error(R.drawable.ic_autorenew_white_24dp)
                    .into(episodeHolder.imageView);
        });
        
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    public EpisodeAdapter(List<Episode> episodes, View.OnClickListener clickListener) {
        this.episodes = episodes;
        // The given listener is wrapped, so a null one is only noticed when a click arrives.
        this.clickListener = view -> clickListener.onClick(view);
    }
}

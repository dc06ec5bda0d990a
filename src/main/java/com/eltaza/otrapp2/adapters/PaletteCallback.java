/*
 * Runs once Picasso has loaded a thumbnail from a URL. It builds a palette from the loaded bitmap
 * and, when the palette has a dark vibrant swatch, gives the title a dimmed swatch background and
 * the swatch's own title text color.
 */
package com.eltaza.otrapp2.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.graphics.Palette;

import com.eltaza.otrapp2.views.palette.PaletteTransformation;
import com.squareup.picasso.Callback;

final class PaletteCallback extends Callback.EmptyCallback {

	final UpcomingViewHolder holder;

	PaletteCallback(UpcomingViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onSuccess() {
		// The cast expects Picasso to have put a BitmapDrawable into the thumbnail, which is what
		// a successful bitmap load leaves there.
		BitmapDrawable bmp = (BitmapDrawable) holder.thumbnail.getDrawable();
		Palette p = PaletteTransformation.getPalette(bmp.getBitmap());
		// Access the palette just like you would with a
		// v7 palette
		if (p.getDarkVibrantSwatch() != null) {
			int color = UpcomingViewHolder.dimColor(p.getDarkVibrantSwatch().getRgb());
			int textColor = p.getDarkVibrantSwatch().getTitleTextColor();
			holder.title.setBackgroundColor(color);
			holder.title.setTextColor(textColor);
		}
	}
}

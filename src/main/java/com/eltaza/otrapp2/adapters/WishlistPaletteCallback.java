/*
 * Picasso callback that, once the thumbnail has loaded, builds a colour palette from its bitmap
 * and paints the row title with the dark vibrant swatch's colour at reduced alpha and its matching
 * title text colour.
 */
package com.eltaza.otrapp2.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.graphics.Palette;

import com.eltaza.otrapp2.views.palette.PaletteTransformation;
import com.squareup.picasso.Callback;

final class WishlistPaletteCallback extends Callback.EmptyCallback {

	final ScreenshotHolder holder;

	WishlistPaletteCallback(ScreenshotHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onSuccess() {
		BitmapDrawable drawable = (BitmapDrawable) holder.thumbnail.getDrawable();
		Palette p = PaletteTransformation.getPalette(drawable.getBitmap());
		// With no dark vibrant swatch, the title keeps whatever colours it already had.
		if (p.getDarkVibrantSwatch() != null) {
			int bgColor = ScreenshotHolder.fadeColor(p.getDarkVibrantSwatch().getRgb());
			int textColor = p.getDarkVibrantSwatch().getTitleTextColor();

			holder.title.setBackgroundColor(bgColor);
			holder.title.setTextColor(textColor);
		}
	}
}

/*
 * Turns a click on any button of a downloaded row into a PojoViewHolder event, carrying the item
 * and the clicked view, posted on the default EventBus.
 */
package com.eltaza.otrapp2.adapters;

import android.view.View;

import com.eltaza.otrapp2.holder.PojoViewHolder;
import com.eltaza.otrapp2.pojo.DownloadItem;
import com.eltaza.otrapp2.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

final class ItemClickListener implements View.OnClickListener {

    final DownloadAdapter adapter;
    final DownloadItem item;

    ItemClickListener(final DownloadAdapter adapter, final DownloadItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(final View view) {
        new StringBuilder("Click listener fired upon ").append(view);
        AppUtils.onStart();
        EventBus.getDefault().post(new PojoViewHolder(item, view));
    }
}

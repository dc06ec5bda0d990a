/*
 * Turns JSON array text into a list of Channel objects, one per array element, parsed through
 * Channel.fromJson.
 */
package com.eltaza.otrapp2.util;

import android.support.annotation.NonNull;

import com.eltaza.otrapp2.pojo.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class ChannelList {

    public List<Channel> channels = new ArrayList<>();

    @NonNull
    public static ChannelList parse(@NonNull final String json) throws JSONException {
        // Text that is not a JSON array throws JSONException to the caller.
        return ChannelList.fromJsonArray(new JSONArray(json));
    }

    @NonNull
    private static ChannelList fromJsonArray(@NonNull final JSONArray jsonArr) {

        ChannelList channels = new ChannelList();
        // An element that fails to parse is skipped and the rest are kept, so the list can be
        // shorter than the array.
        for (int i = 0; i < jsonArr.length(); i++) try {

            Channel channel = Channel.fromJson(jsonArr.getJSONObject(i));
            channels.channels.add(channel);

        } catch (JSONException e) {

            new StringBuilder("W::Channel was corrupt in JSON: ").append(jsonArr);
            AppUtils.onResume();
        }

        return channels;
    }

} //-- ChannelList --//

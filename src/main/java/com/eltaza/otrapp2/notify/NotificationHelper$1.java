package com.eltaza.otrapp2.notify;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.pojo.EpgEntry;

/**
 * OnInitListener for speaker services
 */
final class NotificationHelper$1 implements TextToSpeech.OnInitListener {

    final NotificationHelper helper;

    final EpgEntry entry;

    NotificationHelper$1(NotificationHelper helper, EpgEntry entry) {
        this.helper = helper;
        this.entry = entry;
    }

    @Override
    public final void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (helper.tts != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops pending speech. The utterance ID "epgid=" plus entry.epgId is
                // only available from Lollipop on.
                helper.tts.speak(helper.contextRef.get().getString(R.string.x_show_starting, entry.title), TextToSpeech.QUEUE_FLUSH, null, "epgid=" + entry.epgId);
            } else {
                helper.tts.speak(helper.contextRef.get().getString(R.string.x_show_starting, entry.title), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

}

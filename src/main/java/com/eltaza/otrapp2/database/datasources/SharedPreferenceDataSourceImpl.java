/*
 * Mirrors the private SharedPreferences file com.eltaza.otr.global in an in-memory cache and
 * publishes values per key through MutableLiveData. The constructor starts
 * LoadPreferencesCoroutine and registers a PreferenceChangeListener, both given this instance.
 * observe adds a key/LiveData pair to observers, and putAndNotify writes the cache and posts to
 * every pair with that key. Both lock observers, so a new observer either reads the updated value
 * from the cache or is already listed when the update is posted. save and getDeferredValue hand
 * their work to SaveValueCoroutine and FetchValueCoroutine through d_2.
 */
package com.eltaza.otrapp2.database.datasources;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import core.otr.app.data.preferences.DataKey;
import core.otr.app.data.preferences.FetchValueCoroutine;
import core.otr.app.data.preferences.LoadPreferencesCoroutine;
import core.otr.app.data.preferences.PreferenceChangeListener;
import core.otr.app.data.preferences.SaveValueCoroutine;
import core.otr.app.data.preferences.SharedPreferenceDataSource;

import h.a.d_2;
import h.d.b.h_2;
import h.e_2;

import i.a.N;
import i.a.X;
import i.a.ha;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A datasource implementation for global settings.
 */
public final class SharedPreferenceDataSourceImpl implements SharedPreferenceDataSource, LifecycleObserver {
  public final SharedPreferences preferences;
  public final HashMap<String, Object> cache;
  /**
   * Fixed pairs returned by getDefaults: EPG_CURRENT_DATETIME with 0L and OTHER with false.
   */
  public final List<DataKey<Object>> defaults;
  public final ArrayList<e_2<String, MutableLiveData<Object>>> observers;
  /**
   * Kept in a field because SharedPreferences holds change listeners only weakly; a listener
   * referenced nowhere else could be collected and stop receiving changes.
   */
  public final PreferenceChangeListener listener;

  public SharedPreferenceDataSourceImpl(Context context) {
    if (context != null) {
      // Mode 0 is Context.MODE_PRIVATE.
      preferences = context.getSharedPreferences("com.eltaza.otr.global", 0);
      cache = new HashMap();
      defaults = d_2.a(new DataKey[]{new DataKey("EPG_CURRENT_DATETIME", Long.valueOf(0L)), new DataKey("OTHER", Boolean.valueOf(false))});
      observers = new ArrayList<>();
      listener = new PreferenceChangeListener(this);
      // Until the cache holds a key, observe posts null for it, since HashMap.get returns null for
      // an absent key.
      d_2.b(ha.a, null, null, new LoadPreferencesCoroutine(this, null), 3, null);
      preferences.unregisterOnSharedPreferenceChangeListener(listener);
      preferences.registerOnSharedPreferenceChangeListener(listener);
    } else {
      h_2.a("context");
      throw null;
    }
  }

  @Override
  public <T> LiveData<T> observe(DataKey<? extends T> dataKey) {
    if (dataKey != null) {
      MutableLiveData data = new MutableLiveData();
      synchronized (observers) {
        // Each call adds a new pair, so several LiveData objects can watch one key and each
        // receives later updates.
        observers.add(new e_2<>(dataKey.key, data));
        // noinspection unchecked
        data.postValue(cache.get(dataKey.key));
      }
      return data;
    } else {
      h_2.a("dataKey");
      throw null;
    }
  }

  /**
   * Saves a value for the given key.
   */
  @Override
  public <T> void save(String key, T value) {
    if (key != null) {
      // Only the key is checked; a null value is passed on to SaveValueCoroutine unchanged.
      d_2.b(ha.a, X.b, null, new SaveValueCoroutine(this, key, value, null), 2, null);
    } else {
      h_2.a("key");
      throw null;
    }
  }

  /**
   * Caches a value and notifies all observers of its key.
   */
  public static final void putAndNotify(SharedPreferenceDataSourceImpl $this, String key, Object value) {
    // Same lock as observe, so a registration cannot slip between the cache write and the posts.
    synchronized ($this.observers) {
      $this.cache.put(key, value);
      for (e_2 observer : $this.observers) {
        // Every entry whose key matches through h_2.a is posted the value; postValue hands it to
        // the main thread for later delivery, so observers do not see it within this call.
        if (h_2.a((Object) (String) observer.a, (Object) key)) {
          MutableLiveData liveData = (MutableLiveData) observer.b;
          liveData.postValue(value);
        }
      }
    }

  }

  /**
   * Fetches the value of a key asynchronously.
   */
  public static final N fetchDeferredValue(SharedPreferenceDataSourceImpl $this, DataKey dataKey) {
    // Static entry point that only forwards to getDeferredValue.
    return $this.getDeferredValue(dataKey);
  }

  public final <T> N<Object> getDeferredValue(DataKey<? extends T> dataKey) {
    // Returns the N that d_2.a produces for a FetchValueCoroutine built with this instance and the
    // key.
    return d_2.a(ha.a, X.b, null, new FetchValueCoroutine(this, dataKey, null), 2, null);
  }

  /**
   * Gets a list of default key-value pairs
   */
  @Override
  public List<DataKey<Object>> getDefaults() {
    return defaults;
  }
}

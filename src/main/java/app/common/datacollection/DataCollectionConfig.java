/*
 * Keeps a persisted on/off flag for default data collection, loaded once at construction and
 * cached in an AtomicBoolean. The first value comes from the SharedPreferences file if it holds
 * the key, else from the app manifest meta-data, else true. setEnabled updates the cache, writes
 * the preference and publishes a DataCollectionDefaultChange event, and does so only when the
 * value actually changes.
 */
package app.common.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class DataCollectionConfig {

  private static final String DATA_COLLECTION_DEFAULT_ENABLED =
      "firebase_data_collection_default_enabled";

  /**
   * On API 24 and later the preferences live in device-protected storage, so they can be read
   * during Direct Boot. A context that is already in that storage is reused as it is.
   */
  private static Context storageContext(Context context) {
    if (Build.VERSION.SDK_INT >= 24) {
      if (!ContextCompat.isDeviceProtectedStorage(context)) {
        return ContextCompat.createDeviceProtectedStorageContext(context);
      }
    }

    return context;
  }

  private final Context context;

  private final SharedPreferences preferences;

  private final Publisher publisher;

  private final AtomicBoolean enabled;

  public DataCollectionConfig(Context context, String persistenceKey, Publisher publisher) {
    this.context = storageContext(context);
    // Each persistenceKey gets its own preferences file, so instances built with different keys do
    // not share the flag.
    this.preferences =
        this.context.getSharedPreferences(
            "com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
    this.publisher = publisher;
    this.enabled = new AtomicBoolean(readEnabled());
  }

  private boolean readEnabled() {
    // A stored value, once written by setEnabled, wins over the manifest setting on every later
    // construction.
    if (preferences.contains(DATA_COLLECTION_DEFAULT_ENABLED)) {
      return preferences.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED, /* defValue= */ true);
    }
    // A null package manager, null application info, null metadata or absent key all fall through
    // to the default of true.
    try {
      PackageManager packageManager = context.getPackageManager();
      if (packageManager != null) {
        ApplicationInfo applicationInfo =
            packageManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        if (applicationInfo != null) {
          if (applicationInfo.metaData != null) {
            if (applicationInfo.metaData.containsKey(DATA_COLLECTION_DEFAULT_ENABLED)) {
              return applicationInfo.metaData.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED);
            }
          }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      return true;
    }
    return true;
  }

  public boolean isEnabled() {
    return enabled.get();
  }

  public void setEnabled(boolean enabled) {
    // compareAndSet(!enabled, enabled) succeeds only when the flag flips, so calling
    // setEnabled(true) while it is already true neither writes nor publishes.
    if (this.enabled.compareAndSet(!enabled, enabled)) {
      // apply() commits asynchronously, but the AtomicBoolean is already updated, so isEnabled
      // reflects the change at once.
      preferences.edit().putBoolean(DATA_COLLECTION_DEFAULT_ENABLED, enabled).apply();
      publisher.publish(
          new Event<>(
              DataCollectionDefaultChange.class,
              new DataCollectionDefaultChange(enabled)));
    }
  }
}

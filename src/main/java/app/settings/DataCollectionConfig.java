/*
 * Decides whether Firebase data collection is on by default for one app ID, reading a stored
 * preference first and the manifest metadata second.
 */
package app.settings;

import com.google.firebase.events.Publisher;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class DataCollectionConfig {
    public boolean dataCollectionEnabled;
    public final Context context;

    public final SharedPreferences sharedPreferences;
    public final Publisher listener;

    public DataCollectionConfig(Context baseContext, String appId, Publisher dataCollectionListener) {
        // From Android N the preferences live in device-protected storage, so they can be read
        // before the user unlocks the device.
        Context storageContext = baseContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = ContextCompat.createDeviceProtectedStorageContext(baseContext);
        }
        this.context = storageContext;
        // Each app ID gets its own preferences file, named by appending the ID to the common
        // prefix.
        this.sharedPreferences = storageContext.getSharedPreferences("com.google.firebase.common.prefs:" + appId, Context.MODE_PRIVATE);
        this.listener = dataCollectionListener;
        this.dataCollectionEnabled = isFirebaseDataCollectionEnabled();
    }

    /**
     * A value saved under the preference key always wins, with true as its default. Otherwise the
     * result is false only when the manifest metadata holds that key set to false; no package
     * manager, no metadata, a true value or a NameNotFoundException all give true.
     */
    private boolean isFirebaseDataCollectionEnabled() {
        boolean selfEnabled;
        ApplicationInfo ai;
        if (this.sharedPreferences.contains("firebase_data_collection_default_enabled")) {
            return this.sharedPreferences.getBoolean("firebase_data_collection_default_enabled", true);
        }
        try {
            PackageManager packageManager = this.context.getPackageManager();
            if (!(packageManager == null || (ai = packageManager.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA)) == null)) {
                Bundle bundle = ai.metaData;
                if (!(bundle == null || !bundle.containsKey("firebase_data_collection_default_enabled") || (selfEnabled = ai.metaData.getBoolean("firebase_data_collection_default_enabled")))) {
                    return selfEnabled;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}

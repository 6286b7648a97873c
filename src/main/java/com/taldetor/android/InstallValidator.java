/*
 * Checks the running package with a remote service once per install and reports the outcome to a
 * FlowObserver. A cached "vstatus" of 200 in the SharedPreferences named by appUid skips the
 * check. Otherwise the APK's checksum pair, the device ID, appUid and the version code are posted
 * asynchronously, and ValidationObserver handles the reply, storing 200 so later calls continue at
 * once.
 */
package com.taldetor.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.taldetor.android.util.ChecksumCRC32;
import com.taldetor.android.util.NetUtils;

import java.io.File;
import java.util.HashMap;

public class InstallValidator {
    public static final String TAG = InstallValidator.class.getSimpleName();

    public static void validate(Activity c, final String appUid, FlowObserver flow) {
        SharedPreferences cache = c.getSharedPreferences(appUid, 0);

        // The default of 301 means an install that was never checked is not treated as validated.
        int status = cache.getInt("vstatus", 301);

        if (status == 200) {
            flow.onContinue(null);
        } else {
            try {
                ApplicationInfo appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), 0);
                String filename = appInfo.sourceDir;

                L.d(TAG, "my source DIR:", filename);
                File f = new File(filename);

                // When sourceDir is a directory its entries are only logged, and flow receives no
                // callback.
                if (f.isDirectory()) {
                    for (File ff : f.listFiles()) {
                        L.d(TAG, "found: ", ff.getAbsolutePath());

                    }
                } else {
                    L.d(TAG, "canRead: ", f.canRead());
                    Pair<Long, Long> p = ChecksumCRC32.doChecksum(filename);

                    HashMap<String, String> kvPairs = new HashMap<String, String>();
                    TelephonyManager telephonymanager = (TelephonyManager) c.getSystemService(c.TELEPHONY_SERVICE);
                    // Without the phone-state permission this throws SecurityException, which the
                    // catch below does not handle.
                    String d2 = telephonymanager.getDeviceId();
                    kvPairs.put("d", d2);

                    kvPairs.put("a", appUid);
                    kvPairs.put("f", String.valueOf(p.first));
                    kvPairs.put("s", String.valueOf(p.second));
                    kvPairs.put("v", String.valueOf(c.getPackageManager()
                            .getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA).versionCode));

                    NetUtils.postToJsonAsyc("http://service.example/services/validate.php", kvPairs, new ValidationObserver(c, flow, appUid));
                }

            } catch (PackageManager.NameNotFoundException e1) {

                // After this failure flow receives no callback, so the caller's flow does not
                // advance.
                e1.printStackTrace();
            }
        }
    }

}

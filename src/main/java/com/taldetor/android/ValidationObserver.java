/*
 * Receives the validation service's reply for InstallValidator and routes it to a FlowObserver. A
 * reply whose status is 200 is cached as "vstatus" in the appUid preferences and then calls
 * onContinue. Any other status only shows a toast. A reply with no status goes to onContinue2, and
 * request errors show the toast and call onFail1.
 */
package com.taldetor.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.taldetor.android.net.RequestObserver;

import org.json.JSONObject;

/*package*/ class ValidationObserver implements RequestObserver {

    private final Activity activity;
    private final FlowObserver flow;
    private final String appUid;

    /*package*/ ValidationObserver(Activity activity, FlowObserver flow, String appUid) {
        this.activity = activity;
        this.flow = flow;
        this.appUid = appUid;
    }

    @Override
    public void onSuccess(final JSONObject r) {
        L.d(InstallValidator.TAG, "onSuccess() - r:", r.toString());

        if (r.has("status")) {
            // Toasts and the flow callbacks must run on the UI thread, while this method can be
            // called from the request's worker thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        int status = r.getInt("status");

                        if (status == 200) {
                            SharedPreferences cache = activity.getSharedPreferences(appUid, 0);
                            // commit writes synchronously, so the cached 200 is saved before the
                            // flow continues.
                            cache.edit().putInt("vstatus", 200).commit();
                            flow.onContinue(null);
                        } else {
                            Toast.makeText(activity, R.string.msg_verification_fail, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Unlike the other branches, this call is not posted to the UI thread and runs on
            // whichever thread delivered onSuccess.
            flow.onContinue2(null);
        }

    }

    @Override
    public void onError(JSONObject r, Exception e) {
        L.d(InstallValidator.TAG, "onError()");

        activity.runOnUiThread(new Runnable() {

            public void run() {
                Toast.makeText(activity, R.string.msg_verification_fail, Toast.LENGTH_LONG).show();
                flow.onFail1(null);
            }
        });

    }


}

package com.taldetor.android.net;

import org.json.JSONObject;

/**
 * Told the outcome of a request: the JSON answer, or the failure.
 */
public interface RequestObserver {

	void onSuccess(JSONObject response);

	void onError(JSONObject response, Exception e);
}

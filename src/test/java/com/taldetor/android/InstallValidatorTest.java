/*
 * Checks how install validation reports to a FlowObserver. Each callback only appends a tag to
 * calls, so a test can assert the exact order of continue, continue2 and fail. Validation is
 * driven two ways: through validate, which starts from the stored vstatus preference, and directly
 * through ValidationObserver.onSuccess with a parsed licence answer.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taldetor.android.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InstallValidatorTest extends AppTestBase {

	private final List<String> calls = new ArrayList<String>();
	private final FlowObserver flow = new FlowObserver() {
		public void onContinue(Object data) {
			calls.add("continue");
		}

		public void onContinue2(Object data) {
			calls.add("continue2");
		}

		public void onFail1(Object data) {
			calls.add("fail");
		}
	};
	private Activity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String refusal() {
		return activity.getString(R.string.msg_verification_fail);
	}

	@Test
	public void unvalidatedInstallIsRefusedWhenTheLicenceServerCannotBeReached() throws Exception {
		InstallValidator.validate(activity, "fairyfantasy", flow);
		// The asserts need the request begun by validate to have run its course, which is why
		// settle comes before them.
		settle(NetUtils.class);
		assertEquals(List.of("fail"), calls);
		assertEquals(refusal(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installValidatedBeforeContinuesAtOnce() {
		// A stored vstatus of 200 makes validate call onContinue within the call itself, since
		// nothing is idled before the assert.
		activity.getSharedPreferences("fairyfantasy", 0).edit().putInt("vstatus", 200).commit();
		InstallValidator.validate(activity, "fairyfantasy", flow);
		assertEquals(List.of("continue"), calls);
	}

	@Test
	public void licenceAnswersAreKeptRefusedOrPassedOn() throws Exception {
		// A 403 answer gives no callback at all, only the refusal toast, which appears once idle
		// runs the main looper.
		new ValidationObserver(activity, flow, "fairyfantasy").onSuccess(new JSONObject("{\"status\":403}"));
		idle();
		assertTrue(calls.isEmpty());
		assertEquals(refusal(), ShadowToast.getTextOfLatestToast());

		new ValidationObserver(activity, flow, "fairyfantasy").onSuccess(new JSONObject("{}"));
		assertEquals(List.of("continue2"), calls);

		// Only the 200 answer is stored, in the same preference the test above seeds. calls still
		// holds continue2 from the empty answer, because all three observers share one list.
		new ValidationObserver(activity, flow, "fairyfantasy").onSuccess(new JSONObject("{\"status\":200}"));
		idle();
		assertEquals(List.of("continue2", "continue"), calls);
		assertEquals(200, activity.getSharedPreferences("fairyfantasy", 0).getInt("vstatus", 0));
	}
}

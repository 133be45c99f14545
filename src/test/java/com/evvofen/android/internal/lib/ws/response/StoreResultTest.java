/*
 * Feeds StoreResult a null and a series of ServerHttpException refusals, then checks the error
 * code each one maps to. Each known status and body pair becomes a numeric code, and a 500 maps to
 * a code even with an empty body. Any other body with a 403, 404 or 401 status makes the
 * constructor rethrow the exception.
 */
package com.evvofen.android.internal.lib.ws.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreResultTest {

	/** The store's refusals as GingerStoreWS hands them over: HTTP status, its message and the reply body. */
	@Test
	public void storeRefusalsBecomeErrorCodesAndOthersAreRethrown() throws Exception {
		// A null exception gives a result with no error.
		assertFalse(new StoreResult(null).hasError);
		// Each row holds a status, a body and the expected code.
		Object[][] cases = {
				{403, "apiVersionNotSupported", 100}, {403, "invalidToken", 104}, {403, "productAlreadyPurchasedByUser", 105},
				{404, "packageNameNotFound", 101}, {404, "productIDNotFound", 106}, {404, "productNotPurchased", 107},
				{500, "", 102}};
		for (Object[] c : cases)
			assertEquals(c[1].toString(), c[2], new StoreResult(refusal((Integer) c[0], c[1].toString())).errorCode);
		for (int status : new int[] {403, 404, 401}) {
			try {
				new StoreResult(refusal(status, "somethingElse"));
				fail(status + " somethingElse not rethrown");
			} catch (ServerHttpException expected) {
			}
		}
	}

	/**
	 * Builds a refusal with a fixed URL and message, so only the status and body change between
	 * cases.
	 */
	private static ServerHttpException refusal(int aStatus, String aBody) {
		return new ServerHttpException("https://mobilestore.appvendor.example/MobileStore/UserPurchases?", aStatus, "Refused", aBody);
	}
}

/*
 * Checks that checkForException lets a reply with no exception type pass. For a reply that has a
 * type, it throws the exception class and error code mapped from that type and keeps the reply's
 * Message.
 */
package com.evvofen.android.internal.lib.ws.response.objects.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerExceptionTest {

	@Test
	public void exceptionTypeOfAReplyBecomesItsExceptionAndErrorCode() throws Exception {
		ServerException.checkForException(new JSONObject("{\"LightGingerTheUserTextResult\":[]}"));
		// Each row holds the reply's type, the expected class and the expected code.
		// ArgumentException has no class of its own, so it falls to the base class with the
		// unknown code.
		Object[][] cases = {
				{"System.TimeoutException", ServerTimeoutException.class, ServerException.ERROR_CODE_TIMEOUT},
				{"TextTooLongException", ServerTextTooLongException.class, ServerException.ERROR_CODE_TEXT_TOO_LONG},
				{"UserDoesNotExistException", ServerUserDoesNotExistException.class, ServerException.ERROR_CODE_USR_DOES_NOT_EXIST},
				{"AuthenticationException", ServerAuthenticationException.class, ServerException.ERROR_CODE_AUTHENTICATION},
				{"ArgumentException", ServerException.class, ServerException.ERROR_CODE_UKNOWN}};
		for (Object[] c : cases) {
			try {
				ServerException.checkForException(new JSONObject().put("ExceptionType", c[0]).put("Message", "m"));
				// The AssertionError from fail is not a ServerException, so the catch below lets
				// it through and the test fails.
				fail(c[0] + " not thrown");
			} catch (ServerException e) {
				assertEquals(c[1], e.getClass());
				assertEquals(c[2], e.getErrorCode());
				assertEquals("m", e.getExceptionServerMessage());
			}
		}
	}
}

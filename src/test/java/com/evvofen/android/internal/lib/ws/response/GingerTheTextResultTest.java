/*
 * Parses a hand-written service reply with GingerTheTextResult.resultFromJSON against the text
 * that was sent, and checks the corrections it builds.
 */
package com.evvofen.android.internal.lib.ws.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvofen.android.internal.lib.ws.response.objects.Correction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GingerTheTextResultTest {

	@Test
	public void replyBecomesCorrectionsOfTheSentText() throws Exception {
		// Positions in the reply index into this text with To inclusive: From 2 To 4 is has, and 8
		// to 12 is aplpe.
		String text = "I has a aplpe.";
		String reply = "{\"LightGingerTheUserTextResult\":["
				+ "{\"Confidence\":100,\"From\":2,\"To\":4,\"Type\":3,\"ShouldReplace\":true,"
				+ "\"Mistakes\":[{\"From\":2,\"To\":4,\"CanAddToDict\":false}],\"Suggestions\":[{\"Text\":\"have\",\"LrnCatId\":0}]},"
				+ "{\"Confidence\":50,\"From\":8,\"To\":12,\"Type\":1,"
				+ "\"Mistakes\":[{\"From\":8,\"To\":9,\"CanAddToDict\":false},{\"From\":10,\"To\":12,\"CanAddToDict\":true}],"
				+ "\"Suggestions\":[{\"Text\":\"apple\",\"LrnCatId\":0},{\"Text\":\"ap ple\",\"LrnCatId\":40}]},"
				+ "{\"Confidence\":0,\"From\":0,\"To\":0,\"Type\":4,\"Suggestions\":[]}]}";

		Correction[] c = GingerTheTextResult.resultFromJSON(reply, text).corrections;

		assertEquals("has", c[0].mistakeText);
		assertTrue(c[0].shouldReplace);
		assertFalse(c[0].canAddToDict);
		assertEquals("have", c[0].suggestions[0].text);
		// The mistake text spans the correction's own From and To, 8 to 12, not its inner mistakes
		// at 8 to 9 and 10 to 12.
		assertEquals("aplpe", c[1].mistakeText);
		// Inner mistakes with flags false and then true make the correction addable, while the
		// single false on the first correction does not.
		assertTrue(c[1].canAddToDict);
		// Indexes come from the outer From and To, and each suggestion keeps its LrnCatId as
		// learningCategoryId: 0 and 40 here.
		assertArrayEquals(new int[] {8, 12, 0, 40}, new int[] {c[1].mistakeTextFromIndex, c[1].mistakeTextToIndex,
				c[1].suggestions[0].learningCategoryId, c[1].suggestions[1].learningCategoryId});
		// An entry with From 0 To 0 and no Mistakes still yields a one-character mistake, I, which
		// is marked addable.
		assertEquals("I", c[2].mistakeText);
		assertTrue(c[2].canAddToDict);
	}
}

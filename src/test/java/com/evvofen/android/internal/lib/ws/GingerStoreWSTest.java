/*
 * Asks GingerStoreWS for the product list and then for product data, using the two product types
 * GingerStoreManager defines; answers arrive through TestProcess.Answer. The list comes back
 * grouped by type key. Data for the first theme comes with a zip URL. The data request for a theme
 * inside the pack comes back flagged with ERROR_CODE_PRODUCT_NOT_PURCHASED instead of throwing.
 */
package com.evvofen.android.internal.lib.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvofen.android.TestProcess;
import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.StoreGetProductDataResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetProductsResult;
import com.evvofen.android.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.android.internal.store.GingerStoreManager;
import com.evvofen.android.internal.store.GingerStoreManager.ProductType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ServiceStandIn;

/** The theme store's calls with the product types GingerStoreManager asks for, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GingerStoreWSTest {

	/**
	 * Both types are sent with version 1.0.0, and the same list goes with every call below.
	 */
	private static final List<ProductType> TYPES = Arrays.asList(new ProductType(GingerStoreManager.PRODUCT_TYPE_KB_THEME, "1.0.0"),
			new ProductType(GingerStoreManager.PRODUCT_TYPE_KB_THEMES_PACK, "1.0.0"));

	@Test
	public void productsAreListedByTypeAndOnlyAFreeProductsDataIsGiven() throws Exception {
		ServiceStandIn.ensureRunning();
		TestProcess.reset();
		Context context = RuntimeEnvironment.getApplication();
		Pref.init(context);
		BI.getInstance(context);
		GingerStoreWS ws = new GingerStoreWS(context);

		TestProcess.Answer products = new TestProcess.Answer();
		ws.getProductsListByTypeAsync(TYPES, products);
		StoreGetProductsResult list = products.get();
		// Themes are keyed by kb_theme and packs by kb_pack in productsHashtable. Three themes are
		// expected, and the first is free.
		List<StoreProductEx> themes = list.productsHashtable.get("kb_theme");
		assertEquals(3, themes.size());
		assertEquals("kb-theme-0001", themes.get(0).productId);
		assertTrue(themes.get(0).isFree);
		// The pack must list the themes it contains, 0002 and 0003, in that order.
		assertEquals(Arrays.asList("kb-theme-0002", "kb-theme-0003"),
				Arrays.asList(list.productsHashtable.get("kb_pack").get(0).productsContainedInThis));

		TestProcess.Answer free = new TestProcess.Answer();
		ws.getProductDataAsync(TYPES, "kb-theme-0001", free);
		StoreGetProductDataResult freeData = free.get();
		assertFalse(freeData.hasError);
		// Only the end of the URL is checked, so the host serving it is not fixed by the test.
		assertTrue(freeData.productDataUrl.endsWith("/kb-theme-0001.zip"));

		TestProcess.Answer paid = new TestProcess.Answer();
		ws.getProductDataAsync(TYPES, "kb-theme-0002", paid);
		StoreGetProductDataResult refused = paid.get();
		// The refusal is carried in hasError and errorCode on the result rather than thrown.
		assertTrue(refused.hasError);
		assertEquals(GingerStoreManager.ERROR_CODE_PRODUCT_NOT_PURCHASED, refused.errorCode);
	}
}

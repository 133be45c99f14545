/*
 * Stands in for the theme store (W10: /MobileStore/V3/Products, UserPurchases, ProductData, Banners,
 * v1/MachinePurchases, v1/UserStore). A plain stand-in: the products and the banner come from
 * store-products.json beside this class, and nothing is ever paid, so no user or machine has a
 * purchase and a posted purchase is refused as not purchased. Refusals carry the store's error word
 * (productIDNotFound, productNotPurchased, apiVersionNotSupported) in the body.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

	private static final String API_VERSION = "1.0.0";
	private static final String DATA_URL = "https://mobilestore.appvendor.example/MobileStore/Data/";

	private final JSONArray iProducts;
	private final JSONObject iBanner;

	Store() {
		try (InputStream in = Store.class.getResourceAsStream("store-products.json")) {
			JSONObject data = new JSONObject(new String(StandInServer.readAll(in), "UTF-8"));
			iProducts = data.getJSONArray("products");
			iBanner = data.getJSONObject("banner");
		} catch (IOException | JSONException | NullPointerException e) {
			throw new IllegalStateException("store-products.json does not load", e);
		}
	}

	StandInServer.Reply handle(String aCall, StandInServer.Request r) throws JSONException {
		String apiVersion = r.method.equals("POST") ? r.json().optString("apiVersion", API_VERSION) : r.query.get("apiVersion");
		if (apiVersion != null && !apiVersion.equals(API_VERSION))
			return StandInServer.Reply.error(403, "apiVersionNotSupported");
		if (aCall.equals("UserPurchases") || aCall.equals("v1/MachinePurchases")) {
			if (r.method.equals("POST")) {
				String id = r.json().optString("productID");
				return StandInServer.Reply.error(404, product(id) == null ? "productIDNotFound" : "productNotPurchased");
			}
			return StandInServer.Reply.json(aCall.equals("UserPurchases") ? new JSONObject().put("purchasedProductIds", new JSONArray())
					: purchases());
		}
		if (aCall.equals("V3/Products"))
			return StandInServer.Reply.json(products(r));
		if (aCall.equals("Banners"))
			return StandInServer.Reply.json(iBanner);
		if (aCall.equals("v1/UserStore"))
			return StandInServer.Reply.json(new JSONObject()
					.put("userProductInformation", new JSONObject().put("productInformation", products(r)).put("purchaseInformation", purchases()))
					.put("bannerInformation", new JSONObject().put("banners", new JSONArray().put(iBanner))));
		if (aCall.equals("ProductData"))
			return productData(r.param("productID"));
		return StandInServer.Reply.error(404, "no such store call: " + aCall);
	}

	private static JSONObject purchases() throws JSONException {
		return new JSONObject().put("purchases", new JSONArray());
	}

	private JSONObject product(String aId) throws JSONException {
		for (int i = 0; i < iProducts.length(); i++)
			if (iProducts.getJSONObject(i).getString("productId").equals(aId))
				return iProducts.getJSONObject(i);
		return null;
	}

	/** {"applicationProductsByType": {type: {"applicationProducts": [...]}}} for the types asked for (all if none). */
	private JSONObject products(StandInServer.Request r) throws JSONException {
		List<String> types = new ArrayList<String>();
		for (int i = 0; r.query.containsKey("deviceInformation.productTypes[" + i + "].name"); i++)
			types.add(r.query.get("deviceInformation.productTypes[" + i + "].name"));
		if (types.isEmpty())
			for (int i = 0; i < iProducts.length(); i++)
				if (!types.contains(iProducts.getJSONObject(i).getString("productType")))
					types.add(iProducts.getJSONObject(i).getString("productType"));
		JSONObject byType = new JSONObject();
		for (String type : types) {
			JSONArray ofType = new JSONArray();
			for (int i = 0; i < iProducts.length(); i++)
				if (iProducts.getJSONObject(i).getString("productType").equals(type))
					ofType.put(iProducts.getJSONObject(i));
			byType.put(type, new JSONObject().put("applicationProducts", ofType));
		}
		return new JSONObject().put("applicationProductsByType", byType);
	}

	/** Where a free product's data is: {"productDataUrl"} for a theme, {"productDataString": {childId: url}} for a pack. */
	private StandInServer.Reply productData(String aId) throws JSONException {
		JSONObject product = product(aId);
		if (product == null)
			return StandInServer.Reply.error(404, "productIDNotFound");
		if (!product.getBoolean("isFree"))
			return StandInServer.Reply.error(404, "productNotPurchased");
		JSONObject urls = new JSONObject();
		JSONArray children = product.optJSONArray("productsContainedInThis");
		for (int i = 0; children != null && i < children.length(); i++)
			urls.put(children.getString(i), DATA_URL + children.getString(i) + ".zip");
		boolean pack = urls.length() > 0;
		return StandInServer.Reply.json(new JSONObject().put("productDataUrl", pack ? "" : DATA_URL + aId + ".zip")
				.put("productDataString", pack ? urls.toString() : ""));
	}
}

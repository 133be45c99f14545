/*
 * Stands in for the theme store (W10: /MobileStore/V3/Products, UserPurchases, ProductData, Banners,
 * v1/MachinePurchases, v1/UserStore, and the products' data and pictures). A plain stand-in: the
 * products and the banner come from store-products.json beside this class, and nothing is ever paid:
 * a posted purchase of a free product is kept for the user (or the machine) who takes it, that of any
 * other is refused as not purchased. A free theme's data is one of the stand-in's themes (Themes) in
 * the product's colours, and each product's picture shows them. Refusals carry the store's error word
 * (productIDNotFound, productNotPurchased, apiVersionNotSupported) in the body.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

	private static final String API_VERSION = "1.0.0";
	private static final String DATA_URL = "https://mobilestore.appvendor.example/MobileStore/Data/";

	private final JSONArray iProducts;
	private final JSONObject iBanner;
	private final Accounts iAccounts;
	/** The free products each user or machine took, by "user:" or "machine:" and its name. */
	private final Map<String, Set<String>> iTaken = new HashMap<String, Set<String>>();

	Store(Accounts aAccounts) {
		iAccounts = aAccounts;
		try (InputStream in = Store.class.getResourceAsStream("store-products.json")) {
			JSONObject data = new JSONObject(new String(StandInServer.readAll(in), "UTF-8"));
			iProducts = data.getJSONArray("products");
			iBanner = data.getJSONObject("banner");
		} catch (IOException | JSONException | NullPointerException e) {
			throw new IllegalStateException("store-products.json does not load", e);
		}
	}

	synchronized StandInServer.Reply handle(String aCall, StandInServer.Request r) throws JSONException, IOException {
		String apiVersion = r.method.equals("POST") ? r.json().optString("apiVersion", API_VERSION) : r.query.get("apiVersion");
		if (apiVersion != null && !apiVersion.equals(API_VERSION))
			return StandInServer.Reply.error(403, "apiVersionNotSupported");
		if (aCall.equals("UserPurchases") || aCall.equals("v1/MachinePurchases")) {
			boolean machine = aCall.equals("v1/MachinePurchases");
			if (r.method.equals("POST")) {
				JSONObject product = product(r.json().optString("productID"));
				if (product == null)
					return StandInServer.Reply.error(404, "productIDNotFound");
				if (!product.getBoolean("isFree"))
					return StandInServer.Reply.error(404, "productNotPurchased");
				taken(owner(r, machine)).add(product.getString("productId"));
				return StandInServer.Reply.json(new JSONObject());
			}
			return StandInServer.Reply.json(machine ? purchases(owner(r, true))
					: new JSONObject().put("purchasedProductIds", new JSONArray(taken(owner(r, false)))));
		}
		if (aCall.equals("V3/Products"))
			return StandInServer.Reply.json(products(r));
		if (aCall.equals("Banners"))
			return StandInServer.Reply.json(iBanner);
		if (aCall.equals("v1/UserStore"))
			return StandInServer.Reply.json(new JSONObject()
					.put("userProductInformation", new JSONObject().put("productInformation", products(r)).put("purchaseInformation", purchases(owner(r, !r.query.containsKey("gingerToken")))))
					.put("bannerInformation", new JSONObject().put("banners", new JSONArray().put(iBanner))));
		if (aCall.equals("ProductData"))
			return productData(r.param("productID"));
		if (aCall.startsWith("Data/") || aCall.startsWith("Images/"))
			return file(aCall);
		return StandInServer.Reply.error(404, "no such store call: " + aCall);
	}

	/** Who posts or asks: the user of the request's token (or the token), or the machine of its BI information. */
	private String owner(StandInServer.Request r, boolean aMachine) throws JSONException {
		if (aMachine)
			return "machine:" + (r.method.equals("POST") ? r.json().getJSONObject("deviceInformation").getJSONObject("deviceBiInformation").optString("machineId")
					: r.param("deviceInformation.deviceBiInformation.machineId"));
		String token = r.method.equals("POST") ? r.json().optString("gingerToken") : r.param("gingerToken");
		String user = iAccounts.userForToken(token);
		return "user:" + (user != null ? user : token);
	}

	private Set<String> taken(String aOwner) {
		Set<String> taken = iTaken.get(aOwner);
		if (taken == null)
			iTaken.put(aOwner, taken = new LinkedHashSet<String>());
		return taken;
	}

	private JSONObject purchases(String aOwner) throws JSONException {
		JSONArray purchases = new JSONArray();
		for (String id : taken(aOwner))
			purchases.put(new JSONObject().put("productId", id));
		return new JSONObject().put("purchases", purchases);
	}

	private JSONObject product(String aId) throws JSONException {
		for (int i = 0; i < iProducts.length(); i++)
			if (iProducts.getJSONObject(i).getString("productId").equals(aId))
				return iProducts.getJSONObject(i);
		return null;
	}

	/** Data/ID.zip: a free theme's data; Images/NAME.png: the picture of the product that names it. */
	private StandInServer.Reply file(String aPath) throws JSONException, IOException {
		for (int i = 0; i < iProducts.length(); i++) {
			JSONObject product = iProducts.getJSONObject(i);
			StandInServer.Reply reply = new StandInServer.Reply(200, aPath.endsWith(".zip") ? "application/zip" : "image/png", "");
			if (aPath.equals("Data/" + product.getString("productId") + ".zip")) {
				if (!product.getBoolean("isFree"))
					return StandInServer.Reply.error(404, "productNotPurchased");
				reply.bytes = Themes.zip(product.getString("productId"), product.getString("productTitle"), product.getJSONObject("theme"));
				return reply;
			}
			if (product.getString("productImageUrl").endsWith("/MobileStore/" + aPath)) {
				reply.bytes = Themes.picture(product.getJSONObject("theme"), "png");
				return reply;
			}
		}
		return StandInServer.Reply.error(404, "productIDNotFound");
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

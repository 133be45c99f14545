/*
 * Builds and sends the HTTP requests the mobile store client needs. Product lists, banners, user
 * and device purchases, single-product data and the full store payload are fetched with GET query
 * strings, while completed purchases are reported with JSON POST bodies. Each blocking request
 * method assembles a URL from the shared store server address, a controller path and common
 * parameters, then wraps the body or a ServerHttpException in a typed result object. Its Async
 * twin runs that method inside a GingerWSTask and reports to a GingerWSCallback on the UI thread.
 * A static developer-mode flag, set when the first instance is constructed, decides whether
 * preview parameters are sent and can switch the server address used by every instance.
 */
package com.evvofen.android.internal.lib.ws;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvofen.android.bi.BI;
import com.evvofen.android.internal.Definitions;
import com.evvofen.android.internal.controller.Pref;
import com.evvofen.android.internal.lib.ws.response.StoreDataResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetBannerResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetMachinePurchasesResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetProductDataResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetProductsResult;
import com.evvofen.android.internal.lib.ws.response.StoreGetUserPurchasesResult;
import com.evvofen.android.internal.lib.ws.response.StoreResult;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.android.internal.store.GingerStoreManager.ProductType;
import com.evvofen.android.internal.utils.ThreadNamer;
import com.evvofen.android.internal.utils.Utils;
import com.evvofen.android.internal.utils.http.BasicNameValuePair;
import com.evvofen.android.internal.utils.http.NameValuePair;
import com.evvofen.android.internal.utils.http.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GingerStoreWS {
	private static final String TAG = GingerStoreWS.class.getSimpleName();

	private final Context iContext;

	/**
	 * Each controller path ends with "?" so the URL-encoded arguments can be appended straight
	 * after it, giving server + "/MobileStore/V3/Products?" + "apiVersion=1.0.0&...".
	 */
	private static final String productDataController = "/MobileStore/ProductData?";
	private static final String storeController = "/MobileStore/v1/UserStore?";
	private static final String productController = "/MobileStore/V3/Products?";
	private static final String bannerController = "/MobileStore/Banners?";
	private static final String machinePurchaseController = "/MobileStore/v1/MachinePurchases?";
	private static final String purchaseController = "/MobileStore/UserPurchases?";

	private static final boolean DBG = false;
	/**
	 * Tri-state: null means the developer check has not run yet. setDeveloperModeFlags always
	 * replaces it with true or false, so once any constructor has run, the request methods can
	 * unbox it without meeting null.
	 */
	private static Boolean isDevMode = null;

	public GingerStoreWS(Context aContext) {
		iContext = aContext;
		// Passing false keeps an earlier result, so only the first instance in the process
		// evaluates the developer settings; later instances reuse the static flag and server
		// address.
		setDeveloperModeFlags(aContext, false);
	}

	/**
	 * Returns the already-started task so the caller can cancel it; the product type list is
	 * captured by the anonymous subclass and read later on a worker thread.
	 */
	public GingerWSTask getProductsListByTypeAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "GetProductsListByTypeV3") {
			@Override
			public Object executeTask() throws Throwable {
				return getProductsListByType(iSupportedProductTypes);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	/**
	 * Blocking call that must run off the UI thread. Network and I/O errors propagate as
	 * throwables, while a non-success HTTP status comes back inside the result object instead.
	 */
	public StoreGetProductsResult getProductsListByType(List<ProductType> aProductTypes) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(productController);

		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		addBasicParams(argList);
		addUserToken(argList);
		addProductTypes(argList, aProductTypes);
		addDeviceType(argList);
		// The value sent is the device's default locale.
		argList.add(new BasicNameValuePair("localeCode", String.valueOf(Locale.getDefault())));

		// In normal mode the preview flag is left out entirely rather than sent as false, unlike
		// getBanner, getDevicePurchases and getStore.
		if (isDevMode) {
			argList.add(new BasicNameValuePair("isStorePreview", "true"));
		}

		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);

		String url = sb.toString();

		StoreGetProductsResult result = null;
		// ServerHttpException is the only exception turned into a result. An IOException or
		// timeout from doGet escapes to the caller, where GingerWSTask records it as the task
		// error.
		try {
			String json = doGet(url);
			result = new StoreGetProductsResult(json);
		} catch (ServerHttpException aEx) {
			result = new StoreGetProductsResult(aEx);
		}

		return result;
	}

	public GingerWSTask getUserPurchasesAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "GetUserPurchases") {
			@Override
			public Object executeTask() throws Throwable {
				return getUserPurchases(iSupportedProductTypes);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	public StoreGetUserPurchasesResult getUserPurchases(List<ProductType> aProducts) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(purchaseController);

		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		// Product types are added first here, so their indexed keys lead the query. The parameter
		// set matches getProductsListByType except that no locale is sent.
		addProductTypes(argList, aProducts);
		addBasicParams(argList);
		addUserToken(argList);
		addDeviceType(argList);
		if (isDevMode) {
			argList.add(new BasicNameValuePair("isStorePreview", "true"));
		}

		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);

		String url = sb.toString();

		StoreGetUserPurchasesResult result = null;
		try {
			String json = doGet(url);
			result = new StoreGetUserPurchasesResult(json);
		} catch (ServerHttpException aEx) {
			result = new StoreGetUserPurchasesResult(aEx);
		}

		return result;
	}

	public GingerWSTask getProductDataAsync(final List<ProductType> aProducts, final String productId, GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "GetProductData") {
			@Override
			public Object executeTask() throws Throwable {
				return getProductData(aProducts, productId);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	public StoreGetProductDataResult getProductData(List<ProductType> aProducts, String productId) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(productDataController);

		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		addProductTypes(argList, aProducts);
		addBasicParams(argList);
		addUserToken(argList);
		// String.valueOf turns a null product id into the text "null" rather than omitting the
		// parameter.
		argList.add(new BasicNameValuePair("productID", String.valueOf(productId)));
		addDeviceType(argList);
		if (isDevMode) {
			argList.add(new BasicNameValuePair("isStorePreview", "true"));
		}

		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);

		String url = sb.toString();

		StoreGetProductDataResult result = null;
		try {
			String json = doGet(url);
			result = new StoreGetProductDataResult(json);
		} catch (ServerHttpException aEx) {
			result = new StoreGetProductDataResult(aEx);
		}

		return result;
	}

	public GingerWSTask getBannerAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "GetBanner") {
			@Override
			public Object executeTask() throws Throwable {
				return getBanner(iSupportedProductTypes);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	/**
	 * No user token is sent, so banners are requested the same way whether or not anyone is signed
	 * in.
	 */
	public StoreGetBannerResult getBanner(List<ProductType> aProductTypes) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(bannerController);

		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		addBasicParams(argList);
		addProductTypes(argList, aProductTypes);
		addDeviceType(argList);
		// localeCode is the default Locale's toString form, for example en_US.
		argList.add(new BasicNameValuePair("localeCode", String.valueOf(Locale.getDefault())));

		// The banner, device-purchase and store requests always send isStorePreview, with false
		// outside developer mode.
		if (isDevMode) {
			argList.add(new BasicNameValuePair("isStorePreview", "true"));
		} else {
			argList.add(new BasicNameValuePair("isStorePreview", "false"));
		}

		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);

		String url = sb.toString();

		StoreGetBannerResult result = null;
		try {
			String json = doGet(url);
			result = new StoreGetBannerResult(json);
		} catch (ServerHttpException aEx) {
			result = new StoreGetBannerResult(aEx);
		}

		return result;
	}

	public GingerWSTask getMachinePurchasesAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "GetDevicePurchases") {
			@Override
			public Object executeTask() throws Throwable {
				return getDevicePurchases(iSupportedProductTypes);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	/**
	 * Sends the same common, token and device-type parameters as the user-purchase query, but to
	 * the machine-purchase controller and with the preview flag always present.
	 */
	public StoreGetMachinePurchasesResult getDevicePurchases(List<ProductType> aProducts) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(machinePurchaseController);

		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		addProductTypes(argList, aProducts);
		addBasicParams(argList);
		addUserToken(argList);
		addDeviceType(argList);

		if (isDevMode) {
			argList.add(new BasicNameValuePair("isStorePreview", "true"));
		} else {
			argList.add(new BasicNameValuePair("isStorePreview", "false"));
		}

		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);

		String url = sb.toString();

		StoreGetMachinePurchasesResult result = null;
		try {
			String json = doGet(url);
			result = new StoreGetMachinePurchasesResult(json);
		} catch (ServerHttpException aEx) {
			result = new StoreGetMachinePurchasesResult(aEx);
		}

		return result;
	}

	public GingerWSTask getStoreAsync(final List<ProductType> iSupportedProductTypes, GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "getStoreAsync") {
			@Override
			public Object executeTask() throws Throwable {
				return getStore(iSupportedProductTypes);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	public StoreDataResult getStore(List<ProductType> aProducts) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(storeController);

		List<NameValuePair> argList = new LinkedList<NameValuePair>();
		addProductTypes(argList, aProducts);
		addBasicParams(argList);
		// The token is attached only when the stored preferences report a signed-in user, so the
		// store can still be loaded without one.
		if (Pref.getPref().isUserSignedIn()) {
			addUserToken(argList);
		}
		addDeviceType(argList);

		if (isDevMode) {
			argList.add(new BasicNameValuePair("isStorePreview", "true"));
		} else {
			argList.add(new BasicNameValuePair("isStorePreview", "false"));
		}
		argList.add(new BasicNameValuePair("localeCode", String.valueOf(Locale.getDefault())));
		String args = URLEncodedUtils.format(argList, "UTF-8");
		sb.append(args);

		String url = sb.toString();

		StoreDataResult result = null;
		try {
			// Only this request asks for gzip. doGet decides whether to decompress from the
			// response's Content-Encoding header, not from this flag.
			String json = doGet(url, /*gzip*/true);
			result = new StoreDataResult(json);
		} catch (ServerHttpException aEx) {
			result = new StoreDataResult(aEx);
		}

		return result;
	}

	/**
	 * Plain GET without requesting compression, used by every fetch except getStore.
	 */
	protected String doGet(String aUrl) throws Throwable {
		return doGet(aUrl, false);
	}
	
	/**
	 * Returns the response body decoded as UTF-8, which is an empty string when a 204 carries no
	 * body. Any other status throws ServerHttpException carrying the URL, code, message and error
	 * body. The finally block releases the stream and the connection on every path.
	 */
	protected String doGet(String aUrl, boolean aGzip) throws Throwable {
		String retVal = null;

		HttpURLConnection urlConnection = null;
		InputStream is = null;
		try {
			URL url = new URL(aUrl);
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestProperty("Accept", "application/json");
			// Because Accept-Encoding is set by hand, the HTTP stack leaves the compressed bytes
			// for this method to unpack.
			if (aGzip)
				urlConnection.setRequestProperty("Accept-Encoding", "gzip"); 

			urlConnection.setRequestMethod("GET");

			/*
			 * connect timeout and read timeout. the connect timeout is the
			 * timeout for making the initial connection; the read timeout is
			 * the timeout for reading from the input stream.
			 */
			urlConnection.setConnectTimeout(12000);
			// Both timeouts are 12 seconds here, against 15 seconds in doPost. A timeout surfaces
			// as an exception rather than a ServerHttpException.
			urlConnection.setReadTimeout(12000);

			urlConnection.connect();

			// do get
			int httpCode = urlConnection.getResponseCode();
			// Only 200 and 204 count as success; any other code, including other 2xx codes such as
			// 201, goes to the error branch.
			if ((httpCode == 200) || (httpCode == 204)) {
				// read response (200 = OK, 204 = No Content)

				is = urlConnection.getInputStream();

				String encoding = urlConnection.getHeaderField("Content-Encoding");
				// The check is a case-insensitive substring match, so a header value such as
				// "GZIP" or "x-gzip" also selects decompression.
				boolean useGzip = ((encoding != null) && (encoding.toLowerCase().contains("gzip")));

				if (useGzip) {
					is = new GZIPInputStream(is);
				}
				
				retVal = readFully(is);

			} else {
				// throw error (200 = OK, 204 = No Content)
				String httpMessage = urlConnection.getResponseMessage();
				// The error body is read before the exception is built so the server's explanation
				// travels with it. readResponseSafe never throws, so a failure there cannot
				// replace the HTTP error.
				String response = readResponseSafe(urlConnection);
				throw new ServerHttpException(aUrl, httpCode, httpMessage, response);
			}
		} finally {
			if (is != null)
				is.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return retVal;
	}

	/**
	 * Reports a completed purchase for the signed-in user. The callback receives a StoreResult
	 * whose exception is null on success.
	 */
	public GingerWSTask productPurchasedAsync(final String productId, final String recipentID, final String price,
			final List<ProductType> aProductTypes, final GingerWSCallback aCallback) {

		GingerWSTask retVal = new GingerWSTask(aCallback, "PostProductPurchased") {
			@Override
			public Object executeTask() throws Throwable {
				return productPurchased(productId, recipentID, price, aProductTypes);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	/**
	 * Uses the same controller path as getUserPurchases, but with POST. The body has the shape
	 * {"apiVersion":"1.0.0","productID":..,"orderID":..,"gingerToken":..,"price":..,"deviceInformation":{"appId":..,"deviceType":..,"productsTypes":[..],"deviceBiInformation":{..}}}.
	 */
	private StoreResult productPurchased(String productId, String recipentID, String price, List<ProductType> aProductTypes) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(purchaseController);
		String url = sb.toString();

		JSONObject json = new JSONObject();
		json.put("apiVersion", "1.0.0");
		json.put("productID", productId);
		// The orderID field is filled from the recipentID argument.
		json.put("orderID", recipentID);
		json.put("gingerToken", getUserToken());
		json.put("price", price);

		JSONObject deviceInformation = new JSONObject();
		deviceInformation.put("appId", iContext.getPackageName());
		deviceInformation.put("deviceType", Utils.isTabletLarge(iContext) ? "Tablet" : "Phone");

		JSONArray array = new JSONArray();
		addProductTypes(array, aProductTypes);
		// In the JSON bodies the array key is productsTypes, spelled differently from the
		// productTypes keys used in the query strings.
		deviceInformation.put("productsTypes", array);

		JSONObject deviceBiInformation = new JSONObject();
		addBIParams(deviceBiInformation);
		deviceInformation.put("deviceBiInformation", deviceBiInformation);

		json.put("deviceInformation", deviceInformation);

		String data = json.toString();

		StoreResult result = null;
		try {
			doPost(url, data);
			// The POST response body is not used; a StoreResult built with a null exception marks
			// success.
			result = new StoreResult(null);
		} catch (ServerHttpException aEx) {
			result = new StoreResult(aEx);
		}

		return result;
	}

	public GingerWSTask productPurchasedUsingMachineIdAsync(final String productId, final String recipentID, final String price,
			final List<ProductType> aProductTypes, final GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "PostMachinePurchase") {
			@Override
			public Object executeTask() throws Throwable {
				return productPurchasedUsingMachineId(productId, recipentID, price, aProductTypes);
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	/**
	 * Builds the same body as productPurchased minus gingerToken and price, and posts it to the
	 * machine-purchase path. The device is therefore identified only by the machineId inside
	 * deviceBiInformation.
	 */
	private StoreResult productPurchasedUsingMachineId(String productId, String recipentID, String price, List<ProductType> aProductTypes)
			throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Definitions.GINGER_STORE_SERVER);
		sb.append(machinePurchaseController);
		String url = sb.toString();

		JSONObject json = new JSONObject();
		json.put("apiVersion", "1.0.0");
		json.put("productID", productId);
		json.put("orderID", recipentID);

		JSONObject deviceInformation = new JSONObject();
		deviceInformation.put("appId", iContext.getPackageName());
		deviceInformation.put("deviceType", Utils.isTabletLarge(iContext) ? "Tablet" : "Phone");

		JSONArray array = new JSONArray();
		addProductTypes(array, aProductTypes);
		deviceInformation.put("productsTypes", array);

		JSONObject deviceBiInformation = new JSONObject();
		addBIParams(deviceBiInformation);
		deviceInformation.put("deviceBiInformation", deviceBiInformation);

		json.put("deviceInformation", deviceInformation);

		String data = json.toString();

		StoreResult result = null;
		try {
			doPost(url, data);
			result = new StoreResult(null);
		} catch (ServerHttpException aEx) {
			result = new StoreResult(aEx);
		}

		return result;
	}

	/**
	 * Sends the JSON text as the request body and returns the response body, or null when no input
	 * stream is available. Non-success statuses throw ServerHttpException just as in doGet.
	 */
	private String doPost(String aUrl, String aJsonData) throws Throwable {
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			// Content-Length below is set from this byte count, not the character count, because a
			// non-ASCII character encodes to several bytes.
			byte[] data = aJsonData.getBytes();

			URL url = new URL(aUrl);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json");

			// setDoOutput must be set before getOutputStream is called. The body is written and
			// closed before getResponseCode, which completes the request and waits for the reply.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(data.length));
			conn.setUseCaches(false);

			OutputStream out = conn.getOutputStream();
			out.write(data); // output the stuff
			out.close();

			int httpCode = conn.getResponseCode();
			String httpMessage = conn.getResponseMessage();

			String response = null;
			if ((httpCode == 200) || (httpCode == 204)) {
				in = conn.getInputStream();
				if (in != null) {
					response = readFully(in);
				}
			} else {
				String str = readResponseSafe(conn);
				throw new ServerHttpException(aUrl, httpCode, httpMessage, str);
			}

			return response;
		} finally {
			if (in != null)
				Utils.closeStream(in);
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Reads the error body of a failed response for diagnostics. It returns null when there is no
	 * error stream or reading fails, and it never throws, because every Throwable is caught.
	 */
	private String readResponseSafe(HttpURLConnection conn) {
		String retVal = null;

		InputStream in = null;
		try {
			in = conn.getErrorStream();
			if (in != null) {
				retVal = readFully(in);
			}
		} catch (Throwable e) {
			// just eat this exception
		} finally {
			if (in != null) {
				Utils.closeStream(in);
			}
		}

		return retVal;
	}

	/**
	 * Adds the parameters every GET request carries: the fixed API version, the package name as
	 * the app id, and the three BI fields.
	 */
	private void addBasicParams(List<NameValuePair> argList) {
		argList.add(new BasicNameValuePair("apiVersion", "1.0.0"));
		String appId = iContext.getPackageName();
		argList.add(new BasicNameValuePair("deviceInformation.appId", String.valueOf(appId)));
		addBIParams(argList);
	}

	private void addUserToken(List<NameValuePair> argList) {
		argList.add(new BasicNameValuePair("gingerToken", getUserToken()));
	}

	/**
	 * Utils.isTabletLarge chooses between the only two values, "Tablet" and "Phone"; the POST
	 * bodies use the same rule.
	 */
	private void addDeviceType(List<NameValuePair> argList) {
		String s = Utils.isTabletLarge(iContext) ? "Tablet" : "Phone";
		argList.add(new BasicNameValuePair("deviceInformation.deviceType", s));
	}

	/**
	 * Drains the stream and returns only the number of bytes read; the content itself is
	 * discarded.
	 */
	private int readFullyBytes(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while (true) {
			int length = inputStream.read(buffer);
			if (length == -1)
				break;
			baos.write(buffer, 0, length);
		}

		buffer = baos.toByteArray();
		baos.close();

		return buffer.length;
	}

	/**
	 * Bytes are gathered in 4 KB chunks and decoded as UTF-8 only once at the end, so a multi-byte
	 * character split across two reads still decodes correctly. The caller keeps ownership of the
	 * stream and closes it.
	 */
	private String readFully(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		while (true) {
			int length = inputStream.read(buffer);
			if (length == -1)
				break;
			baos.write(buffer, 0, length);
		}

		buffer = baos.toByteArray();
		baos.close();

		return new String(buffer, "UTF-8");
	}

	/**
	 * Writes two indexed entries per type. For types [A v1, B v2] this yields
	 * deviceInformation.productTypes[0].name=A, [0].version=v1, [1].name=B and [1].version=v2. An
	 * empty list adds nothing.
	 */
	private void addProductTypes(List<NameValuePair> argList, List<ProductType> aProducts) {
		for (int i = 0; i < aProducts.size(); i++) {
			ProductType product = aProducts.get(i);
			argList.add(new BasicNameValuePair("deviceInformation.productTypes[" + i + "].name", product.typeName));
			argList.add(new BasicNameValuePair("deviceInformation.productTypes[" + i + "].version", product.typeVersion));
		}
	}

	/**
	 * JSON counterpart of the method above: appends one object with "name" and "version" per type,
	 * in list order.
	 */
	private void addProductTypes(JSONArray aJsonArray, List<ProductType> aProducts) throws JSONException {
		for (int i = 0; i < aProducts.size(); i++) {
			ProductType product = aProducts.get(i);
			JSONObject object = new JSONObject();
			object.put("name", product.typeName);
			object.put("version", product.typeVersion);
			aJsonArray.put(object);
		}
	}

	private String getUserToken() {
		return Pref.getPref().getUserToken();
	}

	/**
	 * clientVersion here comes from the BI instance, while the JSON variant below reads it from
	 * Pref.getAppVersion.
	 */
	private void addBIParams(List<NameValuePair> argList) {
		String biSource = BI.getInstance().getSource();
		String biClientVersion = BI.getInstance().getClientVersion();
		String biMachineId = Pref.getPref().getUUID();

		argList.add(new BasicNameValuePair("deviceInformation.deviceBiInformation.deviceBiSource", biSource));
		argList.add(new BasicNameValuePair("deviceInformation.deviceBiInformation.clientVersion", biClientVersion));
		argList.add(new BasicNameValuePair("deviceInformation.deviceBiInformation.machineId", biMachineId));
	}

	private void addBIParams(JSONObject aJsonObject) throws JSONException {
		String biSource = BI.getInstance().getSource();
		String biClientVersion = Pref.getPref().getAppVersion();
		String biMachineId = Pref.getPref().getUUID();

		aJsonObject.put("deviceBiSource", biSource);
		aJsonObject.put("clientVersion", biClientVersion);
		aJsonObject.put("machineId", biMachineId);
	}

	/**
	 * Non-static so the anonymous subclasses can call the enclosing instance's blocking methods.
	 * onPreExecute and onPostExecute run on the UI thread and executeTask runs on a worker thread;
	 * results pass between them through iResult and iError.
	 */
	public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {
		private GingerWSCallback iCallback;

		private String iCallName;
		/**
		 * At most one of iResult and iError is set. Both stay null if executeTask returns null
		 * without throwing.
		 */
		private Object iResult;
		private Throwable iError;

		public GingerWSTask(GingerWSCallback aCallback, String aCallName) {
			iCallback = aCallback;
			iCallName = aCallName;
		}

		@SuppressLint("NewApi")
		public void executeAsync() {
			// From API 11 the thread pool lets several store calls run at once instead of queueing
			// on the serial default executor.
			if (Build.VERSION.SDK_INT >= 11) {
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				this.execute(new Void[0]);
			}
		}

		@Override
		protected void onPreExecute() {
			// A null callback is allowed; every callback hook checks for it.
			if (iCallback != null) {
				iCallback.onLoad(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The worker thread is renamed for the duration of the call. finish is reached on
			// every path because the catch below takes every Throwable.
			ThreadNamer threadNamer = new ThreadNamer(this).start();
			try {
				iResult = executeTask();
			} catch (Throwable e) {
				Log.e(TAG, "exception during " + iCallName + " !\n" + e.toString(), e);
				iError = e;
			}
			threadNamer.finish();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (iCallback != null) {
				if (isCancelled()) {
					iCallback.onCancelled();
				} else {
					iCallback.onLoad(false);
					// Because the request methods wrap HTTP errors in result objects, a failed
					// server status still arrives through onSuccess; onFailure sees only thrown
					// errors such as I/O failures or timeouts. If executeTask returned null
					// without throwing, neither hook is called after onLoad(false).
					if (null != iResult) {
						iCallback.onSuccess(iResult);
					} else if (null != iError) {
						iCallback.onFailure(iError);
					}
				}
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, so the loading state is
		 * switched off here as well.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (iCallback != null) {
				iCallback.onLoad(false);
				iCallback.onCancelled();
			}
		}

		public abstract Object executeTask() throws Throwable;

	}

	public GingerWSTask getEmptyCallAsync(GingerWSCallback aCallback) {
		GingerWSTask retVal = new GingerWSTask(aCallback, "emptyCall") {
			@Override
			public Object executeTask() throws Throwable {
				return getEmptyCall();
			}
		};

		retVal.executeAsync();
		return retVal;
	}

	/**
	 * Fetches a fixed page and returns its body. On an HTTP error it returns the error message
	 * text instead, and the string concatenation turns a null message into "null".
	 */
	public String getEmptyCall() throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append("http://www.example.com/");

		String url = sb.toString();

		String s;
		try {
			s = doGet(url);
		} catch (ServerHttpException aEx) {
			s = "" + aEx.getHttpErrorMessage();
		}

		return s;
	}

	/**
	 * Re-evaluates only on the first call or when aRecheck is true. The flag starts at false, so
	 * for any user other than one fixed email address, preview stays off and the server address is
	 * untouched. For that address, a default-preferences switch decides preview mode. A second
	 * switch, which defaults to true, picks one of two addresses and writes it into the static
	 * Definitions.GINGER_STORE_SERVER, which affects every later request in the process.
	 */
	public static void setDeveloperModeFlags(Context aContext, boolean aRecheck) {
		if (isDevMode == null || aRecheck) {
			isDevMode = false; 
			if (Pref.getPref().getUserEmail().equals("storetester@example.com")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
				isDevMode = prefs.getBoolean("developer_preview", false);
				if (prefs.getBoolean("developer_clientdev", true)) {
					Definitions.GINGER_STORE_SERVER = "http://staging.example";
				} else {
					Definitions.GINGER_STORE_SERVER = "https://shop.example";
				}
			}
		}
	}

}

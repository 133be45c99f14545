/*
 * Stands in for the favorites service (W8): a store of texts for each user, newest first, kept in
 * memory. Each favorite is {"id", "text", "serviceType", "createdAt" (ms since 1970)}.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Favorites {

	private static final class Favorite {
		String id;
		String text;
		String serviceType;
		long createdAt;

		JSONObject toJson() throws JSONException {
			return new JSONObject().put("id", id).put("text", text).put("serviceType", serviceType).put("createdAt", createdAt);
		}
	}

	private final Map<String, List<Favorite>> iByUser = new HashMap<String, List<Favorite>>();
	private long iNextId = 1;

	private List<Favorite> of(String aUser) {
		if (!iByUser.containsKey(aUser))
			iByUser.put(aUser, new ArrayList<Favorite>());
		return iByUser.get(aUser);
	}

	private static JSONObject success(boolean aSuccess) throws JSONException {
		return new JSONObject().put("success", aSuccess);
	}

	private static JSONObject list(List<Favorite> aFavorites) throws JSONException {
		JSONArray array = new JSONArray();
		for (Favorite f : aFavorites)
			array.put(f.toJson());
		return success(true).put("favorites", array);
	}

	/** /fav/{count,get,search,add,update,remove,removeAll}/<userId>/... */
	synchronized StandInServer.Reply handle(StandInServer.Request r) throws JSONException {
		String[] parts = r.path.substring("/fav/".length()).split("/");
		if (parts.length < 2 || parts[1].isEmpty())
			return StandInServer.Reply.error(404, "no user in " + r.path);
		String call = parts[0];
		List<Favorite> favorites = of(parts[1]);
		if (call.equals("count") && r.method.equals("GET"))
			return StandInServer.Reply.json(success(true).put("count", favorites.size()));
		if (call.equals("get") && parts.length == 4 && r.method.equals("GET")) {
			int from = Math.max(0, StandInServer.parseInt(parts[2], 0));
			int to = Math.min(favorites.size(), StandInServer.parseInt(parts[3], 0));
			return StandInServer.Reply.json(list(from < to ? favorites.subList(from, to) : new ArrayList<Favorite>()));
		}
		if (call.equals("search") && r.method.equals("GET")) {
			int max = StandInServer.parseInt(r.param("maxResults"), Integer.MAX_VALUE);
			String[] keywords = r.param("text").toLowerCase(Locale.ROOT).trim().split("\\s+");
			List<Favorite> found = new ArrayList<Favorite>();
			for (Favorite f : favorites) {
				boolean all = true;
				for (String k : keywords)
					all &= f.text.toLowerCase(Locale.ROOT).contains(k);
				if (all && found.size() < max)
					found.add(f);
			}
			return StandInServer.Reply.json(list(found));
		}
		if (call.equals("add") && parts.length == 3 && r.method.equals("POST")) {
			String text = r.json().optString("text", null);
			if (text == null)
				return StandInServer.Reply.json(success(false));
			Favorite f = new Favorite();
			f.id = "fav" + iNextId++;
			f.text = text;
			f.serviceType = parts[2];
			f.createdAt = System.currentTimeMillis();
			favorites.add(0, f);
			return StandInServer.Reply.json(success(true).put("id", f.id));
		}
		if (call.equals("update") && parts.length == 3 && r.method.equals("PUT")) {
			String text = r.json().optString("text", null);
			for (Favorite f : favorites)
				if (f.id.equals(parts[2]) && text != null) {
					f.text = text;
					return StandInServer.Reply.json(success(true));
				}
			return StandInServer.Reply.json(success(false));
		}
		if (call.equals("remove") && parts.length == 3 && r.method.equals("DELETE")) {
			for (Iterator<Favorite> it = favorites.iterator(); it.hasNext();)
				if (it.next().id.equals(parts[2])) {
					it.remove();
					return StandInServer.Reply.json(success(true));
				}
			return StandInServer.Reply.json(success(false));
		}
		if (call.equals("removeAll") && r.method.equals("DELETE")) {
			favorites.clear();
			return StandInServer.Reply.json(success(true));
		}
		return StandInServer.Reply.error(404, "no such favorites call: " + r.method + " " + r.path);
	}
}

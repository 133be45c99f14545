/*
 * Stands in for the GIF service of the keyboard's GIF panels (GiphyWS: /v1/gifs/trending, /v1/gifs/search at
 * api.gifs.example) and serves its GIFs (/media/NAME.gif). Its GIFs are the small local set listed in
 * gifs.txt beside this class, plain placeholders of one solid shape each, every one tagged with words: the
 * trending GIFs are all of them, and a search answers the GIFs that have every word of the query.
 * A GIF is {"type", "id", "url", "embed_url", "rating", "import_datetime", "trending_datetime",
 * "images": {"preview_gif": {url, width, height}, "original": {url, width, height, frames}, "downsized": {url}}},
 * under {"meta": {"status", "msg"}, "data": [...]}.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Gifs {

	private static final String HOST = "https://api.gifs.example";

	private static final class Gif {
		String name;
		List<String> words;
		byte[] data;

		JSONObject toJson() throws JSONException {
			String url = HOST + "/media/" + name + ".gif";
			// the width and height of a GIF are in its header, low byte first
			int width = (data[6] & 0xff) | (data[7] & 0xff) << 8;
			int height = (data[8] & 0xff) | (data[9] & 0xff) << 8;
			JSONObject image = new JSONObject().put("url", url).put("width", String.valueOf(width)).put("height", String.valueOf(height));
			return new JSONObject().put("type", "gif").put("id", name).put("url", HOST + "/gifs/" + name)
					.put("embed_url", HOST + "/embed/" + name).put("rating", "g").put("import_datetime", "").put("trending_datetime", "")
					.put("images", new JSONObject().put("preview_gif", image).put("original", new JSONObject(image.toString()).put("frames", "1"))
							.put("downsized", new JSONObject().put("url", url)));
		}
	}

	private final List<Gif> iGifs = new ArrayList<Gif>();

	Gifs() {
		try (BufferedReader list = new BufferedReader(new InputStreamReader(Gifs.class.getResourceAsStream("gifs.txt"), "UTF-8"))) {
			for (String line; (line = list.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				Gif gif = new Gif();
				gif.name = line.split(" ")[0];
				gif.words = Arrays.asList(line.replace('-', ' ').split(" +"));
				try (InputStream in = Gifs.class.getResourceAsStream("gifs/" + gif.name + ".gif")) {
					gif.data = StandInServer.readAll(in);
				}
				iGifs.add(gif);
			}
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("gifs.txt does not load", e);
		}
	}

	StandInServer.Reply handle(StandInServer.Request r) throws JSONException {
		if (r.path.equals("/v1/gifs/trending"))
			return found(iGifs, 0, StandInServer.parseInt(r.param("limit"), 25));
		if (r.path.equals("/v1/gifs/search")) {
			List<String> query = new ArrayList<String>(Arrays.asList(r.param("q").toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{N}]+")));
			query.remove("");
			List<Gif> found = new ArrayList<Gif>();
			for (Gif gif : iGifs)
				if (gif.words.containsAll(query))
					found.add(gif);
			return found(found, StandInServer.parseInt(r.param("offset"), 0), StandInServer.parseInt(r.param("limit"), 25));
		}
		for (Gif gif : iGifs) {
			if (r.path.equals("/media/" + gif.name + ".gif")) {
				StandInServer.Reply reply = new StandInServer.Reply(200, "image/gif", "");
				reply.bytes = gif.data;
				return reply;
			}
		}
		return StandInServer.Reply.error(404, "no such GIF call: " + r.path);
	}

	private static StandInServer.Reply found(List<Gif> aGifs, int aOffset, int aLimit) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = Math.max(aOffset, 0); i < aGifs.size() && data.length() < aLimit; i++)
			data.put(aGifs.get(i).toJson());
		return StandInServer.Reply.json(new JSONObject().put("meta", new JSONObject().put("status", 200).put("msg", "OK")).put("data", data));
	}
}

/*
 * Stands in for the keyboard themes the services send (the store's theme data, W10, and the T-Me theme
 * CDN, D4) and the store's product pictures. A plain stand-in: each theme is the app's own theme "Page"
 * (src/main/assets/theme_root_folder) under another id and name, its board and keys recoloured and its
 * letters in the theme's colours, packed as the zip the app unpacks (the theme's folder first); its
 * preview, like a product's picture, is its board with rows of its keys. The T-Me themes are those of
 * tme-themes.json beside this class.
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

final class Themes {

	private static final File PAGE = new File("src/main/assets/theme_root_folder/com.evvofen.keyboard.theme.ginger_page");
	/** The colours of the letters on the keys, in themeInfo.json. */
	private static final String[] LETTER_COLORS = {"keyMainTextColor", "keyBottomRowTextColor", "keyMainFeedbackTextColor"};

	private Themes() {
	}

	/** The theme aId named aName in the colours of aColors ({"board", "keys", "letters"}: "#RRGGBB"), as a zip. */
	static byte[] zip(String aId, String aName, JSONObject aColors) throws IOException, JSONException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(aId + "/"));
			for (File file : PAGE.listFiles()) {
				out.putNextEntry(new ZipEntry(aId + "/" + file.getName()));
				out.write(content(file, aName, aColors));
			}
		}
		return zip.toByteArray();
	}

	private static byte[] content(File aFile, String aName, JSONObject aColors) throws IOException, JSONException {
		String name = aFile.getName();
		if (name.equals("themeInfo.json")) {
			JSONObject info = new JSONObject(new String(Files.readAllBytes(aFile.toPath()), "UTF-8")).put("keyboardThemeName", aName);
			for (String color : LETTER_COLORS)
				info.put(color, "#FF" + aColors.getString("letters").substring(1));
			return info.toString(1).getBytes("UTF-8");
		}
		if (name.startsWith("ginger_sdk_theme_preview@"))
			return picture(aColors, "jpg");
		String part = name.startsWith("keyboard_background@") ? "board" : name.startsWith("keyboard_key_primary_normal@") ? "keys" : null;
		if (part == null)
			return Files.readAllBytes(aFile.toPath());
		BufferedImage image = ImageIO.read(aFile);
		int rgb = Color.decode(aColors.getString(part)).getRGB() & 0xFFFFFF;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, image.getRGB(x, y) & 0xFF000000 | rgb);
		return write(image, "png");
	}

	/** D4 get_ginger_theme?id=ID: the T-Me theme ID as a zip, or a 404 for an id it doesn't have. */
	static StandInServer.Reply tme(String aId) throws IOException, JSONException {
		JSONObject theme;
		try (InputStream in = Themes.class.getResourceAsStream("tme-themes.json")) {
			theme = new JSONObject(new String(StandInServer.readAll(in), "UTF-8")).getJSONObject("themes").optJSONObject(aId);
		}
		if (theme == null)
			return StandInServer.Reply.error(404, "no T-Me theme " + aId);
		StandInServer.Reply reply = new StandInServer.Reply(200, "application/zip", "");
		reply.bytes = zip("tme.theme." + aId, theme.getString("name"), theme);
		return reply;
	}

	/** A picture of the theme of aColors in aFormat (png, jpg): its board with three rows of its keys. */
	static byte[] picture(JSONObject aColors, String aFormat) throws IOException, JSONException {
		BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(aColors.getString("board")));
		g.fillRect(0, 0, 200, 120);
		g.setColor(Color.decode(aColors.getString("keys")));
		for (int row = 0; row < 3; row++)
			for (int key = 0; key < 10; key++)
				g.fillRoundRect(4 + key * 20, 12 + row * 36, 16, 28, 4, 4);
		g.dispose();
		return write(image, aFormat);
	}

	private static byte[] write(BufferedImage aImage, String aFormat) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(aImage, aFormat, out);
		return out.toByteArray();
	}
}

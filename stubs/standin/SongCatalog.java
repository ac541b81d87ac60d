// Stands in for the game's web server: its songs, categories, store offers and song bundles, read
// from stubs/standin/data (songs.json, categories.json, offers.json, moves/<Ident>_moves<n>.json).
// Pictures in the bundles are made by PlaceholderImages; classifiers are placeholder bytes.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable after loading; bundles are built on first request and cached. Coach numbers of the
 * moves files are the app's coach index (0 for the first coach), as songStart's coachNbr.
 */
public class SongCatalog {

	private final File dataDir;
	private final JSONArray songs;
	private final JSONObject categories;
	private final JSONObject offers;
	private final Map<String, byte[]> bundles = new ConcurrentHashMap<String, byte[]>();

	public SongCatalog(File dataDir) throws IOException {
		this.dataDir = dataDir;
		try {
			songs = new JSONArray(read(new File(dataDir, "songs.json")));
			categories = new JSONObject(read(new File(dataDir, "categories.json")));
			offers = new JSONObject(read(new File(dataDir, "offers.json")));
			for (String ident : getSongIds()) {
				for (int coach = 0; coach < getSong(ident).getInt("coaches"); coach++) {
					getMoves(ident, coach);
				}
			}
		} catch (JSONException e) {
			throw new IOException("Bad data in " + dataDir + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The data folder: -Dstandin.data=..., else stubs/standin/data in the working directory or
	 * the nearest parent that has one.
	 */
	public static File findDataDir() {
		String property = System.getProperty("standin.data");
		if (property != null && property.length() > 0) {
			return new File(property);
		}
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null) {
			File candidate = new File(dir, "stubs/standin/data");
			if (new File(candidate, "songs.json").isFile()) {
				return candidate;
			}
			dir = dir.getParentFile();
		}
		throw new IllegalStateException("stubs/standin/data not found from " + System.getProperty("user.dir") + "; set -Dstandin.data");
	}

	public List<String> getSongIds() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < songs.length(); i++) {
			ids.add(songs.optJSONObject(i).optString("id"));
		}
		return ids;
	}

	/** A copy of the song's entry in songs.json, or null. */
	public JSONObject getSong(String ident) {
		for (int i = 0; i < songs.length(); i++) {
			JSONObject song = songs.optJSONObject(i);
			if (song.optString("id").equals(ident)) {
				return copy(song);
			}
		}
		return null;
	}

	/** songs/published: each song with base (<cdn>/songs/<Ident>) and app_avatars (<cdn>/avatars). */
	public JSONArray publishedSongs(String cdnUrl) throws JSONException {
		JSONArray published = new JSONArray();
		for (int i = 0; i < songs.length(); i++) {
			JSONObject song = copy(songs.getJSONObject(i));
			song.put("base", cdnUrl + "/songs/" + song.getString("id"));
			song.put("app_avatars", cdnUrl + "/avatars");
			published.put(song);
		}
		return published;
	}

	/** categories/published: {version, categories[{id, name, trackingId, songs, pos, freeToPlay}]}. */
	public JSONObject publishedCategories() {
		return copy(categories);
	}

	/** Offers sold for money: houston offers/primary. */
	public JSONArray primaryOffers() {
		return copyArray(offers.optJSONArray("primary"));
	}

	/** Songs sold for coins: houston offers/secondary. */
	public JSONArray secondaryOffers() {
		return copyArray(offers.optJSONArray("secondary"));
	}

	/** The moves of a coach: [{name, time (ms), duration (ms), goldMove?}]. */
	public JSONArray getMoves(String ident, int coach) throws IOException, JSONException {
		return new JSONArray(read(new File(dataDir, "moves/" + ident + "_moves" + coach + ".json")));
	}

	/** The song's bundle.zip, or null for an unknown song. */
	public byte[] getBundle(String ident) throws IOException {
		if (getSong(ident) == null) {
			return null;
		}
		byte[] bundle = bundles.get(ident);
		if (bundle == null) {
			bundle = buildBundle(ident);
			bundles.put(ident, bundle);
		}
		return bundle;
	}

	/**
	 * Entries at the root, as the app unzips them into dlc/<Ident>: <ident>_coach_<n>[@2x].png,
	 * <ident>_thumb[@2x].jpg, <ident>_cover[@2x].jpg (ident in lower case),
	 * moves/<Ident>_moves<coach>.json, classifiers_WIIU/<move>.msm.
	 */
	private byte[] buildBundle(String ident) throws IOException {
		try {
			JSONObject song = getSong(ident);
			int coaches = song.getInt("coaches");
			String image = ident.toLowerCase(Locale.ENGLISH);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (int n = 1; n <= coaches; n++) {
				int colour = PlaceholderImages.colourFor(ident, n);
				put(zip, image + "_coach_" + n + ".png", PlaceholderImages.png(128, 256, colour));
				put(zip, image + "_coach_" + n + "@2x.png", PlaceholderImages.png(256, 512, colour));
			}
			int colour = PlaceholderImages.colourFor(ident, 0);
			put(zip, image + "_thumb.jpg", PlaceholderImages.jpg(128, 128, colour));
			put(zip, image + "_thumb@2x.jpg", PlaceholderImages.jpg(256, 256, colour));
			put(zip, image + "_cover.jpg", PlaceholderImages.jpg(256, 256, colour));
			put(zip, image + "_cover@2x.jpg", PlaceholderImages.jpg(512, 512, colour));
			Set<String> moveNames = new LinkedHashSet<String>();
			for (int coach = 0; coach < coaches; coach++) {
				JSONArray moves = getMoves(ident, coach);
				put(zip, "moves/" + ident + "_moves" + coach + ".json", moves.toString().getBytes(StandardCharsets.UTF_8));
				for (int i = 0; i < moves.length(); i++) {
					moveNames.add(moves.getJSONObject(i).getString("name"));
				}
			}
			for (String move : moveNames) {
				put(zip, "classifiers_WIIU/" + move + ".msm", ("standin classifier " + ident + "-" + move + "\n").getBytes(StandardCharsets.UTF_8));
			}
			zip.close();
			return bytes.toByteArray();
		} catch (JSONException e) {
			throw new IOException("Bad song data for " + ident + ": " + e.getMessage(), e);
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static JSONObject copy(JSONObject object) {
		try {
			return new JSONObject(object.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONArray copyArray(JSONArray array) {
		try {
			return array == null ? new JSONArray() : new JSONArray(array.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

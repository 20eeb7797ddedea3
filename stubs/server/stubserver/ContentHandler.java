// Replacement for the content backend (p=getUpdate, checkUpdate, getFoto): answers computed from the request and stubs/data/categorie.json, schede.json and photos/.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Records carry "modificato" (change time) or "cancellato" (deletion time), as "yyyy-MM-dd HH:mm:ss"
 * or as a number of days from today (that day at 00:00:00). A reply holds what changed after the
 * request's "after". Dates sent to the app: a number is that many days from today, "MM-dd" a day
 * of the current year.
 */
class ContentHandler implements HttpHandler {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final File PHOTOS = new File(StubServer.DATA, "photos");
	/** Keys of a data record that are not sent as they are. */
	private static final List<String> META = Arrays.asList("modificato", "cancellato", "categorie", "link", "orari", "gallerie");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String p = query.get("p");
		// a test makes a page fail as a backend in trouble would: System property stubserver.fail=<p>
		if (p.equals(System.getProperty("stubserver.fail"))) {
			StubServer.reply(exchange, 503, "text/plain", "unavailable");
			return;
		}
		if ("getFoto".equals(p) && query.containsKey("image")) {
			File photo = new File(PHOTOS, query.get("image"));
			if (photo.isFile()) {
				String type = photo.getName().endsWith(".png") ? "image/png" : "image/jpeg";
				StubServer.reply(exchange, 200, type, Files.readAllBytes(photo.toPath()));
			} else {
				StubServer.reply(exchange, 404, "text/plain", "no photo " + query.get("image"));
			}
			return;
		}
		LocalDateTime after = after(query.get("after"));
		JsonArray categories = read("categorie.json");
		JsonArray entities = read("schede.json");
		if ("getUpdate".equals(p)) {
			StubServer.reply(exchange, 200, "application/json", GSON.toJson(update(after, categories, entities)));
		} else if ("checkUpdate".equals(p)) {
			JsonObject update = update(after, categories, entities);
			boolean changed = false;
			for (Map.Entry<String, JsonElement> list : update.entrySet()) {
				changed |= list.getValue().getAsJsonArray().size() > 0;
			}
			LocalDateTime last = LocalDateTime.MIN;
			for (JsonElement record : concat(categories, entities)) {
				JsonObject object = record.getAsJsonObject();
				LocalDateTime time = time(object.has("cancellato") ? object.get("cancellato") : object.get("modificato"));
				last = time.isAfter(last) ? time : last;
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("size", GSON.toJson(update).getBytes(StandardCharsets.UTF_8).length);
			reply.addProperty("update", changed);
			reply.addProperty("image_size", zip(photos(after, entities)).length);
			reply.addProperty("last_published_version", last.format(TIME));
			reply.addProperty("must_update", false);
			StubServer.reply(exchange, 200, "application/json", GSON.toJson(reply));
		} else {
			StubServer.reply(exchange, 200, "application/zip", zip(photos(after, entities)));
		}
	}

	/**
	 * The app replaces all its categories when the list is not empty, so every category goes out
	 * when any of them changed. An entity goes out with all its relation rows, which the app
	 * rewrites for it.
	 */
	private static JsonObject update(LocalDateTime after, JsonArray categories, JsonArray entities) {
		JsonArray categorie = new JsonArray();
		for (JsonElement category : categories) {
			if (time(category.getAsJsonObject().get("modificato")).isAfter(after)) {
				for (JsonElement c : categories) {
					categorie.add(strip(c.getAsJsonObject()));
				}
				break;
			}
		}
		JsonArray schede = new JsonArray();
		JsonArray categorieSchede = new JsonArray();
		JsonArray schedeLink = new JsonArray();
		JsonArray orari = new JsonArray();
		JsonArray gallerie = new JsonArray();
		JsonArray daCancellare = new JsonArray();
		for (JsonElement element : entities) {
			JsonObject entity = element.getAsJsonObject();
			JsonElement id = entity.get("id");
			if (entity.has("cancellato")) {
				if (time(entity.get("cancellato")).isAfter(after)) {
					daCancellare.add(id);
				}
				continue;
			}
			if (!time(entity.get("modificato")).isAfter(after)) {
				continue;
			}
			JsonObject scheda = strip(entity);
			for (String key : new String[] {"evento_dal", "evento_al"}) {
				if (scheda.has(key)) {
					scheda.addProperty(key, day(scheda.get(key)));
				}
			}
			schede.add(scheda);
			for (JsonElement category : list(entity, "categorie")) {
				JsonObject row = new JsonObject();
				row.add("id_categoria", category);
				row.add("id_scheda", id);
				categorieSchede.add(row);
			}
			for (JsonElement related : list(entity, "link")) {
				JsonObject row = new JsonObject();
				row.add("id_scheda", id);
				row.add("link_scheda", related);
				schedeLink.add(row);
			}
			for (JsonElement schedule : list(entity, "orari")) {
				JsonObject row = new JsonObject();
				row.add("id_scheda", id);
				for (Map.Entry<String, JsonElement> field : schedule.getAsJsonObject().entrySet()) {
					row.add(field.getKey(), field.getValue());
				}
				row.addProperty("dal", day(row.get("dal")));
				row.addProperty("al", day(row.get("al")));
				row.addProperty("ampiezza_periodo", ChronoUnit.DAYS.between(LocalDate.parse(row.get("dal").getAsString()), LocalDate.parse(row.get("al").getAsString())) + 1);
				orari.add(row);
			}
			int ordinamento = 0;
			for (JsonElement image : list(entity, "gallerie")) {
				JsonObject row = new JsonObject();
				row.add("id_scheda", id);
				row.add("immagine", image);
				row.addProperty("ordinamento", ++ordinamento);
				gallerie.add(row);
			}
		}
		JsonObject update = new JsonObject();
		update.add("categorie", categorie);
		update.add("schede", schede);
		update.add("categorie_schede", categorieSchede);
		update.add("schede_link", schedeLink);
		update.add("orari", orari);
		update.add("gallerie", gallerie);
		update.add("da_cancellare", daCancellare);
		return update;
	}

	/** The photos (main and gallery) of the entities changed after the given time. */
	private static Set<String> photos(LocalDateTime after, JsonArray entities) {
		Set<String> names = new LinkedHashSet<String>();
		for (JsonElement element : entities) {
			JsonObject entity = element.getAsJsonObject();
			if (!entity.has("cancellato") && time(entity.get("modificato")).isAfter(after)) {
				if (entity.has("foto")) {
					names.add(entity.get("foto").getAsString());
				}
				for (JsonElement image : list(entity, "gallerie")) {
					names.add(image.getAsString());
				}
			}
		}
		return names;
	}

	private static byte[] zip(Set<String> names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			File photo = new File(PHOTOS, name);
			if (photo.isFile()) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(photo.toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static JsonObject strip(JsonObject record) {
		JsonObject copy = new JsonObject();
		for (Map.Entry<String, JsonElement> field : record.entrySet()) {
			if (!META.contains(field.getKey())) {
				copy.add(field.getKey(), field.getValue());
			}
		}
		return copy;
	}

	private static JsonArray list(JsonObject record, String key) {
		return record.has(key) ? record.getAsJsonArray(key) : new JsonArray();
	}

	private static JsonArray concat(JsonArray a, JsonArray b) {
		JsonArray all = new JsonArray();
		all.addAll(a);
		all.addAll(b);
		return all;
	}

	/** "yyyy-MM-dd HH:mm:ss" or a bare date; none means from the beginning. */
	private static LocalDateTime after(String after) {
		if (after == null || after.trim().length() == 0) {
			return LocalDateTime.MIN;
		}
		after = after.trim();
		return LocalDateTime.parse(after.length() == 10 ? after + " 00:00:00" : after, TIME);
	}

	private static LocalDateTime time(JsonElement value) {
		if (value == null) {
			return LocalDateTime.MIN;
		}
		JsonPrimitive primitive = value.getAsJsonPrimitive();
		if (primitive.isNumber()) {
			return LocalDate.now().plusDays(primitive.getAsInt()).atStartOfDay();
		}
		return LocalDateTime.parse(primitive.getAsString(), TIME);
	}

	private static String day(JsonElement value) {
		JsonPrimitive primitive = value.getAsJsonPrimitive();
		if (primitive.isNumber()) {
			return LocalDate.now().plusDays(primitive.getAsInt()).toString();
		}
		String day = primitive.getAsString();
		return day.length() == 5 ? LocalDate.now().getYear() + "-" + day : day;
	}

	private static JsonArray read(String name) throws IOException {
		Reader reader = new InputStreamReader(Files.newInputStream(new File(StubServer.DATA, name).toPath()), StandardCharsets.UTF_8);
		try {
			return JsonParser.parseReader(reader).getAsJsonArray();
		} finally {
			reader.close();
		}
	}
}

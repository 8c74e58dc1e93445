package io.github.evmefen.snappyblocks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The whole config, stored as one JSON file. */
public final class Config {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The path is resolved when the class initialises, which calls SnappyBlocks.platform() at that
	 * point.
	 */
	private static final Path FILE = SnappyBlocks.platform().configDir().resolve("snappy_blocks.json");

	// GENERAL
	public boolean enabled = true;

	// PLACEMENT
	public boolean pop = true; // place pop
	/** The place pop's shape, picked by name. */
	public String popStyle = "pop";
	public int popSpeed = 100;
	public boolean pulse = true;
	public String pulseStyle = "pulse";
	public int pulseSpeed = 100;
	/** 25-200. */
	public int pulseStrength = 100;

	// MINING
	public boolean burst = true; // break fragments
	public String breakStyle = "burst";
	public int breakSpeed = 100;
	public int breakStrength = 100; // 25-200
	public boolean chips = true;
	public String placeEffect = "off";
	/** The place effect's strength, 25-200. */
	public int placeStrength = 100;
	public boolean cubes = false;

	// DROPS
	public boolean items = true; // item landing physics
	public boolean pickup = true; // pickup flight curves
	/** Which physics lands a dropped item, picked by name. */
	public String landingStyle = "slime";

	// GLOBAL
	public int intensity = 100;
	/** Scales every effect's amplitude down to 30%. */
	public boolean calm = false;

	/** Tuning values by key, filled in from Tune.DEFAULTS. */
	public Map<String, Double> tune = new LinkedHashMap<>(Tune.DEFAULTS);

	private static Config current = new Config();
	/**
	 * -1 means no write of ours has been seen, so the first poll on an existing file reloads it.
	 */
	private static long stamp = -1;
	private static int poll;

	public static Config get() {
		return current;
	}

	static void load() {
		/* The file is parsed on its own first, so keys this class does not know are kept when it is written back. */
		JsonObject raw = new JsonObject();
		try {
			if (Files.exists(FILE)) {
				JsonElement e = JsonParser.parseString(Files.readString(FILE));
				// A file holding an array or a bare value is treated as an empty object.
				if (e.isJsonObject()) raw = e.getAsJsonObject();
			}
		} catch (IOException | RuntimeException e) {
			SnappyBlocks.LOG.warn("Snappy Blocks: config unreadable, using defaults ({})", e.toString());
		}
		Config c;
		try {
			// Gson builds through the no-arg constructor, so keys absent from the file keep the
			// defaults declared above.
			c = GSON.fromJson(raw, Config.class);
		} catch (RuntimeException e) {
			/* A value that cannot be coerced to its field's type: start from defaults. */
			SnappyBlocks.LOG.warn("Snappy Blocks: config has a bad value, using defaults ({})", e.toString());
			c = new Config();
		}
		/* Clamp hand-edited values into their ranges. */
		c.intensity = Math.clamp(c.intensity, 50, 150);
		c.placeStrength = Math.clamp(c.placeStrength, 25, 200);
		c.breakStrength = Math.clamp(c.breakStrength, 25, 200);
		c.pulseStrength = Math.clamp(c.pulseStrength, 25, 200);
		c.pulseSpeed = Math.clamp(c.pulseSpeed, 25, 150);
		c.popSpeed = Math.clamp(c.popSpeed, 40, 150);
		c.breakSpeed = Math.clamp(c.breakSpeed, 50, 150);
		if (c.tune == null) c.tune = new LinkedHashMap<>();
		// User values are kept. A key stored as null is refilled, because putIfAbsent treats null
		// as absent. Keys not in DEFAULTS stay in the map.
		for (Map.Entry<String, Double> e : Tune.DEFAULTS.entrySet()) c.tune.putIfAbsent(e.getKey(), e.getValue());
		current = c;
		// Writing back right after loading adds any newly introduced default keys to the file.
		write(c, raw);
	}

	public static synchronized void save() {
		/* The same merge load makes, so unknown keys in the file survive the save. */
		JsonObject raw = new JsonObject();
		try {
			if (Files.exists(FILE)) {
				JsonElement e = JsonParser.parseString(Files.readString(FILE));
				if (e.isJsonObject()) raw = e.getAsJsonObject();
			}
		} catch (IOException | RuntimeException ignored) {
		}
		current.intensity = Math.clamp(current.intensity, 50, 150);
		current.placeStrength = Math.clamp(current.placeStrength, 25, 200);
		current.breakStrength = Math.clamp(current.breakStrength, 25, 200);
		current.pulseStrength = Math.clamp(current.pulseStrength, 25, 200);
		current.pulseSpeed = Math.clamp(current.pulseSpeed, 25, 150);
		current.popSpeed = Math.clamp(current.popSpeed, 40, 150);
		current.breakSpeed = Math.clamp(current.breakSpeed, 50, 150);
		write(current, raw);
	}

	/** Known keys from the object, unknown keys kept from the file. */
	private static void write(Config c, JsonObject raw) {
		JsonObject merged = GSON.toJsonTree(c).getAsJsonObject();
		for (String k : raw.keySet()) if (!merged.has(k)) merged.add(k, raw.get(k));

		try {
			Files.createDirectories(FILE.getParent());
			String text = GSON.toJson(merged);
			/* Write only when the text changed; the stamp then marks our own write so pollReload does not take it for an edit. */
			if (!Files.exists(FILE) || !Files.readString(FILE).equals(text)) Files.writeString(FILE, text);
			// The stamp is taken even when nothing was written, so an unchanged file never
			// triggers a reload.
			stamp = Files.getLastModifiedTime(FILE).toMillis();
		} catch (IOException e) {
			SnappyBlocks.LOG.warn("Snappy Blocks: could not write the config ({})", e.toString());
		}
	}

	/** Every 40 calls: reload when the file was changed on disk, so edits land without a restart. */
	static void pollReload() {
		// The file is checked only on every 40th call.
		if (++poll < 40) return;
		poll = 0;
		try {
			if (Files.exists(FILE) && Files.getLastModifiedTime(FILE).toMillis() != stamp) load();
		} catch (IOException ignored) {
		}
	}

	/** The scale every effect multiplies its magnitude by, with the calm multiplier folded in. */
	public double amplitude() {
		// For example, intensity 120 with calm on gives 1.2 × 0.3 = 0.36.
		return (intensity / 100.0) * (calm ? 0.3 : 1.0);
	}
}

// Stand-in for Fabric Loader (fabric-loader is not served by any registry here): the game and config folders, and
// the mods found by their fabric.mod.json on the class path, with their versions and client entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.put(mod.get("id").getAsString(), mod);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
    }

    /** The loader, its game folder from the fabric.gameDir property (the game stand-in sets it from --gameDir). */
    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader(Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath());
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject mod = mods.get(id);
        if (mod == null) return Optional.empty();
        String version = mod.get("version").getAsString();
        return Optional.of(() -> () -> () -> version);
    }

    /** A new instance of every entrypoint class of this kind that the mods name. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                try {
                    out.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not start entrypoint " + name, e);
                }
            }
        }
        return out;
    }
}

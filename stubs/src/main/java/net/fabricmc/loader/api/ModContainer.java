// Stand-in for Fabric Loader's ModContainer (no registry serves Fabric Loader): one mod's
// fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

public final class ModContainer {
    private final JsonObject json;

    ModContainer(JsonObject json) {
        this.json = json;
    }

    public ModMetadata getMetadata() {
        return new ModMetadata() {
            @Override public String getId() { return json.get("id").getAsString(); }
            @Override public String getName() { return json.has("name") ? json.get("name").getAsString() : getId(); }
            // A missing version gives "0" here; Fabric Loader refuses a fabric.mod.json without
            // one and returns a Version object, not a string.
            @Override public String getVersion() { return json.has("version") ? json.get("version").getAsString() : "0"; }
        };
    }

    /** The entrypoint classes this mod names under a key, such as "client" or "modmenu". */
    public java.util.List<String> getEntrypoints(String key) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has(key)) {
            json.getAsJsonObject("entrypoints").getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }
}

// Stand-in for Minecraft's Identifier (no registry serves Minecraft): a namespace and a path.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String s) {
        Identifier id = tryParse(s);
        if (id == null) throw new IllegalArgumentException("Bad identifier: " + s);
        return id;
    }

    /** "ns:path", or "path" in the minecraft namespace; null when either part has a bad character. */
    public static Identifier tryParse(String s) {
        int colon = s.indexOf(':');
        // Here ":stone" gives null, as its namespace is empty; Minecraft reads that as minecraft.
        String ns = colon < 0 ? "minecraft" : s.substring(0, colon);
        String path = s.substring(colon + 1);
        return ns.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new Identifier(ns, path) : null;
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}

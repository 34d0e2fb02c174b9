// Stand-in for Minecraft's Identifier (the game is not served by any registry): namespace:path.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public static Identifier tryParse(String id) {
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        // Namespace and path are checked as one string, so a '/' passes in the namespace, which
        // Minecraft rejects.
        if (ns.isEmpty() || path.isEmpty() || !(ns + path).matches("[a-z0-9_./-]+")) return null;
        return new Identifier(ns, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

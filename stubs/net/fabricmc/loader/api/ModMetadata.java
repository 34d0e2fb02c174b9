// Stand-in for Fabric Loader's ModMetadata (fabric-loader is not served by any registry here).
package net.fabricmc.loader.api;

public interface ModMetadata {
    Version getVersion();
}

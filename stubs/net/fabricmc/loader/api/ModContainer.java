// Stand-in for Fabric Loader's ModContainer (fabric-loader is not served by any registry here).
package net.fabricmc.loader.api;

public interface ModContainer {
    ModMetadata getMetadata();
}

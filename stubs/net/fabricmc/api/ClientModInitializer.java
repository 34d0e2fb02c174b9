// Stand-in for Fabric Loader's ClientModInitializer (fabric-loader is not served by any registry here).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

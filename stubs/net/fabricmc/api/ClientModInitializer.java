/** Stand-in for Fabric Loader's ClientModInitializer (Fabric is not available here). */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

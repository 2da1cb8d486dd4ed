// Stand-in for Fabric's ClientModInitializer: the "client" entrypoint of a mod.
package net.fabricmc.api;

/** Runs once when the client starts, before the first tick. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

// Stand-in for Fabric Loader's ModMetadata (no registry serves Fabric Loader).
package net.fabricmc.loader.api;

public interface ModMetadata {
    String getId();

    String getName();

    String getVersion();
}

package io.github.evmefen.snappyblocks.platform;

import java.nio.file.Path;
import java.util.List;

/** What the mod needs from the mod loader it runs on. */
public interface Platform
{
    /**
     * The name of the mod loader this runs on.
     */
    String loader();

    Path configDir();

    boolean isModLoaded(String id);

    /** Every loaded mod. */
    List<ModInfo> mods();

    record ModInfo(String id, String name) {}
}

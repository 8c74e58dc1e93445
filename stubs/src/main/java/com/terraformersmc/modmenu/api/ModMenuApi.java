// Stand-in for Mod Menu's ModMenuApi (no registry serves Mod Menu): a mod's modmenu entrypoint.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * Abstract here, while Mod Menu gives it a default that opens no screen.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}

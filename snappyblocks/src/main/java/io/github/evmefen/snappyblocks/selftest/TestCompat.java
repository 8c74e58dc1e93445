/*
 * Forwards each client call the self-test harness needs (world creation, render-target
 * screenshots, hotbar slot selection, item drop, HUD toggling and the version name) as a one-line
 * static method, so callers such as SelfTest depend on these signatures rather than on the game's
 * own.
 */
package io.github.evmefen.snappyblocks.selftest;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Version-divergent client calls the self-test touches, isolated here so the rest of the
 * harness reads the same across game versions.
 */
final class TestCompat {
    private TestCompat() {}

    /**
     * Creates a fresh peaceful survival world with the fixed seed 42 and test-world dimensions,
     * and passes the current screen along with them.
     */
    static void createWorld(Minecraft mc, String name) {
        mc.createWorldOpenFlows()
                .createFreshLevel(
                        name,
                        new LevelSettings(
                                name,
                                GameType.SURVIVAL,
                                new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
                                true,
                                WorldDataConfiguration.DEFAULT),
                        new WorldOptions(42L, false, false),
                        WorldPresets::createTestWorldDimensions,
                        mc.gui.screen());
    }

    /**
     * SelfTest's onFrame passes a callback that queues the image on its writer pool, where the
     * image is written and then closed.
     */
    static void screenshot(RenderTarget target, Consumer<NativeImage> then) {
        Screenshot.takeScreenshot(target, then);
    }

    static void selectSlot(Player player, int slot) {
        player.getInventory().setSelectedSlot(slot);
    }

    static void drop(Minecraft mc) {
        mc.gameMode.dropItem(mc.player, false);
    }

    static void toggleHud(Minecraft mc) {
        mc.gui.hud.toggle();
    }

    /**
     * Lets a caller read back the HUD state, because toggleHud only flips it without reporting the
     * result.
     */
    static boolean hudHidden(Minecraft mc) {
        return mc.gui.hud.isHidden();
    }

    static String versionName() {
        return SharedConstants.getCurrentVersion().name();
    }
}

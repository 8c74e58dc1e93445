// Stand-in for Minecraft's Minecraft, the client (no registry serves Minecraft): one instance
// holding the level, the player, the options and the client's parts as a run sets them up.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public Player player;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui = new Gui();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public ClientPacketListener connection;
    public boolean paused;
    private final Thread thread = Thread.currentThread();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Window window = new Window();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() { return INSTANCE; }

    public boolean isPaused() { return paused; }

    /** The main thread: the one that first touched the client. */
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /**
     * A null screen just closes the open one here; Minecraft instead opens the title screen when
     * no level is loaded, or the death screen when the player is dead.
     */
    public void setScreen(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public Window getWindow() { return window; }

    public ModelManager getModelManager() { return modelManager; }

    public BlockColors getBlockColors() { return blockColors; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public ClientPacketListener getConnection() { return connection; }

    public final Font font = new Font();

    /** One client tick; nothing is simulated here, a mixin target. */
    public void tick() {}

    /** The level is replaced, or cleared with null. */
    public void updateLevelInEngines(ClientLevel level) { this.level = level; }

    /** Reads the key presses of a tick; no keys here, a mixin target. */
    public void handleKeybinds() {}
}

// Stand-in for Minecraft's client: the level, the player, key states, the open screen, the frame's
// partial tick and the entity renderers.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public static final class Options {
        public final KeyMapping keyAttack = new KeyMapping();
        public final KeyMapping keyUse = new KeyMapping();
    }

    public static final class KeyMapping {
        private boolean down;

        public boolean isDown() {
            return down;
        }

        public void setDown(boolean down) {
            this.down = down;
        }
    }

    public static final class Gui {
        private String screen;

        /** The open screen's title, or null with no screen open. */
        public String screen() {
            // Minecraft keeps the open screen as a Screen object on the client itself, not as a
            // title on the Gui.
            return screen;
        }

        public void setScreen(String screen) {
            this.screen = screen;
        }
    }

    public static final class DeltaTracker {
        private float partialTick;

        /**
         * runsNormally is ignored here; Minecraft's tracker can return a paused value when it is
         * false.
         */
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }
    }
}

package dev.floppy.mobs;

import dev.floppy.mobs.client.FloppyBodies;
import dev.floppy.mobs.client.FloppyBody;
import dev.floppy.mobs.client.FloppyDraw;
import dev.floppy.mobs.net.FloppyHits;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;

/**
 * Client entry: registers the hit handler, ticks the ragdolls, and draws them.
 */
public final class FloppyClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Wire the hit packet's handler in.
        FloppyHits.register();
        // Drive the bodies: spawn them, step the physics once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(FloppyBodies::tick);
        // Draw them through the vanilla submit pipeline.
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderContext ctx) -> {
            // The render event can fire with no level loaded, such as on the title screen; bodies
            // are cleared on the next tick then, so nothing is drawn.
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                return;
            }
            var cam = ctx.gameRenderer().mainCamera();
            // Partial tick between the last two physics steps, so bones move smoothly between
            // client ticks.
            float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Camera position is read once per frame; every bone is placed relative to it.
            double cx = cam.position().x(), cy = cam.position().y(), cz = cam.position().z();
            for (FloppyBody body : FloppyBodies.all()) {
                FloppyDraw.submit(body, ctx.submitNodeCollector(), ctx.poseStack(), cx, cy, cz, pt);
            }
        });
        FloppyLog.LOG.info("[floppy] Floppy Mobs is ready");
    }
}

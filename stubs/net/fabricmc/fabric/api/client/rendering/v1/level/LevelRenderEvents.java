// Stand-in for Fabric API's level render events; the stand-in game fires COLLECT_SUBMITS per frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS =
            new Event<>(handlers -> ctx -> handlers.forEach(h -> h.collectSubmits(ctx)));

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}

// Stand-in for Minecraft's mob: a living entity with path navigation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();

    protected Mob(EntityType<?> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    /** Stand-in for Minecraft's path navigation; the stand-in mobs never walk a path. */
    public static final class PathNavigation {
        public void stop() {
            // No path is ever followed here, so there is none to stop.
        }
    }
}

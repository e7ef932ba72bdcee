// Stand-in for Minecraft's damage source: who caused it and what struck.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(Entity causing, Entity direct) {
    public Entity getEntity() {
        return causing;
    }

    public Entity getDirectEntity() {
        return direct;
    }
}

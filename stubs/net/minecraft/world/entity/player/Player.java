// Stand-in for Minecraft's player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /**
     * Null factory: create throws here; Minecraft's player type creates null.
     */
    public static final EntityType<Player> TYPE =
            new EntityType<>(net.minecraft.resources.Identifier.withDefaultNamespace("player"), 0.6f, 1.8f, null);

    protected Player(Level level) {
        super(TYPE, level, 20f);
    }

    @Override
    public float getEyeHeight() {
        return 1.62f;
    }
}

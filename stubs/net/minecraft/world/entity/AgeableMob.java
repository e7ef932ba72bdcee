// Stand-in for Minecraft's ageable mob: a baby is half size.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    private boolean baby;

    protected AgeableMob(EntityType<?> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }

    /**
     * A plain flag here; Minecraft stores baby as a negative age.
     */
    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    @Override
    public boolean isBaby() {
        return baby;
    }

    @Override
    protected float sizeScale() {
        return baby ? 0.5f : 1f;
    }
}

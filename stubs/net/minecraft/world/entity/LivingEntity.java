// Stand-in for Minecraft's living entity: health, hurt and death timers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public int deathTime;
    public int hurtTime;
    private float health;
    private final float maxHealth;

    protected LivingEntity(EntityType<?> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(maxHealth, health));
    }

    /** Back to full health, no longer dying. */
    public void revive() {
        setHealth(maxHealth);
        deathTime = 0;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    /** Counts hurtTime down and deathTime up; a mob 20 ticks dead is removed. */
    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (health <= 0 && ++deathTime >= 20) {
            setRemoved();
        }
    }
}

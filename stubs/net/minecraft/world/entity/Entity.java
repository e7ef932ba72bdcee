// Stand-in for Minecraft's entity: id, type, position, motion, look, tags and the hiding queries
// that the mod's mixin targets.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final Set<String> tags = new HashSet<>();
    /**
     * Stays 0 for each entity until setId, unlike Minecraft, which gives every new entity a fresh
     * id.
     */
    private int id;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 look = new Vec3(0, 0, 1);
    private boolean invisible;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public Vec3 getLookAngle() {
        return look;
    }

    /** Turns the entity to look along the direction. */
    public void lookAlong(Vec3 direction) {
        Vec3 n = direction.normalize();
        if (n != Vec3.ZERO) {
            look = n;
        }
    }

    public Vec3 getEyePosition(float partialTick) {
        return position().add(0, getEyeHeight(), 0);
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85f;
    }

    protected float sizeScale() {
        return 1f;
    }

    public float getBbWidth() {
        return type.getWidth() * sizeScale();
    }

    public float getBbHeight() {
        return type.getHeight() * sizeScale();
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * Ignores the player, unlike Minecraft, where spectators and friendly-invisible teammates
     * still see the entity.
     */
    public boolean isInvisibleTo(Player player) {
        return isInvisible();
    }

    public boolean isAttackable() {
        return true;
    }

    /**
     * Minecraft's base Entity returns false here; its living entities are pickable while not
     * removed.
     */
    public boolean isPickable() {
        return !removed;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public float getPickRadius() {
        return 0f;
    }

    /** One step of the client's smoothing toward a position the server sent. */
    public void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / Math.max(1, steps);
        setPos(this.x + (x - this.x) * f, this.y + (y - this.y) * f, this.z + (z - this.z) * f);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    /** One game tick. */
    public void tick() {
        // Adds the motion with no collision, unlike Minecraft, whose base tick does not move
        // entities.
        setPos(position().add(deltaMovement.x, deltaMovement.y, deltaMovement.z));
    }
}

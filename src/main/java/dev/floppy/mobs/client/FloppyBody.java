package dev.floppy.mobs.client;

import dev.floppy.mobs.physics.FloppyPhysics;
import dev.floppy.mobs.rig.Skeleton;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * One fallen mob: its rig, its physics body, and how it is drawn.
 *
 * <p>{@link #skeleton} is kept for drawing: each bone's part, box and scale.
 */
public final class FloppyBody {
    /** The real world entity this body replaces, never the player. */
    public final int entityId;
    /**
     * Indexed in step with physics.poses: bone i is drawn at poses[i].
     */
    public final Skeleton skeleton;
    public final FloppyPhysics physics;
    public final Identifier texture;
    /** Packed ARGB tint from the mob's own model. */
    public final int tint;
    /** The cap blocks captured from the mob, or {@code null}. */
    public final SkinGrab.Caps caps;
    /** Ticks the mob has been absent; reset to 0 whenever it's found in the world. */
    public int orphan;
    /** Last-seen {@code hurtTime}, so a fresh hit (hurtTime resetting upward) can be detected. */
    public int lastHurt;
    /** nanoTime of the last applied shove, for the rate limit. */
    public long lastShove;
    /** Whether Fulton was lifting this mob as of the last tick. */
    public boolean lifting;

    public FloppyBody(int entityId, Skeleton skeleton,
                      FloppyPhysics physics, Identifier texture,
                      int tint, SkinGrab.Caps caps) {
        this.entityId = entityId;
        this.skeleton = skeleton;
        this.physics = physics;
        this.texture = texture;
        this.tint = tint;
        this.caps = caps;
    }

    /** The mob this body replaces, or {@code null} if it is not in the level. */
    public LivingEntity mob() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        // Null also when the id now belongs to an entity that is not living.
        return mc.level.getEntity(entityId) instanceof LivingEntity le ? le : null;
    }

    /** Releases the physics body. */
    public void close() {
        // A body built without physics is closed as a no-op.
        if (physics != null) {
            physics.close();
        }
    }
}

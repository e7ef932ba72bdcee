package dev.floppy.mobs.client;

import dev.floppy.mobs.FloppyLog;
import dev.floppy.mobs.net.FloppyHits;
import dev.floppy.mobs.physics.FloppyPhysics;
import dev.floppy.mobs.rig.CustomMobRigger;
import dev.floppy.mobs.rig.Skeleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The mobs we hang up and watch fall apart, and the glue that keeps them in step while they do.
 *
 * <p>{@link #tick} runs once a client tick and does four things. It takes on any new mob that went
 * down (under Fulton, only the ones it put to sleep). It holds a body to the mob it replaced,
 * pinning the mob to the body's feet on the ground and moving the body with the mob while Fulton
 * lifts it. It pushes bodies back when something hits, both from the server's hit message and
 * from a local look-raycast. And it lets go of a body whose mob has gone.
 *
 * <p>Skeletons are rigged once per mob type (babies apart) and kept.
 */
public final class FloppyBodies {

    /** Fulton's sleep tag. */
    private static final String ASLEEP = "fulton_asleep";

    /**
     * Touched only from the client thread (tick and render), so a plain list serves; removal goes
     * through the iterator in tick.
     */
    private static final List<FloppyBody> BODIES = new ArrayList<>();
    /** The mobs that are currently a ragdoll, so the renderer hides them. */
    private static final Set<Integer> HIDDEN = ConcurrentHashMap.newKeySet();
    /** One skeleton per mob type, built once and kept. */
    private static final ConcurrentHashMap<String, Skeleton> SKELETONS = new ConcurrentHashMap<>();

    /**
     * 250 ms, so a held key or a repeated hurt cannot stack impulses within one burst.
     */
    private static final long SHOVE_GAP = 250_000_000L; // ns between shoves
    private static final double HIT_XZ = 16.0;          // horizontal shove speed
    private static final double HIT_Y = 10.0;           // a little lift with the shove

    /**
     * Previous key states, so punch and grab fire once per press, not every tick the key is held.
     */
    private static boolean attackWasDown;
    private static boolean useWasDown;

    private FloppyBodies() {}

    /** True while this mob has been replaced by a body. The renderer hides it. */
    public static boolean hidden(int entityId) {
        return HIDDEN.contains(entityId);
    }

    /** True while Fulton is lifting this mob. */
    public static boolean lifted(int entityId) {
        // Linear scan; the first body with this id answers.
        for (FloppyBody body : BODIES) {
            if (body.entityId == entityId) {
                return body.lifting;
            }
        }
        return false;
    }

    public static List<FloppyBody> all() {
        return BODIES;
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }
        // 1. Apply the hits the server reported.
        FloppyHits.drain();
        // 2. Turn any newly fallen mob into a body.
        for (Entity entity : level.entitiesForRendering()) {
            // Players never become bodies, local or remote.
            if (!(entity instanceof LivingEntity living) || entity instanceof Player) {
                continue;
            }
            // One body per entity id; a mob already replaced is skipped.
            if (BODIES.stream().anyMatch(b -> b.entityId == entity.getId())) {
                continue;
            }
            if (shouldFlop(living)) {
                spawn(level, living);
            }
        }
        // 3. Keep every body on its mob, or let it go.
        for (Iterator<FloppyBody> it = BODIES.iterator(); it.hasNext(); ) {
            FloppyBody body = it.next();
            // Null once the mob unloads or is removed; the body is then counted as orphaned below.
            Entity e = level.getEntity(body.entityId);
            boolean removed = false;
            LivingEntity mob = null;
            boolean wasLifting = body.lifting;
            if (e instanceof LivingEntity living) {
                // Under Fulton a mob can be alive yet asleep; it counts as down until both death
                // and sleep are over.
                boolean awake = living.isAlive() && living.deathTime <= 0 && !asleep(living);
                if (awake) {
                    // The real mob stands again. Drop the ragdoll.
                    living.setInvisible(false);
                    drop(body);
                    it.remove();
                    removed = true;
                } else {
                    body.orphan = 0;
                    living.setInvisible(true);
                    mob = living;
                    // Lifted by Fulton: the body follows the mob instead of being pinned to the ground.
                    body.lifting = rising(living);
                    // Only a grounded body takes the hit.
                    if (!body.lifting && living.hurtTime > body.lastHurt) {
                        // hurtTime rises afresh on a new hit, so an increase over the last seen
                        // value marks one hit, and only one shove.
                        shoveFrom(mc, living, body, -1); // no particular part
                    }
                    body.lastHurt = living.hurtTime;
                }
            } else if (++body.orphan > 120) {
                // The mob has been gone too long; let the body go.
                drop(body);
                it.remove();
                removed = true;
            }
            // A removed body has just been closed, so it must not be stepped.
            if (!removed && body.physics != null) {
                if (body.lifting && mob != null) {
                    // Carried: the body follows the mob as it is lifted.
                    body.physics.carryTo(mob.getX(), mob.getY(), mob.getZ());
                } else {
                    // The lift just ended, so let go of the carry.
                    if (wasLifting) {
                        // Without this the body would stay held at the last carry point after
                        // Fulton lets go.
                        body.physics.releaseCarry();
                    }
                    // On the ground: refresh the floor under it and step.
                    body.physics.refreshGround(level);
                    // 0.05 s, one tick at 20 ticks a second.
                    body.physics.step(0.05F);
                    // Keep the hidden mob at the body's feet.
                    if (mob != null && !body.lifting) {
                        Vec3 f = body.physics.feet();
                        if (f != null) {
                            // Keeps the hidden mob, and so its server-side tracking point, with
                            // the ragdoll instead of where it fell.
                            mob.setPos(f);
                            mob.setDeltaMovement(Vec3.ZERO);
                        }
                    }
                }
            }
        }
        // 4. Raycast punches and grabs, on the key press only.
        punch(mc);
        grab(mc);
    }

    /**
     * Shoves {@code entityId}'s body with the given impulse. A no-op if that mob isn't a ragdoll here.
     */
    public static void knock(int entityId, double ix, double iy, double iz) {
        // Only the first matching body is shoved; the impulse ignores HIT_XZ and HIT_Y, using the
        // values given.
        for (FloppyBody body : BODIES) {
            if (body.entityId == entityId) {
                shove(body, -1, ix, iy, iz);
                return;
            }
        }
    }

    /** Forward shove when the attack key is pressed while looking at a body. */
    private static void punch(Minecraft mc) {
        boolean down = mc.player != null && mc.options.keyAttack.isDown();
        // Rising edge only: the key was up last tick and is down now.
        if (down && !attackWasDown && mc.player != null) {
            Vec3 eye = mc.player.getEyePosition(1f);
            Vec3 look = mc.player.getLookAngle();
            for (FloppyBody body : BODIES) {
                if (body.physics == null) {
                    continue;
                }
                // 6 blocks of reach; a negative result means the ray missed this body.
                int bone = body.physics.pick(eye.x, eye.y, eye.z, look.x, look.y, look.z, 6.0);
                if (bone >= 0) {
                    shove(body, bone, look.x * HIT_XZ, HIT_Y, look.z * HIT_XZ);
                    // Only the first body hit in list order is shoved, not the nearest.
                    break;
                }
            }
        }
        attackWasDown = down;
    }

    /**
     * The right-click on a body.
     *
     * <p>With Fulton's device ({@link #device}) in either hand, asks Fulton to grab the body you
     * are looking at. Otherwise, while sneaking, asks Fulton to carry it. Nothing is posed locally;
     * the request goes out as Fulton's packet.
     */
    private static void grab(Minecraft mc) {
        // An open screen blocks the grab, so clicks inside menus do not send packets.
        boolean down = mc.player != null && mc.gui.screen() == null && mc.options.keyUse.isDown();
        if (down && !useWasDown && mc.player != null) {
            Vec3 eye = mc.player.getEyePosition(1f);
            Vec3 look = mc.player.getLookAngle();
            boolean device = device(mc.player.getMainHandItem()) || device(mc.player.getOffhandItem());
            for (FloppyBody body : BODIES) {
                // A body Fulton is already lifting cannot be grabbed again.
                if (body.physics == null || body.lifting) {
                    continue;
                }
                int bone = body.physics.pick(eye.x, eye.y, eye.z,
                        look.x, look.y, look.z, 5.5);
                if (bone >= 0) {
                    Vec3 p = body.physics.point(bone);
                    if (device) {
                        // The picked bone's world point goes along, so the grab attaches where the
                        // player aimed.
                        sendFulton("RagdollGrabC2S", body.entityId, p);
                        FloppyLog.LOG.info("[floppy] fulton grab {}", body.entityId);
                    } else if (mc.player.isShiftKeyDown()) {
                        sendFulton("RagdollCarryC2S", body.entityId, p);
                        FloppyLog.LOG.info("[floppy] fulton carry {}", body.entityId);
                    }
                    break;
                }
            }
        }
        useWasDown = down;
    }

    /** Is this Fulton's device item? */
    private static boolean device(ItemStack stack) {
        // Any item is checked by its registry id; both namespace and path must match.
        Identifier id = stack.getItem().builtInRegistryHolder().key().identifier();
        return id != null && "fulton".equals(id.getNamespace())
                && "fulton_device".equals(id.getPath());
    }

    /**
     * Builds one of Fulton's {@code Packets$} payloads by name and sends it, so Fulton stays an
     * optional dependency. Any failure, including Fulton being absent, is logged.
     */
    private static void sendFulton(String type, int entityId, Vec3 p) {
        try {
            // Looked up by name, so this class loads without Fulton present; a missing class lands
            // in the catch.
            Class<?> klass = Class.forName("dev.fulton.motherbase.net.Packets$" + type);
            Object payload = klass
                    .getDeclaredConstructor(int.class, double.class, double.class, double.class)
                    .newInstance(entityId, p.x, p.y, p.z);
            // Sent only if the connection accepts this payload type, such as when the server also
            // runs Fulton.
            if (payload instanceof CustomPacketPayload cp
                    && ClientPlayNetworking.canSend(cp.type())) {
                ClientPlayNetworking.send(cp);
            }
        } catch (Throwable t) {
            FloppyLog.LOG.error("[floppy] fulton click did not send", t);
        }
    }

    /**
     * Whether Fulton reports this mob as being lifted, read by reflection; false without Fulton or
     * on any failure.
     */
    private static boolean rising(LivingEntity living) {
        try {
            Class<?> access = Class.forName("dev.fulton.motherbase.extract.AsleepAccess");
            if (!access.isInstance(living)) {
                return false;
            }
            var m = access.getMethod("fulton$isLifted");
            return Boolean.TRUE.equals(m.invoke(living));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Shoves the body away from the player; along the player's look if they stand on it. */
    private static void shoveFrom(Minecraft mc, LivingEntity mob, FloppyBody body, int bone) {
        if (body.physics == null || mc.player == null) {
            return;
        }
        Vec3 from = mob.position().subtract(mc.player.position());
        double len = from.length();
        // A player standing at the mob's position gives no direction, so the look vector is used
        // instead.
        Vec3 dir = len < 0.01
                ? mc.player.getLookAngle()
                : from.scale(1.0 / len);
        // Vertical speed is always HIT_Y; only the horizontal part follows the direction.
        shove(body, bone, dir.x * HIT_XZ, HIT_Y, dir.z * HIT_XZ);
    }

    /** Shoves the body, at most once per {@link #SHOVE_GAP}. */
    private static void shove(FloppyBody body, int bone, double dx, double dy, double dz) {
        if (body.physics == null) {
            return;
        }
        // nanoTime is monotonic, so changes to the wall clock cannot break the gap.
        long now = System.nanoTime();
        if (now - body.lastShove < SHOVE_GAP) {
            return;
        }
        body.lastShove = now;
        body.physics.shove(bone, dx, dy, dz);
        FloppyLog.LOG.info("[floppy] shoved {}", body.entityId);
    }

    /** Replaces {@code mob} with a ragdoll built from its type's cached skeleton. */
    private static void spawn(ClientLevel level, LivingEntity mob) {
        // A baby is rigged apart from its adult type, so it is keyed separately.
        boolean baby = mob.isBaby();
        // Example: a baby of some type is keyed as the type's string followed by "/baby".
        String key = mob.getType().toString() + (baby ? "/baby" : "");
        // A failed rig caches null? computeIfAbsent stores nothing for null, so rigging is retried
        // on the next fall.
        Skeleton skeleton = SKELETONS.computeIfAbsent(key,
                k -> CustomMobRigger.rig(mob.getType(), level, baby));
        // Fewer than two bones gives no joint to flop, so the mob keeps its own model.
        if (skeleton == null || skeleton.bones == null || skeleton.bones.size() < 2) {
            return;
        }
        // Stop navigation only once we know we're falling apart.
        if (mob instanceof Mob m) {
            m.getNavigation().stop();
        }
        SkinGrab.Look look = SkinGrab.of(mob);
        // Throw the body along the mob's motion, nudged forward along its facing and started downward.
        Vec3 v = mob.getDeltaMovement();
        Vec3 face = mob.getLookAngle();
        FloppyPhysics physics;
        try {
            physics = FloppyPhysics.create(skeleton,
                    mob.getX(), mob.getY(), mob.getZ(),
                    v.x * 4.0 + face.x * 3.0, v.y * 4.0 - 4.0, v.z * 4.0 + face.z * 3.0);
            if (physics != null) {
                physics.refreshGround(level);
                // Settles the body before its first drawn frame.
                physics.warmup();
            }
        } catch (Throwable t) {
            // A body that can't be built leaves the mob as it is.
            FloppyLog.LOG.error("[floppy] {} kept its own model; the ragdoll did not build",
                    mob.getType(), t);
            return;
        }
        if (physics == null || physics.poses == null) {
            FloppyLog.LOG.info("[floppy] {} kept its own model; physics was not ready",
                    mob.getType());
            return;
        }
        FloppyBody body = new FloppyBody(mob.getId(), skeleton, physics,
                look.texture() != null ? look.texture() : skeleton.texture,
                look.tint(), look.caps());
        BODIES.add(body);
        // Added only after a successful build, so a failed build never hides a mob.
        HIDDEN.add(mob.getId());
        // Hide the real mob immediately.
        mob.setInvisible(true);
        FloppyLog.LOG.info("[floppy] {} fell apart ({})", mob.getType(), skeleton.bones.size());
    }

    /**
     * Whether this mob should be replaced with a body.
     *
     * <p>With Fulton installed, only a mob it put to sleep; without it, a mob that is dying or dead.
     */
    private static boolean shouldFlop(LivingEntity mob) {
        // With Fulton, dying mobs are not taken; only sleeping ones are.
        if (withFulton()) {
            return asleep(mob);
        }
        return mob.deathTime > 0 || !mob.isAlive();
    }

    private static boolean withFulton() {
        try {
            return FabricLoader.getInstance().isModLoaded("fulton");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Is this mob asleep under Fulton, by tag or by its accessor? */
    private static boolean asleep(LivingEntity mob) {
        // The tag is checked first; the reflective accessor is only a fallback.
        if (mob.entityTags().contains(ASLEEP)) {
            return true;
        }
        try {
            Class<?> access = Class.forName("dev.fulton.motherbase.extract.AsleepAccess");
            if (!access.isInstance(mob)) {
                return false;
            }
            var m = access.getMethod("fulton$isTranqAsleep");
            return Boolean.TRUE.equals(m.invoke(mob));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void drop(FloppyBody body) {
        HIDDEN.remove(body.entityId);
        body.close();
    }

    /**
     * Called when the level is gone; every physics body is closed so none outlives the world.
     */
    private static void clear() {
        for (FloppyBody body : BODIES) {
            body.close();
        }
        BODIES.clear();
        HIDDEN.clear();
    }
}

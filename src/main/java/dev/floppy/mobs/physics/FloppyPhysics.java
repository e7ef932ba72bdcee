package dev.floppy.mobs.physics;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.RotationOrder;
import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.joints.New6Dof;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Matrix3f;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.system.JmeSystem;
import com.jme3.system.NativeLibraryLoader;
import com.jme3.system.Platform;

import jme3utilities.MyString;
import jme3utilities.math.MyQuaternion;

import dev.floppy.mobs.FloppyLog;
import dev.floppy.mobs.rig.Bone;
import dev.floppy.mobs.rig.JointLimits;
import dev.floppy.mobs.rig.Skeleton;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The active physics world: one rigid body per bone linked by constrained 6-DoF joints, simulated by Bullet and
 * rendered between the last two transforms. Gravity decides where every limb settles, joints keep the ragdoll whole,
 * and the ground is built from the terrain itself so the body rests on blocks.
 */
public final class FloppyPhysics {
    /** Libbulletjme's SpRelease native for each platform, where its native jars hold it. */
    private static final Map<Platform, String> LIBRARIES = Map.of(
            Platform.Linux64, "native/linux/x86_64/libbulletjme.so",
            Platform.Linux_ARM64, "native/linux/arm64/libbulletjme.so",
            Platform.Windows64, "native/windows/x86_64/bulletjme.dll");

    private static boolean nativesReady;
    private static boolean nativesFailed;

    /** Ticks of motion below threshold before the ragdoll is allowed to sleep. */
    private static final int SLEEP_TICKS = 60;
    /** Speed ceiling for every bone. */
    private static final float MAX_SPEED = 18f;

    private final PhysicsSpace space;
    private final PhysicsRigidBody[] bodies;
    /** Per-bone outer radius, used to hit-test rays against the bones. */
    private final float[] radius;
    /** Per-bone collision half-extents, used to skip terrain blocks a bone already overlaps. */
    private final float[] halfX, halfY, halfZ;
    private final List<PhysicsRigidBody> ground = new ArrayList<>();
    /** Packed positions of the terrain blocks currently present as colliders. */
    private final Set<Long> groundBlocks = new HashSet<>();

    public final BonePose[] poses;

    private int stillTicks;
    private boolean sleeping;

    private FloppyPhysics(PhysicsSpace space, PhysicsRigidBody[] bodies, float[] radius, float[] halfX, float[] halfY, float[] halfZ, BonePose[] poses) {
        this.space = space;
        this.bodies = bodies;
        this.radius = radius;
        this.halfX = halfX;
        this.halfY = halfY;
        this.halfZ = halfZ;
        this.poses = poses;
    }

    /**
     * Build a ragdoll at the given render origin, flung by an initial impulse. Returns null when the natives cannot
     * load or the skeleton has no bones.
     */
    public static FloppyPhysics create(Skeleton skeleton, double ox, double oy, double oz, double vx, double vy, double vz) {
        // A failed native load is remembered, so every later call returns null at once without
        // retrying.
        if (!natives() || skeleton == null || skeleton.bones == null || skeleton.bones.isEmpty()) {
            return null;
        }
        // Broadphase bounds around the spawn origin; bodies are placed at the origin plus their
        // rest centre, so the space covers a neighbourhood rather than the whole level.
        Vector3f min = new Vector3f(-1000f, -200f, -1000f);
        Vector3f max = new Vector3f(1000f, 400f, 1000f);
        PhysicsSpace space = new PhysicsSpace(min, max, PhysicsSpace.BroadphaseType.DBVT);
        // Stronger than real gravity; wake() sets the same value per body, so the two must match.
        space.setGravity(new Vector3f(0f, -28f, 0f));

        int count = skeleton.bones.size();
        PhysicsRigidBody[] bodies = new PhysicsRigidBody[count];
        float[] radius = new float[count];
        float[] halfX = new float[count], halfY = new float[count], halfZ = new float[count];
        BonePose[] poses = new BonePose[count];
        List<New6Dof> joints = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            Bone bone = skeleton.bones.get(i);
            Vector3f half = bone.halfExtents == null ? new Vector3f(0.2f, 0.2f, 0.2f) : new Vector3f(bone.halfExtents);
            // A zero render scale counts as 1; anything else is floored at 0.02 so a box shape
            // never gets zero or negative extents.
            float scale = Math.max(0.02f, bone.renderScale == 0f ? 1f : bone.renderScale);
            half.multLocal(scale);

            BoxCollisionShape shape = new BoxCollisionShape(half);
            // Mass is floored at 0.2 because zero mass would make the bone a static body.
            PhysicsRigidBody body = new PhysicsRigidBody(shape, Math.max(0.2f, bone.mass));
            Vector3f spawn = world(bone.restCenter, ox, oy, oz);
            Quaternion restLocal = bone.restRotation == null ? new Quaternion() : new Quaternion(bone.restRotation);
            body.setPhysicsLocation(spawn);
            body.setPhysicsRotation(restLocal);
            body.setDamping(0.08f, 0.72f);
            body.setFriction(0.9f);
            body.setRestitution(0f);
            // Continuous collision detection keeps thin bones from tunnelling through blocks.
            float minHalf = Math.min(half.x, Math.min(half.y, half.z));
            body.setCcdMotionThreshold(0.05f);
            // The swept sphere stays between 0.12 and 0.28 and never exceeds the thinnest
            // half-extent once that is above 0.12.
            body.setCcdSweptSphereRadius(Math.max(0.12f, Math.min(0.28f, minHalf)));
            space.addCollisionObject(body);
            bodies[i] = body;
            // Pick radius is generous: at least 0.9 even for tiny bones, so small limbs are still
            // easy to hit.
            radius[i] = Math.max(half.length(), 0.55f) + 0.35f;
            // The 0.08 floor keeps buried() from ignoring overlaps with very thin bones.
            halfX[i] = Math.max(0.08f, half.x);
            halfY[i] = Math.max(0.08f, half.y);
            halfZ[i] = Math.max(0.08f, half.z);
            BonePose pose = new BonePose();
            pose.snap(spawn, restLocal);
            poses[i] = pose;
        }

        for (int i = 0; i < count; i++) {
            Bone bone = skeleton.bones.get(i);
            int parent = bone.parentIndex;
            // Roots and bones with an out-of-range parent get no joint and fall freely.
            if (parent < 0 || parent >= count || bodies[parent] == null) {
                continue;
            }
            // Parent and child overlap at the joint; without this they would push each other
            // apart.
            bodies[i].addToIgnoreList(bodies[parent]);
            Vector3f pivotA = localPivot(skeleton.bones.get(parent), bone.jointPivot);
            Vector3f pivotB = localPivot(bone, bone.jointPivot);
            Matrix3f relative = new Matrix3f();
            relative(skeleton.bones.get(parent).restRotation, bone.restRotation).toRotationMatrix(relative);
            // Frame B is the identity while frame A carries the rest-pose relative rotation, so
            // the joint's zero angle is the rest pose and limits are measured from it.
            New6Dof joint = new New6Dof(bodies[parent], bodies[i], pivotA, pivotB, relative, new Matrix3f(), RotationOrder.XYZ);
            space.addJoint(joint);
            joints.add(joint);
        }
        // Apply the per-bone joint limits.
        JointLimits.apply(joints, skeleton.bones);

        FloppyPhysics physics = new FloppyPhysics(space, bodies, radius, halfX, halfY, halfZ, poses);
        // Wake every bone, then apply the initial impulse to all of them.
        physics.wake();
        // -1 means no grabbed bone, so every bone gets the full velocity scaled by its own mass
        // and the body flies as one piece.
        physics.impulse(vx, vy, vz, -1);
        return physics;
    }

    /** Rebuild the colliders from the live terrain near the bones. It no-ops when the block set is unchanged. */
    public void refreshGround(ClientLevel level) {
        if (level == null || poses.length == 0) {
            return;
        }
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        for (BonePose pose : poses) {
            minX = Math.min(minX, pose.current.x);
            minY = Math.min(minY, pose.current.y);
            minZ = Math.min(minZ, pose.current.z);
            maxX = Math.max(maxX, pose.current.x);
            maxY = Math.max(maxY, pose.current.y);
            maxZ = Math.max(maxZ, pose.current.z);
        }
        // Bounds come from bone centres, not box extents; the one-block pad covers the rest.
        int x0 = (int) Math.floor(minX) - 1;
        int x1 = (int) Math.floor(maxX) + 1;
        // Scan down to six blocks below the lowest bone, clamped to the level's height range.
        int y0 = Math.max(level.getMinY(), (int) Math.floor(minY) - 6);
        int y1 = Math.min(level.getMaxY(), (int) Math.floor(maxY) + 1);
        int z0 = (int) Math.floor(minZ) - 1;
        int z1 = (int) Math.floor(maxZ) + 1;

        Set<Long> fresh = new HashSet<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // For each column, the highest solid block whose top face is no higher than the lowest bone plus a small margin.
        float bodyFloor = minY + 0.35f;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y1; y >= y0; y--) {
                    // Skips blocks whose top face is above the lowest bone plus 0.35, so the floor
                    // under each column is the support surface, not a wall beside the body.
                    if (y + 1f > bodyFloor) {
                        continue;
                    }
                    cursor.set(x, y, z);
                    if (level.getBlockState(cursor).isSolid()) {
                        fresh.add(cursor.asLong());
                        break;
                    }
                }
            }
        }
        // Every solid block in a wider box around the bones, except those a bone already overlaps.
        int lx0 = (int) Math.floor(minX) - 3;
        int lx1 = (int) Math.floor(maxX) + 3;
        int ly0 = Math.max(level.getMinY(), (int) Math.floor(minY) - 2);
        int ly1 = Math.min(level.getMaxY(), (int) Math.floor(maxY) + 2);
        int lz0 = (int) Math.floor(minZ) - 3;
        int lz1 = (int) Math.floor(maxZ) + 3;
        for (int x = lx0; x <= lx1; x++) {
            for (int y = ly0; y <= ly1; y++) {
                for (int z = lz0; z <= lz1; z++) {
                    // Adding a collider inside a bone would push it violently out, so overlapped
                    // blocks are left out of the side box; the floor pass above still may add
                    // them.
                    if (buried(x, y, z)) {
                        continue;
                    }
                    cursor.set(x, y, z);
                    if (level.getBlockState(cursor).isSolid()) {
                        fresh.add(cursor.asLong());
                    }
                }
            }
        }

        // Rebuilding and waking only when the set really differs lets a resting ragdoll stay
        // asleep across repeated calls.
        if (fresh.equals(groundBlocks)) {
            return;
        }
        groundBlocks.clear();
        groundBlocks.addAll(fresh);
        for (PhysicsRigidBody block : ground) {
            space.removeCollisionObject(block);
        }
        ground.clear();
        for (long packed : fresh) {
            int x = BlockPos.getX(packed);
            int y = BlockPos.getY(packed);
            int z = BlockPos.getZ(packed);
            // One static box per block.
            BoxCollisionShape cell = new BoxCollisionShape(new Vector3f(0.5f, 0.5f, 0.5f));
            PhysicsRigidBody block = new PhysicsRigidBody(cell, 0f);
            block.setPhysicsLocation(new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f));
            block.setFriction(1f);
            block.setRestitution(0f);
            space.addCollisionObject(block);
            ground.add(block);
        }
        // Changed ground wakes the ragdoll.
        wake();
    }

    /** Run a few steps to settle the ragdoll, then snap the poses to the result. */
    public void warmup() {
        // Six 0.05 s steps, up to four substeps each, about 0.3 s of settling before the first
        // frame.
        for (int i = 0; i < 6; i++) {
            space.update(0.05f, 4);
        }
        for (int i = 0; i < bodies.length; i++) {
            PhysicsRigidBody rb = bodies[i];
            if (rb != null) {
                rb.getPhysicsLocation(poses[i].current);
                rb.getPhysicsRotation(poses[i].currentRotation);
                // Snapping sets previous equal to current so the first rendered frame does not
                // interpolate from the spawn pose.
                poses[i].snap(poses[i].current, poses[i].currentRotation);
            }
        }
    }

    /**
     * The nearest bone struck by a ray within the given distance, or -1. The ray is tested against each bone's own
     * radius rather than the whole figure.
     */
    public int pick(double ex, double ey, double ez, double dx, double dy, double dz, double maxDistance) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0E-4) {
            return -1;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        int best = -1;
        // Starting at maxDistance means only hits closer than that count, and the nearest wins.
        double bestT = maxDistance;
        for (int i = 0; i < poses.length; i++) {
            float cx = poses[i].current.x;
            float cy = poses[i].current.y;
            float cz = poses[i].current.z;
            // t is the distance along the ray to the closest approach to the bone centre; the test
            // is a sphere of radius[i], not the box.
            double t = (cx - ex) * dx + (cy - ey) * dy + (cz - ez) * dz;
            if (t < 0 || t > maxDistance) {
                continue;
            }
            double rx = ex + dx * t - cx;
            double ry = ey + dy * t - cy;
            double rz = ez + dz * t - cz;
            float r = radius[i];
            if (rx * rx + ry * ry + rz * rz < r * r && t < bestT) {
                bestT = t;
                best = i;
            }
        }
        return best;
    }

    /** Apply a shove. The grabbed bone feels the full force; the rest of the body gets a damped echo. */
    public void shove(int boneIndex, double vx, double vy, double vz) {
        wake();
        impulse(vx, vy, vz, boneIndex);
    }

    /** Wake every bone and restore its gravity. */
    private void wake() {
        stillTicks = 0;
        sleeping = false;
        Vector3f down = new Vector3f(0f, -28f, 0f);
        for (PhysicsRigidBody rb : bodies) {
            if (rb == null) {
                continue;
            }
            rb.setEnableSleep(false);
            rb.setGravity(down);
            rb.activate(true);
        }
    }

    private void impulse(double vx, double vy, double vz, int grabbed) {
        for (int i = 0; i < bodies.length; i++) {
            PhysicsRigidBody rb = bodies[i];
            if (rb == null) {
                continue;
            }
            // Outside the grabbed bone each bone gets 85 percent of the velocity; multiplying by
            // mass makes the speed change independent of mass.
            float scale = grabbed < 0 || grabbed == i ? 1f : 0.85f;
            float mass = Math.max(0.2f, rb.getMass());
            rb.applyCentralImpulse(new Vector3f((float) vx * scale * mass, (float) vy * scale * mass, (float) vz * scale * mass));
        }
    }

    /** World position of a bone, or the feet when the index is out of range. */
    public Vec3 point(int boneIndex) {
        if (boneIndex < 0 || boneIndex >= poses.length) {
            return feet();
        }
        Vector3f p = poses[boneIndex].current;
        return new Vec3(p.x, p.y, p.z);
    }

    /**
     * Move every bone by the offset that puts the feet at the given point, giving each a small upward velocity and
     * no gravity until the next wake.
     */
    public void carryTo(double x, double y, double z) {
        Vec3 feet = feet();
        if (feet == null) {
            return;
        }
        float dx = (float) (x - feet.x);
        float dy = (float) (y - feet.y);
        float dz = (float) (z - feet.z);
        Vector3f pos = new Vector3f();
        Vector3f lift = new Vector3f(0f, 4f, 0f);
        Vector3f weightless = new Vector3f();
        for (int i = 0; i < bodies.length; i++) {
            PhysicsRigidBody rb = bodies[i];
            if (rb == null) {
                continue;
            }
            rb.getPhysicsLocation(pos);
            pos.addLocal(dx, dy, dz);
            rb.setPhysicsLocation(pos);
            // Motion is set with a teleport plus a fixed 4 up velocity each call; gravity off
            // stops the body sagging while carried.
            rb.setLinearVelocity(lift);
            // Gravity stays off while carried; releaseCarry restores it.
            rb.setGravity(weightless);
            rb.setEnableSleep(false);
            rb.activate(true);
            poses[i].current.set(pos);
            rb.getPhysicsRotation(poses[i].currentRotation);
            // Snapping removes interpolation across the teleport, which would otherwise show a
            // streak.
            poses[i].snap(poses[i].current, poses[i].currentRotation);
        }
        stillTicks = 0;
        sleeping = false;
    }

    /** Hand the ragdoll back to the solver after a carry. */
    public void releaseCarry() {
        wake();
    }

    /** Average x/z of the bones at the height of the lowest bone, or null when there are no bones. */
    public Vec3 feet() {
        if (poses.length == 0) {
            return null;
        }
        // Only x and z are averaged; y is the lowest bone centre, so feet sits under the body at
        // ground contact height.
        double lowest = Float.POSITIVE_INFINITY;
        double sx = 0, sz = 0;
        int count = 0;
        for (BonePose pose : poses) {
            lowest = Math.min(lowest, pose.current.y);
            sx += pose.current.x;
            sz += pose.current.z;
            count++;
        }
        return new Vec3(sx / count, lowest, sz / count);
    }

    /** Advance the simulation by one step and capture the new transforms. */
    public void step(float timeStep) {
        for (BonePose pose : poses) {
            // Shift must come before the solver runs so previous holds the last tick's transform.
            pose.shift();
        }
        // Clamped before the step so impulses cannot tunnel, and after so the solver's own results
        // stay under MAX_SPEED.
        clampSpeed();
        // Steps under 0.01 s are raised to 0.01; up to six substeps let long frames catch up.
        space.update(Math.max(0.01f, timeStep), 6);
        clampSpeed();
        rest();
        for (int i = 0; i < bodies.length; i++) {
            PhysicsRigidBody rb = bodies[i];
            if (rb != null) {
                rb.getPhysicsLocation(poses[i].current);
                rb.getPhysicsRotation(poses[i].currentRotation);
            }
        }
    }

    /** Keep every bone under a top speed. */
    private void clampSpeed() {
        Vector3f velocity = new Vector3f();
        for (PhysicsRigidBody rb : bodies) {
            if (rb == null) {
                continue;
            }
            rb.getLinearVelocity(velocity);
            float speed = velocity.length();
            if (speed > MAX_SPEED) {
                velocity.multLocal(MAX_SPEED / speed);
                rb.setLinearVelocity(velocity);
            }
        }
    }

    /** True when a block overlaps any bone's slightly padded collision box. */
    private boolean buried(int x, int y, int z) {
        float bx = x, by = y, bz = z;
        float tx = x + 1f, ty = y + 1f, tz = z + 1f;
        for (int i = 0; i < poses.length; i++) {
            float px = poses[i].current.x;
            float py = poses[i].current.y;
            float pz = poses[i].current.z;
            float hx = halfX[i] + 0.04f;
            float hy = halfY[i] + 0.04f;
            float hz = halfZ[i] + 0.04f;
            if (px - hx < tx && px + hx > bx && py - hy < ty && py + hy > by && pz - hz < tz && pz + hz > bz) {
                return true;
            }
        }
        return false;
    }

    /** Put the ragdoll to sleep once it stops moving, so a settled corpse costs nothing. */
    private void rest() {
        Vector3f velocity = new Vector3f();
        boolean still = true;
        for (PhysicsRigidBody rb : bodies) {
            if (rb == null) {
                continue;
            }
            rb.getLinearVelocity(velocity);
            // Threshold is on squared speed: about 0.28 blocks per second.
            if (velocity.lengthSquared() > 0.08f) {
                still = false;
                break;
            }
        }
        if (!still) {
            stillTicks = 0;
            if (sleeping) {
                // Motion after sleeping, say from a collision, turns sleep back off for the whole
                // body.
                wake();
            }
            return;
        }
        // Sixty still ticks in a row are needed; here sleep is only allowed and Bullet decides
        // when each body deactivates.
        if (!sleeping && ++stillTicks >= SLEEP_TICKS) {
            sleeping = true;
            for (PhysicsRigidBody rb : bodies) {
                if (rb != null) {
                    rb.setEnableSleep(true);
                }
            }
        }
    }

    public void close() {
        try {
            for (PhysicsRigidBody block : ground) {
                space.removeCollisionObject(block);
            }
            for (PhysicsRigidBody rb : bodies) {
                if (rb != null) {
                    space.removeCollisionObject(rb);
                }
            }
            // Teardown runs once; the instance must not be stepped after this.
            space.destroy();
        } catch (Throwable ignored) {
            // Failures during teardown are ignored.
        }
    }

    private static Vector3f world(Vector3f local, double ox, double oy, double oz) {
        Vector3f l = local == null ? new Vector3f() : local;
        return new Vector3f((float) ox + l.x, (float) oy + l.y, (float) oz + l.z);
    }

    /** Convert a pivot into the bone's own local frame, which is what a 6-DoF joint frame expects. */
    private static Vector3f localPivot(Bone bone, Vector3f jointPivot) {
        Vector3f center = bone.restCenter == null ? new Vector3f() : bone.restCenter;
        Vector3f offset = (jointPivot == null ? new Vector3f(center) : new Vector3f(jointPivot)).subtract(center);
        Quaternion rest = bone.restRotation == null ? new Quaternion() : new Quaternion(bone.restRotation);
        Vector3f local = new Vector3f();
        // Rotates the world-space offset from centre to pivot by the inverse rest rotation into
        // the body's local axes.
        MyQuaternion.rotate(rest.inverse(), offset, local);
        return local;
    }

    private static Quaternion relative(Quaternion parent, Quaternion child) {
        Quaternion parentRest = parent == null ? new Quaternion() : new Quaternion(parent);
        Quaternion childRest = child == null ? new Quaternion() : child;
        // Child rest rotation expressed in the parent's frame.
        return parentRest.inverse().mult(childRest);
    }

    private static boolean natives() {
        if (nativesReady) {
            return true;
        }
        if (nativesFailed) {
            return false;
        }
        try {
            File root = new File(Minecraft.getInstance().gameDirectory, "config/floppy_mobs/natives");
            Platform platform = JmeSystem.getPlatform();
            String library = LIBRARIES.get(platform);
            String name = library.substring(library.lastIndexOf('/') + 1);
            File target = new File(root, MyString.firstToLower(platform.toString()) + "/release/sp/" + name);
            target.getParentFile().mkdirs();
            // An existing extracted file is kept, so a changed bundled library only takes effect
            // once it is deleted.
            if (!target.isFile()) {
                try (InputStream in = FloppyPhysics.class.getResourceAsStream("/" + library)) {
                    if (in != null) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Falls back to a copy sitting directly in the natives root under the bundled file
            // name.
            if (!target.isFile()) {
                File legacy = new File(root, name);
                if (legacy.isFile()) {
                    Files.copy(legacy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The loader looks under root for the <platform>/release/sp layout, so the copy target
            // path must keep that shape.
            nativesReady = NativeLibraryLoader.loadLibbulletjme(false, root, "Release", "Sp");
            if (!nativesReady) {
                nativesFailed = true;
                FloppyLog.LOG.error("[floppy] Bullet native did not load from {}", target.getAbsolutePath());
            }
            return nativesReady;
        } catch (Throwable t) {
            nativesFailed = true;
            FloppyLog.LOG.error("[floppy] Bullet native did not load", t);
            return false;
        }
    }
}

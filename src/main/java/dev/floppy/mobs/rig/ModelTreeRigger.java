/*
 * Turns a baked ModelPart tree into physics bones: rig resets every part to its initial pose, walk
 * descends the visible tree building up each part's offset and rotation into a matrix, and finish
 * turns the recorded Builds into Bones. walk records a Build for each part that has cubes and that
 * decoration does not reject. Builds are added in pre-order before their children, so a bone's
 * parent index is always smaller than its own, and skipped parts pass their nearest bone ancestor
 * down. finish sizes each box from its cubes, moves positions and rotations into physics space,
 * rests the lowest box on y = 0, clamps masses and hangs orphan bones off the largest one.
 */
package dev.floppy.mobs.rig;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Builds a {@link Skeleton} straight from the model's baked part tree.
 */
public final class ModelTreeRigger {
    /**
     * Floor on each half-extent, in blocks, so a flat cube still yields a box of nonzero
     * thickness.
     */
    private static final float MIN_HALF = 0.02f;
    private static final float MIN_MASS = 0.2f;
    /**
     * Lower mass bound as a share of the heaviest bone's mass after capping; see the clamping in
     * finish.
     */
    private static final float MIN_MASS_FRACTION = 0.08f;
    private static final float MAX_MASS = 40f;
    /**
     * Mass per cubic block of scaled box volume.
     */
    private static final float DENSITY = 90f;
    /**
     * A 180° turn about Z in JOML's x, y, z, w order, which negates x and y like the position
     * mapping in finish.
     */
    private static final Quaternionf FLIP_Y = new Quaternionf(0f, 0f, 1f, 0f);

    private ModelTreeRigger() {}

    /**
     * Walk {@code root} and build a {@link Skeleton}.
     *
     * <p>A bone is any visible ModelPart that owns cubes and is not one of
     * the small decoration parts that {@link #decoration} filters out.
     * Each bone's box dimensions are computed in cube-local pixels and the
     * world-space transform comes from accumulating parent transforms using
     * the model's own part offsets and rotations. The bone with the largest
     * box becomes the skeleton's root.
     */
    public static Skeleton rig(ModelPart root, Identifier texture, Entity entity, EntityRenderer<?, ?> renderer, float entityScale) {
        // Without both reflective accessors the cube and child maps can't be read, so no rig is
        // built.
        if (root == null || !Parts.available()) return null;
        List<Build> builds = new ArrayList<>();
        // Resetting first makes the walk read the rest pose instead of whatever pose the last
        // animation left on the parts.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Starts at the identity matrix with no parent bone (-1); the root part itself becomes a
        // bone only if it has cubes.
        walk(root, "root", new Matrix4f(), entityScale, -1, builds);
        if (builds.isEmpty()) return null;
        List<Bone> bones = finish(builds);
        if (bones.size() < 2) return null;
        // Picks the same root finish chose: finish compares volumes scaled by renderScale, which
        // every Build shares, and both keep the earliest bone on a tie.
        int rootIdx = 0;
        float best = -1f;
        for (int i = 0; i < bones.size(); i++) {
            Vector3f h = bones.get(i).halfExtents;
            float vol = h.x * h.y * h.z;
            if (vol > best) {
                best = vol;
                rootIdx = i;
            }
        }
        return new Skeleton(false, bones, rootIdx, texture, entity, renderer);
    }

    private static void walk(ModelPart part, String childName, Matrix4f parentWorld, float entityScale, int parentBone, List<Build> builds) {
        // An invisible part cuts off its whole subtree, visible children included.
        if (part == null || !part.visible) return;
        // Offsets are in pixels and dividing by 16 gives blocks; the pivot is the part's origin
        // placed by the parent's transform, before this part's own rotation.
        org.joml.Vector3f pivotWorld = parentWorld.transformPosition(
                part.x / 16f,
                part.y / 16f,
                part.z / 16f,
                new org.joml.Vector3f());
        // rotateZYX multiplies Z, then Y, then X onto the right, so local points are turned about
        // X first; children inherit this matrix whether or not this part becomes a bone.
        Matrix4f xf = new Matrix4f(parentWorld)
                .translate(part.x / 16f, part.y / 16f, part.z / 16f)
                .rotateZYX(part.zRot, part.yRot, part.xRot);

        // Parts that don't become bones pass their nearest bone on to their children.
        int bone = parentBone;
        if (!Parts.cubes(part).isEmpty() && !decoration(part)) {
            BoneNames.tagPart(part, childName);
            builds.add(new Build(part, parentBone, xf, pivotWorld, entityScale));
            bone = builds.size() - 1;
        }
        for (Map.Entry<String, ModelPart> e : Parts.children(part).entrySet()) {
            walk(e.getValue(), e.getKey(), xf, entityScale, bone, builds);
        }
    }

    /**
     * Bones keep the order of the Builds, so Build parent indices remain valid as Bone parent
     * indices.
     */
    private static List<Bone> finish(List<Build> builds) {
        int n = builds.size();
        Vector3f[] half = new Vector3f[n];
        Vector3f[] centerLocal = new Vector3f[n];
        Vector3f[] pos = new Vector3f[n];
        Vector3f[] pivotJme = new Vector3f[n];
        Quaternion[] rot = new Quaternion[n];
        float[] mass = new float[n];
        int[] parent = new int[n];
        int rootIdx = 0;
        float rootV = -1f;
        for (int i = 0; i < n; i++) {
            Build b = builds.get(i);
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            float maxZ = -Float.MAX_VALUE;
            List<ModelPart.Cube> cubes = Parts.cubes(b.part);
            float largestCubeVolume = 0f;
            for (ModelPart.Cube c : cubes) {
                largestCubeVolume = Math.max(largestCubeVolume, cubeVolume(c));
            }
            // Small cubes next to a much larger one don't widen the box.
            for (ModelPart.Cube c : cubes) {
                // Example: beside an 8x8x8 cube (512), a 2x2x2 cube (8) is under 61.44 and is
                // skipped; when every cube has zero volume, none is skipped.
                if (largestCubeVolume > 0f && cubeVolume(c) < largestCubeVolume * 0.12f) continue;
                minX = Math.min(minX, c.minX);
                minY = Math.min(minY, c.minY);
                minZ = Math.min(minZ, c.minZ);
                maxX = Math.max(maxX, c.maxX);
                maxY = Math.max(maxY, c.maxY);
                maxZ = Math.max(maxZ, c.maxZ);
            }
            if (minX > maxX) {
                for (ModelPart.Cube c : cubes) {
                    minX = Math.min(minX, c.minX);
                    minY = Math.min(minY, c.minY);
                    minZ = Math.min(minZ, c.minZ);
                    maxX = Math.max(maxX, c.maxX);
                    maxY = Math.max(maxY, c.maxY);
                    maxZ = Math.max(maxZ, c.maxZ);
                }
            }
            // Cube bounds are in pixels; dividing a span by 32 gives half its size in blocks, so
            // an 8-pixel span becomes 0.25.
            half[i] = new Vector3f(
                    Math.max(MIN_HALF, (maxX - minX) / 32f),
                    Math.max(MIN_HALF, (maxY - minY) / 32f),
                    Math.max(MIN_HALF, (maxZ - minZ) / 32f));
            // Box centre in the part's local space, in blocks; the bone's transform carries it
            // into model space.
            centerLocal[i] = new Vector3f((minX + maxX) / 32f, (minY + maxY) / 32f, (minZ + maxZ) / 32f);
            org.joml.Vector3f worldCg = b.transform.transformPosition(
                    centerLocal[i].x,
                    centerLocal[i].y,
                    centerLocal[i].z,
                    new org.joml.Vector3f());
            // Model space is Y-down and X-mirrored; convert to physics space.
            pos[i] = new Vector3f(-worldCg.x, HitboxPlanner.MODEL_OFFSET - worldCg.y, worldCg.z);
            // The pivot gets the same mapping as the centre so joint and box positions stay in one
            // frame.
            pivotJme[i] = new Vector3f(-b.pivot.x, HitboxPlanner.MODEL_OFFSET - b.pivot.y, b.pivot.z);
            Quaternionf q = b.transform.getNormalizedRotation(new Quaternionf());
            // Applies the 180° Z turn after the part's own rotation, in step with the x and y flip
            // of the positions.
            Quaternionf jmeQ = new Quaternionf(FLIP_Y).mul(q);
            rot[i] = new Quaternion(jmeQ.x, jmeQ.y, jmeQ.z, jmeQ.w);
            float scale = b.renderScale;
            // Full box volume in scaled blocks; half-extents of 0.25 at scale 1 give 0.125, so
            // mass 11.25.
            float vol = 8f * (half[i].x * scale) * (half[i].y * scale) * (half[i].z * scale);
            mass[i] = vol * DENSITY;
            parent[i] = b.parent;
            // Tracks the largest volume for the root; strict > keeps the earliest bone on a tie.
            if (vol > rootV) {
                rootV = vol;
                rootIdx = i;
            }
        }
        // Shift everything so the lowest box bottom rests at y = 0.
        float bottom = Float.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            // A box's bottom is its centre minus its half-height times renderScale.
            bottom = Math.min(bottom, pos[i].y - half[i].y * builds.get(i).renderScale);
        }
        // With no bones the bottom stays infinite and nothing moves.
        if (Float.isFinite(bottom)) {
            float dy = -bottom;
            for (int i = 0; i < n; i++) {
                pos[i].y += dy;
                pivotJme[i].y += dy;
            }
        }
        float maxMass = 0f;
        // Example: raw masses 60, 11.25 and 0.1 give maxMass 40, so the floor is max(0.2, 3.2) =
        // 3.2 and the final masses are 40, 11.25 and 3.2.
        for (float m : mass) maxMass = Math.max(maxMass, Math.min(m, MAX_MASS));
        // Clamping happens after grounding and uses the clamped maximum, so the floor never passes
        // MAX_MASS and no small bone outweighs the largest.
        float effectiveMin = Math.max(MIN_MASS, maxMass * MIN_MASS_FRACTION);
        for (int i = 0; i < n; i++) {
            mass[i] = mass[i] < effectiveMin ? effectiveMin : Math.min(mass[i], MAX_MASS);
            // Parentless bones hang off the largest bone, which becomes the root.
            if (i != rootIdx && parent[i] < 0) parent[i] = rootIdx;
            // The root drops its own parent link even when its part sat under another bone; that
            // former ancestor chain still reaches the root through its topmost bone, reparented
            // above, so no cycle forms.
            if (i == rootIdx) parent[i] = -1;
        }
        List<Bone> bones = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Bone b = new Bone(builds.get(i).part, parent[i], mass[i], half[i], pos[i], rot[i], pivotJme[i], centerLocal[i], builds.get(i).renderScale);
            BoneNames.tag(b, builds.get(i).part);
            bones.add(b);
        }
        return bones;
    }

    /**
     * A part is decoration when its union box is at most 0.75 pixels on its thinnest axis and its
     * largest face is under 8 square pixels; 0.5x2x3 (largest face 6) qualifies, 1x2x3 does not,
     * and a part without cubes also counts.
     */
    private static boolean decoration(ModelPart part) {
        float[] d = bounds(part);
        if (d == null) return true;
        float sx = d[3] - d[0];
        float sy = d[4] - d[1];
        float sz = d[5] - d[2];
        float area = Math.max(sx * sy, Math.max(sy * sz, sz * sx));
        return Math.min(sx, Math.min(sy, sz)) <= 0.75f && area < 8f;
    }

    /**
     * Negative spans count as zero.
     */
    private static float cubeVolume(ModelPart.Cube c) {
        return Math.max(0f, c.maxX - c.minX) * Math.max(0f, c.maxY - c.minY) * Math.max(0f, c.maxZ - c.minZ);
    }

    /**
     * Union of all cube bounds as {minX, minY, minZ, maxX, maxY, maxZ}, or null when the part has
     * no cubes.
     */
    private static float[] bounds(ModelPart part) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        boolean any = false;
        for (ModelPart.Cube c : Parts.cubes(part)) {
            any = true;
            minX = Math.min(minX, c.minX);
            minY = Math.min(minY, c.minY);
            minZ = Math.min(minZ, c.minZ);
            maxX = Math.max(maxX, c.maxX);
            maxY = Math.max(maxY, c.maxY);
            maxZ = Math.max(maxZ, c.maxZ);
        }
        return any ? new float[] {minX, minY, minZ, maxX, maxY, maxZ} : null;
    }

    /**
     * Per-bone data from the walk: parent is a Build index or -1, transform is the accumulated
     * model-space matrix, and pivot is the part origin in that space.
     */
    private static final class Build {
        final ModelPart part;
        final int parent;
        final Matrix4f transform;
        final org.joml.Vector3f pivot;
        final float renderScale;

        Build(ModelPart part, int parent, Matrix4f transform, org.joml.Vector3f pivot, float renderScale) {
            this.part = part;
            this.parent = parent;
            this.transform = transform;
            this.pivot = pivot;
            this.renderScale = renderScale;
        }
    }
}

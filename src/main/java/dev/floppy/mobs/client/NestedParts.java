/*
 * Draws the model parts attached to a mob's physics bones, each at the bone's position and
 * rotation interpolated for the frame. It first gathers every bone's own part into an identity
 * set. Each bone's part is then grafted against that set, and the grafted part is submitted under
 * a pose built from the bone's pose, scale and box center. Bones and poses are paired by index.
 * The first time each entity and texture pair draws anything, the names of the visible unclaimed
 * child parts are logged once.
 */
package dev.floppy.mobs.client;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.floppy.mobs.FloppyLog;
import dev.floppy.mobs.physics.BonePose;
import dev.floppy.mobs.rig.Bone;
import dev.floppy.mobs.rig.PartTree;
import dev.floppy.mobs.rig.Parts;
import dev.floppy.mobs.rig.Skeleton;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

// Draws a mob's grafted model parts at the interpolated poses of their
// physics bones.
public final class NestedParts {
    /**
     * Packed light value passed with every part, so these parts are lit the same wherever the mob
     * lies.
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    /**
     * Keys of entity id and texture already logged; entries are never removed, so each pair is
     * logged at most once while the process runs.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private NestedParts() {}

    public static void draw(LivingEntity entity, Skeleton sk, BonePose[] poses,
                            Identifier texture, int argb, SubmitNodeCollector sub,
                            PoseStack ps, double camX, double camY, double camZ,
                            float pt) {
        // Nothing is drawn for rigid skeletons or when any required input is null.
        if (entity == null || sk == null || sk.rigid
            || sk.bones == null || poses == null
            || sub == null || ps == null) {
            return;
        }
        // An explicit texture wins over the skeleton's own; with neither, nothing can be bound.
        Identifier tex = texture != null ? texture : sk.texture;
        if (tex == null) {
            return;
        }

        // Parts are compared by identity, so parts with equal names elsewhere
        // in the model are not mistaken for bone parts.
        Set<ModelPart> claims = Collections.newSetFromMap(
            new IdentityHashMap<>());
        for (Bone b : sk.bones) {
            if (b != null && b.part != null) {
                claims.add(b.part);
            }
        }

        // Fully opaque or zero alpha uses the cutout type; any other alpha
        // draws translucent.
        int a = (argb >>> 24) & 0xFF;
        // For example, argb 0x80FFFFFF gives a = 0x80, which selects the translucent type.
        RenderType type = (a == 0 || a == 0xFF)
            ? RenderTypes.entityCutoutZOffset(tex)
            : RenderTypes.entityTranslucent(tex);

        Vector3f tmp = new Vector3f();
        Quaternion tq = new Quaternion();
        boolean drew = false;
        // Set while a bone's pose is pushed, so a throw before its pop is popped in the catch.
        boolean pushed = false;
        // Any failure while drawing abandons the frame silently.
        try {
            // Stops at the shorter of the bone list and the pose array, so a bone without a
            // matching pose is skipped.
            for (int i = 0; i < sk.bones.size() && i < poses.length; i++) {
                Bone b = sk.bones.get(i);
                if (b == null || b.part == null) {
                    continue;
                }
                // The claimed set is passed along so the graft can tell other bones' parts from
                // this bone's own children; a null result skips the bone.
                ModelPart grafted = PartTree.graft(b.part, claims, false);
                if (grafted == null) {
                    continue;
                }
                // Set before the pose is pushed, so a bone that fails partway still counts as
                // drawn. The catch returns before the log check, though.
                drew = true;
                poses[i].getInterpolatedPosition(pt, tmp);
                poses[i].getInterpolatedRotation(pt, tq);
                ps.pushPose();
                pushed = true;
                // Positions are world space, so the camera is subtracted to get the
                // camera-relative offset the pose stack expects.
                ps.translate(tmp.x - camX, tmp.y - camY,
                    tmp.z - camZ);
                ps.rotate(new Quaternionf(
                    tq.getX(), tq.getY(),
                    tq.getZ(), tq.getW()));
                // Scale applies after the rotation, so it resizes the part about the bone's
                // origin.
                if (b.renderScale != 1.0f) {
                    ps.scale(b.renderScale, b.renderScale,
                        b.renderScale);
                }
                // Center the part's box on the bone's position.
                ps.translate(-b.localBoxCenter.x,
                    -b.localBoxCenter.y,
                    -b.localBoxCenter.z);
                // Null passed for the sprite argument, so the part uses the render type's texture
                // directly.
                sub.submitModelPart(grafted, ps, type,
                    FULL_LIGHT, OverlayTexture.NO_OVERLAY,
                    null, argb);
                ps.popPose();
                pushed = false;
            }
        } catch (Throwable t) {
            // Keeps the caller's pose stack balanced when a bone throws between its push and pop.
            if (pushed) {
                ps.popPose();
            }
            return;
        }
        // A frame in which no bone yielded a grafted part is neither logged nor counted.
        if (!drew) {
            return;
        }

        int id = entity.getId();
        String key = id + " " + tex;
        if (LOGGED.add(key)) {
            FloppyLog.LOG.info("[ragdoll] attached {}",
                names(sk.bones, claims));
        }
    }

    /**
     * Builds a comma-separated list of child part names under all bone parts, or "child parts"
     * when none qualify.
     */
    private static String names(List<Bone> bones,
                                Set<ModelPart> claims) {
        StringBuilder sb = new StringBuilder();
        for (Bone b : bones) {
            if (b != null && b.part != null) {
                collect(b.part, claims, sb);
            }
        }
        return sb.length() == 0 ? "child parts" : sb.toString();
    }

    /**
     * Depth-first walk that names a child only if it is visible and not itself a bone part, and
     * only descends through such children. A null child map ends that branch.
     */
    private static void collect(ModelPart p, Set<ModelPart> claims,
                                StringBuilder sb) {
        Map<String, ModelPart> kids = Parts.children(p);
        if (kids == null) {
            return;
        }
        for (Map.Entry<String, ModelPart> e : kids.entrySet()) {
            ModelPart child = e.getValue();
            if (child == null || !child.visible
                || claims.contains(child)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey());
            collect(child, claims, sb);
        }
    }
}

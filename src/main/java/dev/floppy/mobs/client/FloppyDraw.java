package dev.floppy.mobs.client;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.floppy.mobs.physics.BonePose;
import dev.floppy.mobs.rig.Bone;
import dev.floppy.mobs.rig.Parts;
import dev.floppy.mobs.rig.Skeleton;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Draws a fallen mob's bones where physics says they are.
 *
 * <p>Each visible bone is a {@link ModelPart} copied from the mob's own model, so it carries
 * the real cubes and texture rects. Per frame it is placed at its bone's interpolated pose.
 */
public final class FloppyDraw {

    /** Full-bright light, so a corpse doesn't darken out at night. */
    private static final int FULL_LIGHT = 0xF000F0;

    /**
     * One drawable copy per source ModelPart, keyed by identity, so copies are not rebuilt
     * every frame.
     */
    private static final Map<ModelPart, ModelPart> CUBES =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private FloppyDraw() {}

    /**
     * Submits every visible bone of one fallen mob for this frame, then its nested parts,
     * feature layers and caps.
     */
    public static void submit(FloppyBody body, SubmitNodeCollector collector, PoseStack poseStack,
                              double camX, double camY, double camZ, float partialTicks) {
        if (body == null || body.physics == null
                || collector == null || poseStack == null) {
            return;
        }
        Skeleton skeleton = body.skeleton;
        Identifier texture = body.texture != null ? body.texture : skeleton.texture;
        if (texture == null || skeleton.bones == null) {
            return;
        }
        // A partly transparent tint needs the translucent type; otherwise cutout, with the tint applied.
        int tint = body.tint;
        // Top byte of the packed ARGB tint; 0 is treated like fully opaque here, so a zero-alpha
        // tint still draws.
        int alpha = tint >>> 24;
        RenderType type = (alpha == 0 || alpha == 0xFF)
                ? RenderTypes.entityCutout(texture)
                : RenderTypes.entityTranslucent(texture);

        BonePose[] poses = body.physics.poses;
        // Bounded by both lists, so a mismatch in length draws the shorter count.
        for (int i = 0; i < skeleton.bones.size() && i < poses.length; i++) {
            Bone bone = skeleton.bones.get(i);
            ModelPart cube = cubes(bone.part);
            if (cube == null) {
                continue;
            }
            place(poseStack, bone, poses[i], camX, camY, camZ, partialTicks);
            collector.submitModelPart(cube, poseStack, type, FULL_LIGHT, OverlayTexture.NO_OVERLAY,
                    null, tint);
            poseStack.popPose();
        }
        // Parts nested under the bones.
        LivingEntity nestedMob = body.mob();
        // Runs even when the mob is null; NestedParts gets the null as is.
        NestedParts.draw(nestedMob, skeleton, poses, texture, tint, collector, poseStack, camX, camY, camZ, partialTicks);
        // The mob's feature layers, dressed onto the body that replaced it.
        if (nestedMob != null) {
            FeatureCoats.draw(nestedMob, skeleton, poses, collector, poseStack, camX, camY, camZ, partialTicks);
        }
        caps(body, poses, collector, poseStack, camX, camY, camZ, partialTicks);
    }

    /** Draws the captured cap blocks on the body's root bone, following its live pose. */
    private static void caps(FloppyBody body, BonePose[] poses, SubmitNodeCollector collector,
                             PoseStack poseStack, double camX, double camY, double camZ, float partialTicks) {
        SkinGrab.Caps caps = body.caps;
        // With no caps nothing is pushed, so the pose stack stays balanced.
        if (caps == null || caps.count() <= 0) {
            return;
        }
        int root = body.skeleton.rootIndex;
        // A root outside the poses would throw, so caps are skipped.
        if (root < 0 || root >= poses.length) {
            return;
        }
        // The same placement as the bone boxes, on the root bone.
        place(poseStack, body.skeleton.bones.get(root), poses[root], camX, camY, camZ, partialTicks);

        // Built every frame a body has caps.
        BlockModelResolver blockModels = new BlockModelResolver(Minecraft.getInstance().getModelManager());
        BlockDisplayContext ctx = BlockDisplayContext.create();
        // A single cap sits in one of two spots chosen by alt(); more caps fill both spots and
        // then spread around the body.
        if ((caps.count() == 1 && !caps.alt()) || caps.count() >= 2) {
            cap(poseStack, collector, blockModels, ctx, caps, 0.20f, -1.4f, 0.15f, 0f);
        }
        if ((caps.count() == 1 && caps.alt()) || caps.count() >= 2) {
            cap(poseStack, collector, blockModels, ctx, caps, -0.20f, -1.5f, -0.20f, 0f);
        }
        if (caps.count() >= 3) {
            cap(poseStack, collector, blockModels, ctx, caps, 0.76f, -0.4f, 0.10f, 90f);
        }
        if (caps.count() >= 4) {
            cap(poseStack, collector, blockModels, ctx, caps, -0.76f, -1f, 0.10f, -60f);
        }
        if (caps.count() >= 5) {
            cap(poseStack, collector, blockModels, ctx, caps, -0.76f, -0.1f, 0.10f, -100f);
        }
        poseStack.popPose();
    }

    /**
     * One cap block, set at the given offset and optionally rolled about z, then flipped and
     * centred on the offset.
     */
    private static void cap(PoseStack poseStack, SubmitNodeCollector collector,
                            BlockModelResolver blockModels, BlockDisplayContext ctx,
                            SkinGrab.Caps caps, float tx, float ty, float tz, float roll) {
        poseStack.pushPose();
        poseStack.translate(tx, ty, tz);
        if (roll != 0f) {
            poseStack.rotate(Axis.ZP.rotationDegrees(roll));
        }
        // Flips x and y to turn the block the other way up in the body's frame; the translate then
        // centres the unit block on the offset.
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(-0.5, -0.5, -0.5);
        BlockModelRenderState state = new BlockModelRenderState();
        blockModels.update(state, caps.state(), ctx);
        state.submit(poseStack, collector, FULL_LIGHT, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    /**
     * Pushes the pose that places a bone where physics has it this frame; the caller pops it.
     */
    static void place(PoseStack poseStack, Bone bone, BonePose pose,
                      double camX, double camY, double camZ, float partialTicks) {
        Vector3f pos = new Vector3f();
        Quaternion rot = new Quaternion();
        pose.getInterpolatedPosition(partialTicks, pos);
        pose.getInterpolatedRotation(partialTicks, rot);
        poseStack.pushPose();
        // Camera-relative position of the bone.
        poseStack.translate(pos.x - camX, pos.y - camY, pos.z - camZ);
        // Oriented to the interpolated physics rotation.
        poseStack.rotate(new Quaternionf(rot.getX(), rot.getY(), rot.getZ(), rot.getW()));
        // Scale to the bone's own render scale.
        if (bone.renderScale != 1f) {
            poseStack.scale(bone.renderScale, bone.renderScale, bone.renderScale);
        }
        // Centre the cube on its box centre.
        poseStack.translate(-bone.localBoxCenter.x, -bone.localBoxCenter.y, -bone.localBoxCenter.z);
    }

    /**
     * A cached, drawable copy of a source part holding only the cubes {@link Parts#cubes} finds,
     * with no children, or {@code null} if there are none. Keyed by the source part's identity.
     */
    static ModelPart cubes(ModelPart part) {
        if (part == null) {
            return null;
        }
        ModelPart cached = CUBES.get(part);
        if (cached != null) {
            // A part mapped to itself marks "no cubes", so null comes back without another search.
            return cached == part ? null : cached;
        }
        List<ModelPart.Cube> cubes = Parts.cubes(part);
        if (cubes != null && !cubes.isEmpty()) {
            // No children, so nested parts are not drawn twice; they are drawn separately.
            ModelPart clone = new ModelPart(cubes, Map.of());
            CUBES.put(part, clone);
            return clone;
        }
        // Marked, so a failed lookup is not redone every frame.
        CUBES.put(part, part);
        return null;
    }
}

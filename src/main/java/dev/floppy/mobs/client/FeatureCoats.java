package dev.floppy.mobs.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.floppy.mobs.physics.BonePose;
import dev.floppy.mobs.rig.Bone;
import dev.floppy.mobs.rig.BoneNames;
import dev.floppy.mobs.rig.Parts;
import dev.floppy.mobs.rig.Skeleton;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * Dresses a fallen mob's feature layers, such as a sheep's wool, onto the bones that replaced it.
 *
 * <p>A layer is dressed when it carries a model and a texture of its own; each bone wears the
 * part of that model named as the bone, its own cubes only, at the bone's pose.
 */
public final class FeatureCoats {
    /**
     * Packed light with both the block and sky halves at 0xF0, so a coat is drawn fully lit
     * whatever light falls where the body lies.
     */
    private static final int FULL_LIGHT = 0xF000F0;

    /** The renderer's protected layer list, resolved once; null when this build has none. */
    private static final Field LAYERS = layersField();

    private FeatureCoats() {}

    /**
     * Nothing is drawn without a living renderer, layers or a readable list. Bones and poses pair
     * by index; the loop stops at the shorter of the two lists.
     */
    public static void draw(LivingEntity mob, Skeleton skeleton, BonePose[] poses, SubmitNodeCollector collector,
                            PoseStack poseStack, double camX, double camY, double camZ, float partialTicks) {
        if (mob == null || skeleton == null || skeleton.bones == null || poses == null
                || collector == null || poseStack == null) {
            return;
        }
        for (Object layer : layers(mob)) {
            EntityModel<?> model = field(layer, EntityModel.class);
            Identifier texture = field(layer, Identifier.class);
            if (model == null || texture == null) {
                continue;
            }
            // Built once per layer, not once per bone, since every bone of the layer shares the
            // texture.
            RenderType type = RenderTypes.entityCutout(texture);
            for (int i = 0; i < skeleton.bones.size() && i < poses.length; i++) {
                Bone bone = skeleton.bones.get(i);
                // Children are other bones' business, so only the part's own cubes are worn.
                ModelPart coat = FloppyDraw.cubes(named(model.root(), BoneNames.name(bone)));
                if (coat == null) {
                    continue;
                }
                // The popPose below balances the placement made here, once per bone that has a
                // coat.
                FloppyDraw.place(poseStack, bone, poses[i], camX, camY, camZ, partialTicks);
                collector.submitModelPart(coat, poseStack, type, FULL_LIGHT, OverlayTexture.NO_OVERLAY,
                        null, 0xFFFFFFFF);
                poseStack.popPose();
            }
        }
    }

    /** The mob's renderer's feature layers, or empty. */
    private static List<?> layers(LivingEntity mob) {
        try {
            Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mob);
            // The field belongs to LivingEntityRenderer, so any other kind of renderer yields no
            // layers.
            if (LAYERS != null && renderer instanceof LivingEntityRenderer<?, ?, ?>
                    && LAYERS.get(renderer) instanceof List<?> list) {
                return list;
            }
        } catch (Throwable ignored) {
            // A failed read dresses nothing.
        }
        return List.of();
    }

    /** The part below {@code part} under this name, depth first, or null. */
    private static ModelPart named(ModelPart part, String name) {
        // A bone without a name wears nothing, even if some part has an empty key.
        if (name.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, ModelPart> e : Parts.children(part).entrySet()) {
            // The first match wins, searched depth first in the map's order, so a name used twice
            // resolves to the earlier branch.
            ModelPart found = name.equals(e.getKey()) ? e.getValue() : named(e.getValue(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first value of this type held by a field of the layer, static or not, up its classes. */
    private static <T> T field(Object layer, Class<T> type) {
        // Walks up to, but not into, Object, so fields inherited from the layer's base classes are
        // read as well.
        for (Class<?> c = layer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Matches subtypes too, so a field declared as a concrete model class still counts
                // as an EntityModel.
                if (!type.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object value = f.get(layer);
                    // A null field does not end the search; a later field, or one in a superclass,
                    // may still supply the value.
                    if (value != null) {
                        return type.cast(value);
                    }
                } catch (Throwable ignored) {
                    // An unreadable field is passed over.
                }
            }
        }
        return null;
    }

    private static Field layersField() {
        try {
            // If this field is absent or cannot be opened, LAYERS stays null and no layer is ever
            // dressed.
            Field f = LivingEntityRenderer.class.getDeclaredField("layers");
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }
}

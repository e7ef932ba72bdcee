package dev.floppy.mobs.rig;

import dev.floppy.mobs.FloppyLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/**
 * Builds a ragdoll for a custom entity whose model bears no relation to any vanilla rig.
 *
 * <p>Tries the entity's real model first (Citadel bones, a reachable {@link ModelPart}, or
 * reflectively read bones), then a layout planned from the hitbox alone.
 */
public final class CustomMobRigger {

    private CustomMobRigger() {
    }

    /**
     * Plans a ragdoll for the given entity type. Tries a real model walk first, then the hitbox layout.
     *
     * <p>{@code baby} selects the child's rig: the model is scaled by half, and the hitbox fallback
     * halves width and height when no dummy entity could be created.
     */
    public static Skeleton rig(EntityType<?> type, ClientLevel level, boolean baby) {
        // The snapshot is taken once and shared by every tier below, so the entity is created at
        // most once per call.
        Captured captured = capture(type, level, baby);

        try { // A real model if the renderer exposes one.
            Skeleton fromModel = fromModel(captured, baby);
            // A model result counts only when it is non-rigid and has at least two bones; anything
            // less falls through to the hitbox tier.
            if (usable(fromModel)) {
                log(type, "model", fromModel);
                return fromModel;
            }
        } catch (Throwable throwable) {
            FloppyLog.LOG.debug("[ragdoll] custom model walk failed for {}", type, throwable);
        }

        try { // A width/height guess is still more than nothing.
            Skeleton fromHitbox = fromHitbox(captured, baby);
            if (fromHitbox != null && fromHitbox.bones != null && !fromHitbox.bones.isEmpty()) {
                log(type, "hitbox", fromHitbox);
                return fromHitbox;
            }
        } catch (Throwable throwable) {
            FloppyLog.LOG.debug("[ragdoll] hitbox rig failed for {}", type, throwable);
        }

        // Reached only when the guarded attempt threw or came back empty; this call is unguarded,
        // so a repeat failure propagates or yields null to the caller.
        return fromHitbox(captured, baby);
    }

    private static Skeleton fromModel(Captured captured, boolean baby) {
        if (captured.renderer == null) {
            return null;
        }

        // The model walk scales the baby rig by half here, while the hitbox tier passes 1.0 and
        // scales the dimensions instead.
        float scale = baby ? 0.5f : 1.0f;
        List<RawBone> citadelBones = CitadelBoneSource.read(captured.renderer);
        // Two cubed bones is the minimum for a joint; one cube alone cannot make a ragdoll.
        if (BonePruner.cubedCount(citadelBones) >= 2) {
            ModelPart part = PartCompiler.compile(citadelBones);
            return ModelTreeRigger.rig(part, captured.texture, captured.dummy, captured.renderer, scale);
        }

        // The Citadel bone list takes precedence; the renderer's own ModelPart is tried only when
        // it yields fewer than two cubed bones.
        ModelPart model = findModelPart(captured.renderer);
        if (model != null && cubeCount(model) >= 2) {
            return ModelTreeRigger.rig(model, captured.texture, captured.dummy, captured.renderer, scale);
        }

        // Last resort of the model tier, and the only one that reads bones through the dummy as
        // well as the renderer.
        List<RawBone> reflected = ReflectiveBoneSource.read(captured.renderer, captured.dummy);
        if (BonePruner.cubedCount(reflected) < 2) {
            return null;
        }
        ModelPart rebuilt = PartCompiler.compile(reflected);
        return ModelTreeRigger.rig(rebuilt, captured.texture, captured.dummy, captured.renderer, scale);
    }

    private static Skeleton fromHitbox(Captured captured, boolean baby) {
        // A live dummy's bounding box already reflects setBaby, so only the EntityType sizes need
        // halving below.
        float width = captured.dummy != null ? captured.dummy.getBbWidth() : captured.type.getWidth();
        float height = captured.dummy != null ? captured.dummy.getBbHeight() : captured.type.getHeight();
        if (baby && captured.dummy == null) {
            width *= 0.5f;
            height *= 0.5f;
        }

        List<RawBone> raws = HitboxPlanner.plan(width, height);
        if (BonePruner.cubedCount(raws) < 2) {
            return null;
        }

        ModelPart part = PartCompiler.compile(raws);
        // Scale stays 1.0 because any baby shrink has already gone into width and height.
        return ModelTreeRigger.rig(part, captured.texture, captured.dummy, captured.renderer, 1.0f);
    }

    // ---- snapshot ----------------------------------------------------------------------------

    /**
     * What the rigging steps need from the real entity and its renderer, captured once.
     */
    private record Captured(
            EntityType<?> type,
            /// The dummy can be {@code null} when the entity could not be created.
            /// Then the hitbox fallback uses {@code EntityType} dimensions.
            Entity dummy,
            EntityRenderer<?, ?> renderer,
            Identifier texture) {
    }

    private static Captured capture(EntityType<?> type, ClientLevel level, boolean baby) {
        Entity entity = null;
        EntityRenderer<?, ?> renderer = null;
        // Default texture, kept whenever creation, renderer lookup or texture resolution fails.
        Identifier texture = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
        try {
            entity = type.create(level, EntitySpawnReason.LOAD);
            if (entity != null) {
                // A fixed id is given so the detached entity has one before the renderer or its
                // render state is asked about it.
                entity.setId(1);
                // Only AgeableMob can be made a baby; other types keep adult size and the hitbox
                // tier sees their full box.
                if (baby && entity instanceof AgeableMob ageable) {
                    ageable.setBaby(true);
                }
                renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
                texture = texture(renderer, entity);
            }
        } catch (Throwable throwable) {
            FloppyLog.LOG.debug("[ragdoll] could not snapshot {} for a custom rig", type, throwable);
        }
        return new Captured(type, entity, renderer, texture);
    }

    private static Identifier texture(EntityRenderer<?, ?> renderer, Entity entity) {
        try {
            if (renderer instanceof LivingEntityRenderer living
                    && living.createRenderState(entity, 1.0f) instanceof LivingEntityRenderState state) {
                return living.getTextureLocation(state);
            }
        } catch (Throwable ignored) {
            // Fall through to the geo-model texture lookup.
        }
        // Geo-model renderers are probed by method name; any missing step returns null and ends at
        // the default texture.
        Object geoModel = invoke(renderer, "getGeoModel");
        Object resource = invoke(geoModel, "getTextureResource", entity);
        Identifier texture = parse(resource);
        return texture != null ? texture : Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    }

    // ---- the chain walk ----------------------------------------------------------------------
    /**
     * Finds the {@link ModelPart} a renderer animates.
     *
     * <p>The paths, tried in order:
     *
     * <ol>
     *   <li>a {@code LivingEntityRenderer}'s model root;
     *   <li>the result of a no-arg {@code getModel()}, if it is an {@code EntityModel} or a {@code ModelPart};
     *   <li>the first field, up the class hierarchy, holding a {@code ModelPart} or an {@code EntityModel}.
     * </ol>
     *
     * @return the root or {@code null}
     */
    private static ModelPart findModelPart(Object renderer) {
        if (renderer == null) {
            return null;
        }

        // A living renderer returns here even when its model or root is null; the later fallbacks
        // are not tried for it.
        if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) {
            EntityModel<?> model = living.getModel();
            return model == null ? null : model.root();
        }

        Object direct = invoke(renderer, "getModel");
        if (direct instanceof EntityModel<?> model) {
            return model.root();
        }
        if (direct instanceof ModelPart part) {
            return part;
        }

        Class<?> type = renderer.getClass();
        // Walks up to, but not including, Object, so inherited model fields are found; the first
        // match in declaration order wins.
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object holder = field.get(renderer);
                    if (holder instanceof ModelPart part) {
                        return part;
                    }
                    if (holder instanceof EntityModel<?> model) {
                        return model.root();
                    }
                } catch (Throwable ignored) {
                }
            }

            type = type.getSuperclass();
        }
        return null;
    }

    // ---- helpers -----------------------------------------------------------------------------
    private static int cubeCount(ModelPart part) {
        // With Parts unavailable the count is zero, so the direct-ModelPart path is never taken.
        if (part == null || !Parts.available()) {
            return 0;
        }

        int[] count = {0};
        // Counts parts that carry at least one cube, not the cubes themselves; the array lets the
        // lambda mutate the total.
        part.getAllParts().forEach(p -> count[0] += Parts.cubes(p).isEmpty() ? 0 : 1);
        return count[0];
    }

    /// Accepts an {@link Identifier} or anything whose string form is {@code namespace:path}.
    private static Identifier parse(Object o) {
        if (o instanceof Identifier id) {
            return id;
        }
        if (o == null) {
            return null;
        }

        String s = String.valueOf(o);
        int colon = s.indexOf(':');
        // The colon must have text on both sides: "a:b" parses, while ":b" and "a:" give null.
        if (colon > 0 && colon < s.length() - 1) {
            try {
                return Identifier.fromNamespaceAndPath(s.substring(0, colon), s.substring(colon + 1));
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reflective {@code o.name(arg)}: calls the first public method with that name and one parameter.
     */
    private static Object invoke(Object target, String method, Object arg) {
        // A null argument is refused because it could not pick the overload and would pass null
        // into foreign code.
        if (target == null || arg == null) {
            return null;
        }

        // getMethods lists public methods only, including inherited ones; if the first name match
        // throws, no other overload is tried.
        for (Method candidate : target.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != 1) {
                continue;
            }

            try {
                candidate.setAccessible(true);
                return candidate.invoke(target, arg);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private static Object invoke(Object target, String method) {
        if (target == null) {
            return null;
        }

        for (Method candidate : target.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != 0) {
                continue;
            }

            try {
                candidate.setAccessible(true);
                return candidate.invoke(target);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean usable(Skeleton skeleton) {
        // A rigid skeleton is refused even with enough bones, so the hitbox tier gets a chance to
        // do better.
        return skeleton != null && !skeleton.rigid && skeleton.bones != null && skeleton.bones.size() >= 2;
    }

    private static void log(EntityType<?> type, String tier, Skeleton skeleton) {
        FloppyLog.LOG.info(
                "[ragdoll] {} uses a {} ragdoll ({} bodies)",
                type,
                tier,
                skeleton.bones.size());
    }
}

/*
 * Works out how a living mob would look when rendered: its texture, its tint and, for mobs that
 * have them, mushroom-cap details. It asks the game's renderer for the mob to create and extract a
 * render state at partial tick 1.0. Empty entity-typed fields of that state are filled with the
 * mob, and the texture and tint are then read from the state. Anything that fails falls back to a
 * null texture and opaque white tint. Tint, caps and the optional entity hook are all found by
 * reflection, so mobs that lack them just get defaults.
 */
package dev.floppy.mobs.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SkinGrab {
    /**
     * Mushroom block state, a positive count, and whether the alternate order flag was true.
     */
    public record Caps(
        BlockState state,
        int count,
        boolean alt
    ) {}

    /**
     * Tint is packed ARGB; 0xFFFFFFFF is used as the neutral default throughout.
     */
    public record Look(Identifier texture, int tint, Caps caps) {}

    /**
     * Optional two-argument static hook found by class name; the lookup runs only once, and
     * alexLooked records that it has.
     */
    private static Method alexSetEntity;
    private static boolean alexLooked;

    private SkinGrab() {}

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Look of(LivingEntity mob) {
        Look miss = new Look(null, 0xFFFFFFFF, null);
        if (mob == null) {
            return miss;
        }
        try {
            var disp = Minecraft.getInstance()
                .getEntityRenderDispatcher();
            EntityRenderer er = disp.getRenderer(mob);
            // Only living renderers can extract state and supply a texture, so any other renderer
            // yields no look at all, not even caps.
            if (!(er instanceof LivingEntityRenderer ler)) {
                return miss;
            }
            EntityRenderState st =
                er.createRenderState(mob, 1.0f);
            // A state that is not a living state still reports caps, since those come from the
            // mob, not the renderer.
            if (!(st instanceof LivingEntityRenderState lst)) {
                return new Look(null, 0xFFFFFFFF, caps(mob));
            }
            // The state is extracted before bind runs, and bind runs before the texture lookup, so
            // any fields bind fills are present when the texture is chosen.
            ler.extractRenderState(mob, lst, 1.0f);
            bind(st, mob);
            Identifier tex = ler.getTextureLocation(lst);
            int tint = tint(ler, lst);
            return new Look(tex, tint, caps(mob));
        } catch (Throwable t) {
            return new Look(null, 0xFFFFFFFF, caps(mob));
        }
    }

    // Reads mushroom-cap data from mobs that expose it, looked up by name.
    private static Caps caps(Entity mob) {
        // Both values must be present and the count above zero, otherwise the mob is treated as
        // having no caps.
        Object block = call(mob, "getMushroomState");
        Object count = call(mob, "getMushroomCount");
        if (block instanceof BlockState st
                && count instanceof Number n
                && n.intValue() > 0) {
            Object alt = call(mob, "isAltOrderMushroom");
            return new Caps(st, n.intValue(),
                alt instanceof Boolean b && b);
        }
        return null;
    }

    private static int tint(Object ler, Object st) {
        // Walks from the renderer's class up through its superclasses, taking the first
        // getModelTint whose single parameter accepts this state. A non-Integer result keeps
        // searching, while a failed call gives white at once.
        for (Class<?> c = ler.getClass(); c != null
            && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals("getModelTint")
                    || m.getParameterCount() != 1
                    || !m.getParameterTypes()[0]
                        .isInstance(st)) {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    Object v = m.invoke(ler, st);
                    if (v instanceof Integer i) {
                        return i;
                    }
                } catch (Throwable ignored) {
                    return 0xFFFFFFFF;
                }
            }
        }
        return 0xFFFFFFFF;
    }

    // Hands the entity to Alex's Mobs when it is loaded, and fills empty
    // entity-typed fields of the render state with the entity.
    private static void bind(Object st, Entity mob) {
        if (!alexLooked) {
            alexLooked = true;
            try {
                Class<?> k = Class.forName(
                    "com.github.alexthe666.alexsmobs"
                    + ".client.AlexsMobsClientKeys");
                for (Method m : k.getMethods()) {
                    if (m.getName().equals("setEntity")
                            && m.getParameterCount() == 2) {
                        alexSetEntity = m;
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (alexSetEntity != null) {
            try {
                alexSetEntity.invoke(null, st, mob);
            } catch (Throwable ignored) {
            }
        }
        // Only fields whose declared type can hold the mob, are non-static, and whose name
        // contains "entity" or "mob" in any case are filled, and only while they are still null.
        if (!(st instanceof EntityRenderState)) {
            return;
        }
        for (Class<?> c = st.getClass(); c != null
            && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (t.isPrimitive()
                    || Modifier.isStatic(f.getModifiers())
                    || !t.isInstance(mob)) {
                    continue;
                }
                String name =
                    f.getName().toLowerCase();
                if (!(name.contains("entity")
                    || name.contains("mob"))) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    if (f.get(st) == null) {
                        f.set(st, mob);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Finds only public no-argument methods; a missing method or any failure gives null, which the
     * callers treat as absent.
     */
    private static Object call(Object o, String name) {
        if (o == null) {
            return null;
        }
        try {
            Method m = o.getClass().getMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Throwable t) {
            return null;
        }
    }
}

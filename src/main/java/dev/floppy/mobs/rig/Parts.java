package dev.floppy.mobs.rig;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Reflective access to {@link ModelPart}'s private {@code cubes} /
 * {@code children} fields.
 */
public final class Parts {
    /**
     * Resolved once at class load; null when the field name does not exist in this ModelPart
     * build.
     */
    private static final Field CUBES = field("cubes");
    private static final Field CHILDREN = field("children");

    private Parts() {}

    /** Both accessors resolved — {@code false} means callers must skip. */
    public static boolean available() {
        return CUBES != null && CHILDREN != null;
    }

    /** The part's cubes, or empty. Never {@code null}. */
    public static List<ModelPart.Cube> cubes(ModelPart part) {
        if (part == null || CUBES == null) {
            return List.of();
        }
        try {
            // Returns the live list held by the part, not a copy.
            return CUBES.get(part) instanceof List<?> list ? (List<ModelPart.Cube>) list : List.of();
        } catch (IllegalAccessException e) {
            return List.of();
        }
    }

    /** The part's named child map, or empty. Never {@code null}. */
    public static Map<String, ModelPart> children(ModelPart part) {
        if (part == null || CHILDREN == null) {
            return Map.of();
        }
        try {
            return CHILDREN.get(part) instanceof Map<?, ?> map ? (Map<String, ModelPart>) map : Map.of();
        } catch (IllegalAccessException e) {
            return Map.of();
        }
    }

    private static Field field(String name) {
        try {
            Field f = ModelPart.class.getDeclaredField(name);
            // Can throw an unchecked exception when access is denied; only a missing field is
            // turned into null.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}

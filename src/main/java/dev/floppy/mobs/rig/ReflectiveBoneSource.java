package dev.floppy.mobs.rig;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads a model's bone tree through reflection. Candidate method and field names are tried
 * in order and absent ones are skipped.
 */
public final class ReflectiveBoneSource {
    /**
     * Deeper nesting is cut off; a child at depth 49 and all below it are dropped.
     */
    private static final int MAX_DEPTH = 48;
    /**
     * Checked before adding, so up to 82 bones can be recorded: the guard passes while the list
     * holds 81.
     */
    private static final int MAX_NODES = 80;

    private ReflectiveBoneSource() {}

    /**
     * Returns an empty list when no roots are found; a null renderer yields no model and is only
     * kept if it looks like a bone, which null never does.
     */
    public static List<RawBone> read(Object renderer, Object entity) {
        Object model = invoke(renderer, "getGeoModel", "geoModel", "getModel");

        // Prefer the baked model's bones, then the source model's, then the object itself.
        Object bakedModel = baked(model, entity);
        // A null bakedModel gives no children, so the source model is tried next.
        List<Object> roots = childrenOf(bakedModel);
        if (roots.isEmpty()) {
            roots = childrenOf(model);
        }
        if (roots.isEmpty() && looksLikeBone(renderer)) {
            roots = List.of(renderer);
        }

        List<RawBone> flat = new ArrayList<>();
        // Identity-based so bones with overriding equals or hashCode are still told apart, and a
        // bone reachable twice is recorded once.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object root : roots) {
            // Roots get parent -1, which localize treats as having no parent.
            walk(root, -1, flat, 0, seen);
        }
        return BonePruner.prune(localize(flat));
    }

    /** The baked geometry for a source model, or the source itself if none is found. */
    private static Object baked(Object model, Object entity) {
        if (model == null) return null;
        // The resource lookup needs the entity; with a null entity call returns null and the no-argument
        // getters are used instead.
        Object layer = call(model, "getModelResource", entity);
        Object fromLayer = layer == null ? null : call(model, "getBakedModel", layer);
        if (fromLayer != null) return fromLayer;
        // Fall back to a no-argument getter or field for the baked form.
        Object declared = invoke(model, "getBakedModel", "getBakedGeoModel", "bakedModel");
        return declared != null ? declared : model;
    }

    /**
     * Walks the tree recording each bone's parent by index, so {@link #localize} can subtract
     * that index's transform. Cycles are cut by {@code seen}, and the walk stops past
     * {@link #MAX_DEPTH} levels or {@link #MAX_NODES} recorded bones.
     */
    private static void walk(Object bone, int parent, List<RawBone> out, int depth, Set<Object> seen) {
        // The seen check runs before looksLikeBone, so a rejected object is still marked and never
        // revisited.
        if (bone == null || depth > MAX_DEPTH || out.size() > MAX_NODES || !seen.add(bone) || !looksLikeBone(bone)) return;
        // Hidden bones are skipped together with their children.
        if (hidden(bone)) return;

        float pivotX = num(bone, "getPivotX", "pivotX");
        float pivotY = num(bone, "getPivotY", "pivotY");
        float pivotZ = num(bone, "getPivotZ", "pivotZ");
        float posX = num(bone, "getPosX", "posX");
        float posY = num(bone, "getPosY", "posY");
        float posZ = num(bone, "getPosZ", "posZ");
        float rotX = num(bone, "getRotX", "rotX");
        float rotY = num(bone, "getRotY", "rotY");
        float rotZ = num(bone, "getRotZ", "rotZ");

        // Passes the raw pivot, before the sign changes below, so cube bounds are measured in the
        // model's own space.
        float[] box = cubeBounds(bone, pivotX, pivotY, pivotZ);
        boolean cube = box != null;

        // Convert into render space: Y is flipped, and the X and Z rotations are negated.
        out.add(new RawBone(nameOf(bone, out.size()), parent,
            pivotX - posX, -(pivotY + posY), pivotZ + posZ,
            -rotX, rotY, -rotZ,
            cube,
            box == null ? 0 : box[0], box == null ? 0 : box[1], box == null ? 0 : box[2],
            box == null ? 0 : box[3], box == null ? 0 : box[4], box == null ? 0 : box[5]));
        // Index of the bone just added; children record it as their parent before their own
        // entries follow.
        int self = out.size() - 1;

        for (Object child : childrenOf(bone)) walk(child, self, out, depth + 1, seen);
    }

    /**
     * Convert each pivot to parent space. The parent is read by its recorded index; the index
     * guard leaves a bone with no valid parent unshifted instead of reading another bone.
     */
    private static List<RawBone> localize(List<RawBone> world) {
        List<RawBone> out = new ArrayList<>(world.size());
        for (RawBone bone : world) {
            float x = bone.x;
            float y = bone.y;
            float z = bone.z;
            // Parents are always added before their children, so the parent's entry is still in
            // world space when subtracted. Example: parent at (0, -24, 0) and child at (2, -30, 1)
            // gives a local (2, -6, 1).
            if (bone.parent >= 0 && bone.parent < world.size()) {
                RawBone parent = world.get(bone.parent);
                x -= parent.x;
                y -= parent.y;
                z -= parent.z;
            }
            // Meshes and attached are copied from the incoming bone unchanged.
            out.add(new RawBone(bone.name, bone.parent, x, y, z, bone.xRot, bone.yRot, bone.zRot,
                bone.cube, bone.minX, bone.minY, bone.minZ, bone.maxX, bone.maxY, bone.maxZ,
                bone.meshes, bone.attached));
        }
        return out;
    }

    private static boolean looksLikeBone(Object o) {
        // Any one of the four signs is enough; an object with none is rejected and its subtree not
        // walked.
        return !childrenOf(o).isEmpty() || !cubesOf(o).isEmpty() || hasMethod(o, "getPivotX") || hasMethod(o, "getChildBones");
    }

    private static boolean hidden(Object bone) {
        Object hidden = invoke(bone, "isHidden");
        // isHidden wins; isVisible is read only when isHidden is absent, null or false.
        if (hidden instanceof Boolean b && b) return true;
        Object visible = invoke(bone, "isVisible");
        return visible instanceof Boolean b && !b;
    }

    /** The bone's own name, or a generated one from its index when it has none. */
    private static String nameOf(Object bone, int index) {
        Object name = invoke(bone, "getName", "name");
        // Blank names are replaced as well, e.g. the bone at index 3 becomes bone_3.
        return name instanceof String s && !s.isBlank() ? s : "bone_" + index;
    }

    /**
     * Bounding box of the bone's cubes relative to its pivot, scaled by the bone's scale,
     * with Y flipped like the pivot.
     */
    private static float[] cubeBounds(Object bone, float pivotX, float pivotY, float pivotZ) {
        // Starting at the extremes lets the first cube set both ends; the any flag keeps an empty
        // result from leaking these values.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;

        for (Object cube : cubesOf(bone)) {
            float[] b = vertices(cube);
            // Vertex bounds are preferred; the size box is used only when no vertex is readable.
            if (b == null) b = sizeBox(cube);
            if (b == null) continue;
            any = true;
            minX = Math.min(minX, b[0]); minY = Math.min(minY, b[1]); minZ = Math.min(minZ, b[2]);
            maxX = Math.max(maxX, b[3]); maxY = Math.max(maxY, b[4]); maxZ = Math.max(maxZ, b[5]);
        }
        if (!any) return null;

        float scaleX = num(bone, "getScaleX", "scaleX");
        float scaleY = num(bone, "getScaleY", "scaleY");
        float scaleZ = num(bone, "getScaleZ", "scaleZ");
        // A missing scale reads as 0, which would collapse the box, so 0 is taken as 1.
        if (scaleX == 0) scaleX = 1;
        if (scaleY == 0) scaleY = 1;
        if (scaleZ == 0) scaleZ = 1;

        // Y is negated for the same reason the pivot is; flip the pair accordingly.
        float ax = (minX - pivotX) * scaleX, bx = (maxX - pivotX) * scaleX;
        // Negating swaps which end is lower: max Y becomes the new min. Example: Y from 2 to 6
        // with pivot 0 gives -6 to -2.
        float ay = -((maxY - pivotY) * scaleY), by = -((minY - pivotY) * scaleY);
        float az = (minZ - pivotZ) * scaleZ, bz = (maxZ - pivotZ) * scaleZ;
        // Min and max are taken again because a negative scale also swaps the ends.
        return new float[]{Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz),
            Math.max(ax, bx), Math.max(ay, by), Math.max(az, bz)};
    }

    /** Bounds of the cube's quad vertices, or null if it exposes none. */
    private static float[] vertices(Object cube) {
        Object quads = invoke(cube, "quads", "getQuads");
        if (quads == null || !quads.getClass().isArray()) return null;

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;

        for (int q = 0, qn = Array.getLength(quads); q < qn; q++) {
            Object quad = Array.get(quads, q);
            if (quad == null) continue;
            Object verts = invoke(quad, "vertices", "getVertices");
            if (verts == null || !verts.getClass().isArray()) continue;

            for (int v = 0, vn = Array.getLength(verts); v < vn; v++) {
                Object vertex = Array.get(verts, v);
                Object pos = vertex == null ? null : invoke(vertex, "position", "getPosition");
                // Covers vertices that expose x, y and z directly rather than through a position.
                if (pos == null) pos = vertex; // fall back to reading the vertex itself
                if (pos == null) continue;

                any = true;
                // Any axis that cannot be read counts as 0.
                float x = comp(pos, "x"), y = comp(pos, "y"), z = comp(pos, "z");
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
        }
        return any ? new float[]{minX, minY, minZ, maxX, maxY, maxZ} : null;
    }

    /** Fallback when the quads give no vertices; a cube with no size contributes nothing. */
    private static float[] sizeBox(Object cube) {
        Object size = invoke(cube, "size", "getSize");
        if (size == null) return null;
        // Sizes are made positive so the box is centred on the cube's pivot whatever the sign.
        float sx = Math.abs(comp(size, "x")), sy = Math.abs(comp(size, "y")), sz = Math.abs(comp(size, "z"));
        // Sizes summing under 0.01 count as empty. Example: a 4 by 2 by 6 cube at pivot (1, 0, 0)
        // gives -1 to 3, -1 to 1, -3 to 3.
        if (sx + sy + sz < 0.01f) return null;

        Object pivot = invoke(cube, "pivot", "getPivot");
        float ox = pivot == null ? 0 : comp(pivot, "x");
        float oy = pivot == null ? 0 : comp(pivot, "y");
        float oz = pivot == null ? 0 : comp(pivot, "z");
        return new float[]{ox - sx / 2, oy - sy / 2, oz - sz / 2, ox + sx / 2, oy + sy / 2, oz + sz / 2};
    }

    private static List<Object> childrenOf(Object bone) {
        if (bone == null) return List.of();
        // The first name yielding a non-null value wins; later names are not consulted.
        return asList(invoke(bone, "topLevelBones", "getChildBones", "getChildren", "getChildModels", "children"));
    }

    private static List<Object> cubesOf(Object bone) {
        return asList(invoke(bone, "getCubes", "getBoxes", "cubes"));
    }

    private static List<Object> asList(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            // Null entries are dropped, so callers never walk or measure a null child or cube.
            for (Object o : list) if (o != null) out.add(o);
            return out;
        }
        if (value != null && value.getClass().isArray()) {
            int n = Array.getLength(value);
            List<Object> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                Object o = Array.get(value, i);
                if (o != null) out.add(o);
            }
            return out;
        }
        return List.of();
    }

    private static boolean hasMethod(Object o, String name) {
        if (o == null) return false;
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 0) return true;
        }
        return false;
    }

    private static Object call(Object target, String name, Object arg) {
        if (target == null || arg == null) return null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1
                && (m.getParameterTypes()[0].isInstance(arg) || m.getParameterTypes()[0].isAssignableFrom(arg.getClass()))) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, arg);
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private static Object invoke(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            for (Method m : target.getClass().getMethods()) {
                // Within one name, methods are tried before the field; a null result moves on to
                // the field and then the next name.
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    try {
                        m.setAccessible(true);
                        Object result = m.invoke(target);
                        if (result != null) return result;
                    } catch (Throwable ignored) {
                        // Try the next candidate.
                    }
                }
            }
            // Fields are searched up the class chain, including private ones.
            Field f = field(target.getClass(), name);
            if (f != null) {
                try {
                    Object result = f.get(target);
                    if (result != null) return result;
                } catch (Throwable ignored) {
                    // Try the next candidate.
                }
            }
        }
        return null;
    }

    private static float num(Object bone, String... names) {
        Object value = invoke(bone, names);
        // Absent or non-numeric values read as 0.
        return value instanceof Number n ? n.floatValue() : 0;
    }

    private static float comp(Object value, String axis) {
        // Tries the lower-case name, e.g. x, and then getX.
        Object direct = invoke(value, axis, "get" + axis.toUpperCase(Locale.ROOT));
        return direct instanceof Number n ? n.floatValue() : 0;
    }

    private static Field field(Class<?> type, String name) {
        Class<?> c = type;
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }
}

package dev.floppy.mobs.rig;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * Builds a freshly constructed, posed copy of a model's part tree, leaving out
 * invisible parts and the parts in a given set. Parts without cubes become pure
 * transform nodes. The source tree is never modified.
 */
public final class PartTree {
    // Marker for cached null results, so an empty source isn't rebuilt on every call.
    private static final ModelPart NONE = new ModelPart(List.of(), Map.of());
    private static final Map<ModelPart, ModelPart> WITH_CUBES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<ModelPart, ModelPart> CHILDREN_ONLY =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private PartTree() {}

    /**
     * A posed copy of {@code source}'s tree without the parts in {@code hide}
     * and without invisible parts. {@code keepCubes} decides whether the source
     * root's own cubes are kept; descendants always keep theirs.
     * Returns {@code null} when nothing remains. Cached per
     * {@code (source, keepCubes)}.
     */
    public static ModelPart graft(ModelPart source, Set<ModelPart> hide, boolean keepCubes) {
        if (source == null || hide == null) {
            return null;
        }
        Map<ModelPart, ModelPart> cache = keepCubes ? WITH_CUBES : CHILDREN_ONLY;
        ModelPart cached = cache.get(source);
        if (cached != null) {
            // NONE marks a source that produced nothing before, and is reported as null.
            return cached == NONE ? null : cached;
        }
        ModelPart built = build(source, hide, keepCubes, true);
        cache.put(source, built != null ? built : NONE);
        return built;
    }

    private static ModelPart build(ModelPart source, Set<ModelPart> hide, boolean keepCubes, boolean donorRoot) {
        if (source == null) {
            return null;
        }
        // The donor root itself is always walked, even when invisible or in hide.
        if (!donorRoot && (!source.visible || hide.contains(source))) {
            // Invisible or hidden part — skip its whole subtree.
            return null;
        }
        Map<String, ModelPart> children = new LinkedHashMap<>();
        Map<String, ModelPart> donorChildren = Parts.children(source);
        if (donorChildren != null) {
            for (Map.Entry<String, ModelPart> e : donorChildren.entrySet()) {
                // Descendants are built with keepCubes set to true, so only the root's own cubes
                // depend on the flag.
                ModelPart child = build(e.getValue(), hide, true, false);
                if (child != null) {
                    children.put(e.getKey(), child);
                }
            }
        }
        // The root's own cubes are kept only with keepCubes; skipDraw parts add no cubes.
        List<ModelPart.Cube> cubes = !source.skipDraw && (keepCubes || !donorRoot) ? Parts.cubes(source) : List.of();
        if (cubes == null || cubes.isEmpty()) {
            cubes = List.of();
        }
        if (cubes.isEmpty() && children.isEmpty()) {
            return null;
        }
        ModelPart node = new ModelPart(cubes, children);
        // The root copy keeps an identity pose; the caller places it.
        if (!donorRoot) {
            applyPose(source, node);
        }
        return node;
    }

    /**
     * Uses the source's initial pose when it differs from the identity pose,
     * otherwise copies the source's current offset, rotation and scale.
     */
    private static void applyPose(ModelPart source, ModelPart node) {
        PartPose initial = source.getInitialPose();
        // Any non-default initial pose wins over the live values, even if the part is currently
        // animated elsewhere.
        if (moved(initial)) {
            node.loadPose(initial);
            return;
        }
        node.x = source.x;
        node.y = source.y;
        node.z = source.z;
        node.xRot = source.xRot;
        node.yRot = source.yRot;
        node.zRot = source.zRot;
        node.xScale = source.xScale;
        node.yScale = source.yScale;
        node.zScale = source.zScale;
    }

    private static boolean moved(PartPose pose) {
        if (pose == null) {
            return false;
        }
        return pose.x() != 0f
                || pose.y() != 0f
                || pose.z() != 0f
                || pose.xRot() != 0f
                || pose.yRot() != 0f
                || pose.zRot() != 0f
                || pose.xScale() != 1f
                || pose.yScale() != 1f
                || pose.zScale() != 1f;
    }
}

/*
 * Builds a ModelPart tree from RawBones: compile walks the list from the end, creating each bone's
 * part around the parts already built for its children, then hangs every parentless bone under a
 * root part with no cubes. A bone's cubes come from its meshes, then a fallback cube from its
 * scalar box when the meshes gave none, then its attached meshes, each mesh passed through
 * RawBone.thicken.
 */
package dev.floppy.mobs.rig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

/**
 * Turns {@link RawBone} boxes into a vanilla {@link ModelPart} tree.
 *
 * <p>Each bone becomes a {@code ModelPart} holding its cubes; the tree is
 * assembled leaves-to-root.
 */
public final class PartCompiler {
    private PartCompiler() {}

    /** Compile {@code bones} (root-first) into a ModelPart tree; returns its root. */
    public static ModelPart compile(List<RawBone> bones) {
        ModelPart[] parts = new ModelPart[bones.size()];

        // Leaves first — compile children before the parents that embed them.
        for (int i = bones.size() - 1; i >= 0; i--) {
            RawBone b = bones.get(i);
            // Insertion follows bone index, so child order and the suffixes unique hands out
            // follow list order.
            Map<String, ModelPart> children = new LinkedHashMap<>();
            // Every bone is scanned for each parent, so the work grows with the square of the bone
            // count.
            for (int j = 0; j < bones.size(); j++) {
                if (bones.get(j).parent == i && parts[j] != null) {
                    children.put(unique(children, bones.get(j).name), parts[j]);
                }
            }
            parts[i] = new ModelPart(cubes(b), children);
            // The offset and rotation are set as both the current and the initial pose, so
            // resetPose brings the part back to them.
            parts[i].x = b.x;
            parts[i].y = b.y;
            parts[i].z = b.z;
            parts[i].xRot = b.xRot;
            parts[i].yRot = b.yRot;
            parts[i].zRot = b.zRot;
            parts[i].visible = true;
            parts[i].setInitialPose(PartPose.offsetAndRotation(
                    b.x,
                    b.y,
                    b.z,
                    b.xRot,
                    b.yRot,
                    b.zRot));
            BoneNames.tagPart(parts[i], b.name);
        }

        Map<String, ModelPart> rootChildren = new LinkedHashMap<>();
        for (int i = 0; i < bones.size(); i++) {
            if (bones.get(i).parent < 0) {
                rootChildren.put(unique(rootChildren, bones.get(i).name), parts[i]);
            }
        }
        // The root keeps the default pose; every top-level bone hangs directly from it.
        ModelPart root = new ModelPart(List.of(), rootChildren);
        root.visible = true;
        return root;
    }

    private static List<ModelPart.Cube> cubes(RawBone b) {
        // Sized for every mesh plus one possible fallback cube.
        List<ModelPart.Cube> out = new ArrayList<>(b.meshes.size() + b.attached.size() + 1);
        for (RawBone.Mesh m : b.meshes) addCube(out, m);
        // Without mesh cubes, fall back to one cube from the scalar box, UV-mapped on 64x32.
        if (out.isEmpty() && b.cube) {
            // Each size is floored at 0.5 so a flat or inverted scalar box still renders.
            float sx = Math.max(0.5f, b.maxX - b.minX);
            float sy = Math.max(0.5f, b.maxY - b.minY);
            float sz = Math.max(0.5f, b.maxZ - b.minZ);
            out.add(new ModelPart.Cube(
                    0,
                    0,
                    b.minX,
                    b.minY,
                    b.minZ,
                    sx,
                    sy,
                    sz,
                    0,
                    0,
                    0,
                    false,
                    64f,
                    32f,
                    EnumSet.allOf(Direction.class)));
        }
        // Attached cubes render along with this bone's part.
        for (RawBone.Mesh m : b.attached) addCube(out, m);
        return out;
    }

    private static void addCube(List<ModelPart.Cube> out, RawBone.Mesh m) {
        // thicken widens axes under 0.5 to 0.5 and drops cubes thin on all three axes; a 4x0.1x4
        // mesh becomes 4x0.5x4 around its old y middle.
        RawBone.Mesh tm = RawBone.thicken(m);
        if (tm == null) return;
        float sx = tm.maxX() - tm.minX();
        float sy = tm.maxY() - tm.minY();
        float sz = tm.maxZ() - tm.minZ();
        if (sx < 0.05f || sy < 0.05f || sz < 0.05f) return;
        out.add(new ModelPart.Cube(
                tm.u(),
                tm.v(),
                tm.minX(),
                tm.minY(),
                tm.minZ(),
                sx,
                sy,
                sz,
                0,
                0,
                0,
                false,
                tm.texW(),
                tm.texH(),
                EnumSet.allOf(Direction.class)));
    }

    private static String unique(Map<String, ModelPart> children, String name) {
        // Null or blank names become "bone"; repeats get _2, _3 and so on, so two "leg" children
        // map to "leg" and "leg_2".
        String base = name == null || name.isBlank() ? "bone" : name;
        if (!children.containsKey(base)) return base;
        int i = 2;
        while (children.containsKey(base + "_" + i)) i++;
        return base + "_" + i;
    }
}

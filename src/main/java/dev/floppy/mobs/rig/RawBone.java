package dev.floppy.mobs.rig;

import java.util.List;

public final class RawBone {
    public final String name;
    /**
     * Index into the same bone list; negative means a child of the compiled root.
     */
    public final int parent;
    public final float x;
    public final float y;
    public final float z;
    public final float xRot;
    public final float yRot;
    public final float zRot;
    /**
     * Only when true does the scalar min/max box count, for both volume and the fallback cube.
     */
    public final boolean cube;
    public final float minX;
    public final float minY;
    public final float minZ;
    public final float maxX;
    public final float maxY;
    public final float maxZ;
    // This bone's own cubes; when they yield any render cube, the scalar box is not rendered.
    public final List<Mesh> meshes;
    // Extra cubes that render with this bone's part but don't count toward its volume.
    public final List<Mesh> attached;

    // One cube's bounds, with its texture UV origin (u,v) and the texture size it maps to.
    public record Mesh(
            float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ,
            int u, int v, float texW, float texH) {}

    public RawBone(
            String name,
            int parent,
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot,
            boolean cube,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ) {
        this(name, parent, x, y, z, xRot, yRot, zRot, cube, minX, minY, minZ, maxX, maxY, maxZ, List.of());
    }

    public RawBone(
            String name,
            int parent,
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot,
            boolean cube,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            List<Mesh> meshes) {
        this(name, parent, x, y, z, xRot, yRot, zRot, cube, minX, minY, minZ, maxX, maxY, maxZ, meshes, List.of());
    }

    public RawBone(
            String name,
            int parent,
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot,
            boolean cube,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            List<Mesh> meshes,
            List<Mesh> attached) {
        // Blank or null names become "bone", so compiled part names are never empty.
        this.name = name == null || name.isBlank() ? "bone" : name;
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
        this.cube = cube;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        // Defensive copies; List.copyOf throws on null elements.
        this.meshes = meshes == null || meshes.isEmpty() ? List.of() : List.copyOf(meshes);
        this.attached = attached == null || attached.isEmpty() ? List.of() : List.copyOf(attached);
    }

    // Widens every axis thinner than 0.5 to 0.5, centred on the original extent.
    // Cubes thin on all three axes are dropped (null); cubes with no thin axis
    // are returned unchanged.
    public static Mesh thicken(Mesh c) {
        if (c == null) return null;
        float x0 = c.minX();
        float y0 = c.minY();
        float z0 = c.minZ();
        float x1 = c.maxX();
        float y1 = c.maxY();
        float z1 = c.maxZ();
        boolean tx = x1 - x0 < 0.5f;
        boolean ty = y1 - y0 < 0.5f;
        boolean tz = z1 - z0 < 0.5f;
        int thinAxes = (tx ? 1 : 0) + (ty ? 1 : 0) + (tz ? 1 : 0);
        // A cube thin on all three axes would only become a 0.5 speck, so it is dropped.
        if (thinAxes == 3) return null;
        if (thinAxes == 0) return c;
        // Thick axes keep their bounds.
        if (tx) {
            float c0 = (x0 + x1) * 0.5f;
            // Example: an x span of 1.0 to 1.1 becomes 0.8 to 1.3.
            x0 = c0 - 0.25f;
            x1 = c0 + 0.25f;
        }
        if (ty) {
            float c0 = (y0 + y1) * 0.5f;
            y0 = c0 - 0.25f;
            y1 = c0 + 0.25f;
        }
        if (tz) {
            float c0 = (z0 + z1) * 0.5f;
            z0 = c0 - 0.25f;
            z1 = c0 + 0.25f;
        }
        // UVs and texture size are kept.
        return new Mesh(x0, y0, z0, x1, y1, z1, c.u(), c.v(), c.texW(), c.texH());
    }

    public float volume() {
        if (!this.cube) {
            return 0f;
        }
        return Math.max(0f, this.maxX - this.minX)
                * Math.max(0f, this.maxY - this.minY)
                * Math.max(0f, this.maxZ - this.minZ);
    }
}

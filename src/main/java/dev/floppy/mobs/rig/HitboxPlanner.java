package dev.floppy.mobs.rig;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans a plausible skeleton from a mob's size alone, for a model that cannot be read.
 *
 * <p>The layout is chosen from the entity's own proportions, and size scales every segment.
 *
 * <p>Segments are planned in blocks, +Y up from the feet; the resulting bones are in model pixels,
 * with X mirrored and Y running down.
 */
public final class HitboxPlanner {

    /**
     * Height in blocks of the model origin above the feet; model Y runs down from it.
     */
    static final float MODEL_OFFSET = 1.501f;

    public enum Kind {
        /**
         * Legs, arms, a body that stands above them.
         */
        HUMANOID,
        /**
         * Four legs under a long body.
         */
        QUADRUPED,
        /**
         * A stack of segments, for proportions between the other two.
         */
        CHAIN,
    }

    private HitboxPlanner() {
    }

    public static Kind kind(float width, float height) {
        // The clamp bounds keep ratios sane for zero or huge hitboxes: a 0 by 0 box is treated as
        // 0.25 by 0.25.
        width = clamp(width, 0.25f, 32f);
        height = clamp(height, 0.25f, 32f);
        // Tall and narrow stands upright; short and broad goes on four feet; in between is a chain.
        if (height >= width * 1.9f) {
            return Kind.HUMANOID;
        }
        // Heights strictly between 1.7 and 1.9 times the width, such as width 1 and height 1.8,
        // become a CHAIN.
        return height <= width * 1.7f ? Kind.QUADRUPED : Kind.CHAIN;
    }

    public static List<RawBone> plan(float width, float height) {
        // Clamped here too, because the layouts scale by these values and the public kind() clamps
        // only its own copies.
        float w = clamp(width, 0.25f, 32f);
        float h = clamp(height, 0.25f, 32f);
        List<Seg> out =
                switch (kind(w, h)) {
                    case QUADRUPED -> quadruped(w, h);
                    case CHAIN -> chain(w, h);
                    case HUMANOID -> humanoid(w, h);
                };
        return toBones(out);
    }

    // ---- Layouts (one segment = one cube = one bone) ----
    private static List<Seg> humanoid(float w, float h) {
        List<Seg> s = new ArrayList<>();
        // Positions are centres in blocks above the feet and hx, hy, hz are half-extents; the
        // torso is the root, with parent -1.
        int torso = add(s, -1, "torso", 0f, 0.62f * h, 0f, 0.22f * w, 0.18f * h, 0.16f * w);
        add(s, torso, "head", 0f, 0.88f * h, 0f, 0.16f * w, 0.12f * h, 0.16f * w);
        add(s, torso, "arm_left", -0.36f * w, 0.58f * h, 0f, 0.08f * w, 0.16f * h, 0.08f * w);
        add(s, torso, "arm_right", 0.36f * w, 0.58f * h, 0f, 0.08f * w, 0.16f * h, 0.08f * w);
        add(s, torso, "leg_left", -0.12f * w, 0.22f * h, 0f, 0.09f * w, 0.20f * h, 0.09f * w);
        add(s, torso, "leg_right", 0.12f * w, 0.22f * h, 0f, 0.09f * w, 0.20f * h, 0.09f * w);
        return s;
    }

    private static List<Seg> quadruped(float w, float h) {
        List<Seg> s = new ArrayList<>();
        int body = add(s, -1, "body", 0f, 0.62f * h, 0f, 0.18f * w, 0.18f * h, 0.36f * w);
        add(s, body, "head", 0f, 0.78f * h, 0.42f * w, 0.14f * w, 0.14f * h, 0.16f * w);
        add(s, body, "leg_front_left", -0.22f * w, 0.24f * h, 0.22f * w, 0.07f * w, 0.22f * h, 0.07f * w);
        add(s, body, "leg_front_right", 0.22f * w, 0.24f * h, 0.22f * w, 0.07f * w, 0.22f * h, 0.07f * w);
        add(s, body, "leg_back_left", -0.22f * w, 0.24f * h, -0.22f * w, 0.07f * w, 0.22f * h, 0.07f * w);
        add(s, body, "leg_back_right", 0.22f * w, 0.24f * h, -0.22f * w, 0.07f * w, 0.22f * h, 0.07f * w);
        return s;
    }

    private static List<Seg> chain(float w, float h) {
        // Between 3 and 6 segments, about one per 0.65 widths of height. Width 1, height 4.5 gives
        // round(6.92) = 7, capped to 6.
        int n = Math.max(3, Math.min(6, Math.round(h / Math.max(w * 0.65f, 0.35f))));
        List<Seg> s = new ArrayList<>();
        int parent = -1;
        for (int i = 0; i < n; i++) {
            float y = (i + 0.5f) * h / n;
            // Each segment parents the previous one, so the chain is a single line rooted at
            // segment_0.
            parent = add(s, parent, "segment_" + i, 0f, y, 0f, 0.28f * w, 0.5f * h / n, 0.28f * w);
        }
        return s;
    }

    private static int add(
            List<Seg> s,
            int parent,
            String name,
            float x,
            float y,
            float z,
            float hx,
            float hy,
            float hz) {
        // A 0.04 block floor on each half-extent keeps every cube at least about 1.3 pixels wide.
        s.add(new Seg(name, parent, x, y, z, Math.max(hx, 0.04f), Math.max(hy, 0.04f), Math.max(hz, 0.04f)));
        // The returned index is the segment's own position, which is what children store as their
        // parent.
        return s.size() - 1;
    }

    /**
     * Segments to bones: centred cubes in model pixels, each offset relative to its parent.
     */
    private static List<RawBone> toBones(List<Seg> s) {
        float[] absX = new float[s.size()];
        float[] absY = new float[s.size()];
        float[] absZ = new float[s.size()];
        for (int i = 0; i < s.size(); i++) {
            Seg seg = s.get(i);
            // -X mirrors a side and model Y runs down from the origin.
            absX[i] = -seg.x * 16f;
            // Example: a centre at y 1.0 becomes (1.501 - 1.0) * 16 = 8.016 pixels below the
            // origin.
            absY[i] = (MODEL_OFFSET - seg.y) * 16f;
            absZ[i] = seg.z * 16f;
        }

        List<RawBone> bones = new ArrayList<>(s.size());
        for (int i = 0; i < s.size(); i++) {
            Seg seg = s.get(i);
            // Parents always precede their children in the list, so each parent's absolute
            // position is ready when it is subtracted.
            float px = seg.parent < 0 ? absX[i] : absX[i] - absX[seg.parent];
            float py = seg.parent < 0 ? absY[i] : absY[i] - absY[seg.parent];
            float pz = seg.parent < 0 ? absZ[i] : absZ[i] - absZ[seg.parent];

            float hx = seg.hx * 16f;
            float hy = seg.hy * 16f;
            float hz = seg.hz * 16f;
            bones.add(new RawBone(
                    seg.name,
                    seg.parent,
                    px,
                    py,
                    pz,
                    0f,
                    0f,
                    0f,
                    true,
                    -hx,
                    -hy,
                    -hz,
                    hx,
                    hy,
                    hz));
        }
        return bones;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    private record Seg(String name, int parent, float x, float y, float z, float hx, float hy, float hz) {
    }
}

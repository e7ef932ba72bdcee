// Stand-in for a Citadel-style model library: boxes with rotation points and angles, cube lists
// whose quads carry vertex positions, and child boxes. The crow uses it.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public final class CitadelStyle {
    private CitadelStyle() {}

    /** The crow: a body with head, wings, tail and legs below it. */
    static LivingEntityRenderer<Mobs.GameMob, LivingEntityRenderState, Model> crow() {
        Model model = new Model(32, 32);
        Box body = model.box("body", null, 0, 18, 0, 0, -2, -2, -4, 4, 4, 8);
        model.box("head", body, 0, -1, -4, 0, -1.5f, -3, -3, 3, 3, 3);
        model.box("wing_left", body, 2, -1, 0, 0, 0, 0, -3, 5, 1, 6);
        model.box("wing_right", body, -2, -1, 0, 0, -5, 0, -3, 5, 1, 6);
        model.box("tail", body, 0, 0, 4, -0.3f, -1.5f, -0.5f, 0, 3, 1, 4);
        model.box("leg_left", body, 1, 2, 0, 0, -0.5f, 0, -0.5f, 1, 4, 1);
        model.box("leg_right", body, -1, 2, 0, 0, -0.5f, 0, -0.5f, 1, 4, 1);
        return new LivingEntityRenderer<>(model, Identifier.withDefaultNamespace("textures/entity/crow.png"));
    }

    /** A Citadel-style model: its boxes, listed flat, each knowing its parent. */
    public static final class Model extends EntityModel<LivingEntityRenderState> {
        public int textureWidth;
        public int textureHeight;
        private final List<Box> boxes = new ArrayList<>();

        Model(int textureWidth, int textureHeight) {
            super(new ModelPart(List.of(), java.util.Map.of()));
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        Box box(String name, Box parent, float x, float y, float z, float xRot,
                float cx, float cy, float cz, float w, float h, float d) {
            Box box = new Box(name, parent, x, y, z, xRot);
            // The texture offset is fixed at 4 pixels per box already added, with v at 0; Citadel
            // boxes take their offset from the caller.
            box.cubeList.add(new Cuboid(cx, cy, cz, w, h, d, boxes.size() * 4, 0, textureWidth, textureHeight));
            boxes.add(box);
            if (parent != null) {
                parent.childModels.add(box);
            }
            return box;
        }

        public List<Box> getAllParts() {
            return boxes;
        }

        /** Back to the pose each box was authored in. */
        public void resetToDefaultPose() {
            boxes.forEach(Box::reset);
        }
    }

    public static final class Box {
        public String boxName;
        public Box parent;
        public float rotationPointX;
        public float rotationPointY;
        public float rotationPointZ;
        public float rotateAngleX;
        public float rotateAngleY;
        public float rotateAngleZ;
        public float scaleX = 1;
        public float scaleY = 1;
        public float scaleZ = 1;
        public boolean showModel = true;
        public final List<Cuboid> cubeList = new ArrayList<>();
        public final List<Box> childModels = new ArrayList<>();
        private final float[] defaults;

        Box(String name, Box parent, float x, float y, float z, float xRot) {
            this.boxName = name;
            this.parent = parent;
            this.defaults = new float[] {x, y, z, xRot};
            reset();
        }

        void reset() {
            rotationPointX = defaults[0];
            rotationPointY = defaults[1];
            rotationPointZ = defaults[2];
            rotateAngleX = defaults[3];
            rotateAngleY = 0;
            rotateAngleZ = 0;
        }
    }

    /** A box's cube: six quads over its eight corners, texture coordinates as fractions. */
    public static final class Cuboid {
        public final float posX1;
        public final float posY1;
        public final float posZ1;
        public final float posX2;
        public final float posY2;
        public final float posZ2;
        public final Quad[] quads = new Quad[6];

        Cuboid(float x, float y, float z, float w, float h, float d, int u, int v, float texW, float texH) {
            posX1 = x;
            posY1 = y;
            posZ1 = z;
            posX2 = x + w;
            posY2 = y + h;
            posZ2 = z + d;
            float[] xs = {posX1, posX2};
            float[] ys = {posY1, posY2};
            float[] zs = {posZ1, posZ2};
            // Faces: x-, x+, y-, y+, z-, z+; each holds the four corners on that side.
            for (int face = 0; face < 6; face++) {
                int axis = face / 2;
                int side = face % 2;
                Vertex[] corners = new Vertex[4];
                int n = 0;
                for (int a = 0; a < 2; a++) {
                    for (int b = 0; b < 2; b++) {
                        int[] at = axis == 0 ? new int[] {side, a, b} : axis == 1 ? new int[] {a, side, b} : new int[] {a, b, side};
                        // Corners run in a, b order, a zigzag rather than round the face, and
                        // every face maps onto one shared span from (u, v) to (u + d + w, v + d +
                        // h). Citadel's boxes wind each quad round its face and give each face its
                        // own texture region.
                        corners[n++] = new Vertex(new Position(xs[at[0]], ys[at[1]], zs[at[2]]),
                                (u + d * a + w * b) / texW, (v + d * b + h * a) / texH);
                    }
                }
                quads[face] = new Quad(corners);
            }
        }
    }

    public record Quad(Vertex[] vertexPositions) {}

    public record Vertex(Position position, float textureU, float textureV) {}

    public record Position(float x, float y, float z) {}
}

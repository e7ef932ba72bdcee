// Stand-in for a Geo-style model library: a renderer with a geo model whose baked form has
// top-level bones with pivots, rotations, cubes of quads and child bones. The beetle uses it.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public final class GeoStyle {
    private GeoStyle() {}

    /** The beetle: a body with a head and six legs, in pixels, y up from the feet. */
    static Renderer beetle() {
        Bone body = new Bone("body", 0, 4, 0, new Cube(-4, 2, -5, 8, 5, 10));
        body.children.add(new Bone("head", 0, 5, -5, new Cube(-3, 3, -9, 6, 4, 4)));
        for (int i = 0; i < 3; i++) {
            float z = -3 + 3 * i;
            body.children.add(new Bone("leg_left_" + i, 4, 3, z, new Cube(4, 1, z - 1, 4, 2, 2)));
            body.children.add(new Bone("leg_right_" + i, -4, 3, z, new Cube(-8, 1, z - 1, 4, 2, 2)));
        }
        Identifier id = Identifier.fromNamespaceAndPath("geo", "beetle");
        return new Renderer(new GeoModel(id, new BakedModel(List.of(body))));
    }

    public static final class Renderer extends EntityRenderer<Entity, EntityRenderState> {
        private final GeoModel model;

        Renderer(GeoModel model) {
            this.model = model;
        }

        public GeoModel getGeoModel() {
            return model;
        }
    }

    /** The model a renderer names: its geometry resource, baked form and texture. */
    public static final class GeoModel {
        private final Identifier resource;
        private final BakedModel baked;

        GeoModel(Identifier resource, BakedModel baked) {
            this.resource = resource;
            this.baked = baked;
        }

        public Identifier getModelResource(Entity entity) {
            return resource;
        }

        public BakedModel getBakedModel(Identifier location) {
            // Any other location gives null here; the imitated library throws when it finds no
            // baked model.
            return location.equals(resource) ? baked : null;
        }

        public Identifier getTextureResource(Entity entity) {
            return Identifier.fromNamespaceAndPath(resource.getNamespace(), "textures/entity/" + resource.getPath() + ".png");
        }
    }

    public record BakedModel(List<Bone> topLevelBones) {}

    public static final class Bone {
        private final String name;
        private final float pivotX;
        private final float pivotY;
        private final float pivotZ;
        private final List<Cube> cubes;
        final List<Bone> children = new ArrayList<>();

        Bone(String name, float pivotX, float pivotY, float pivotZ, Cube cube) {
            this.name = name;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.cubes = List.of(cube);
        }

        public String getName() {
            return name;
        }

        public float getPivotX() {
            return pivotX;
        }

        public float getPivotY() {
            return pivotY;
        }

        public float getPivotZ() {
            return pivotZ;
        }

        /**
         * Rotation always reads 0 and no bone is ever hidden here; the imitated library's bones
         * report their current, animatable rotation and hidden flag.
         */
        public float getRotX() {
            return 0;
        }

        public float getRotY() {
            return 0;
        }

        public float getRotZ() {
            return 0;
        }

        public boolean isHidden() {
            return false;
        }

        public List<Bone> getChildBones() {
            return children;
        }

        public List<Cube> getCubes() {
            return cubes;
        }
    }

    /** A cube as quads over its eight corners. */
    public static final class Cube {
        private final Quad[] quads;

        Cube(float x, float y, float z, float w, float h, float d) {
            // Only the bottom and top faces are built; a cube in the imitated library carries a
            // quad for each face.
            quads = new Quad[2];
            for (int side = 0; side < 2; side++) {
                float cy = y + h * side;
                quads[side] = new Quad(new Vertex[] {
                        new Vertex(new Vector3f(x, cy, z)), new Vertex(new Vector3f(x + w, cy, z)),
                        new Vertex(new Vector3f(x + w, cy, z + d)), new Vertex(new Vector3f(x, cy, z + d))});
            }
        }

        public Quad[] quads() {
            return quads;
        }
    }

    public record Quad(Vertex[] vertices) {}

    public record Vertex(Vector3f position) {}
}

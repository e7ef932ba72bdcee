/*
 * Builds two small models in the shapes that CitadelBoneSource and ReflectiveBoneSource read: one
 * through public fields and one through getters. Each test checks the RawBone list the reader
 * gives back: names, parent indices, pivots and boxes. A hidden part drops out of the list, and in
 * the field-read model its child goes with it. In both lists a parent comes before its child.
 */
package dev.floppy.mobs.rig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The two reflective readers, each on a small model of its own shape. */
class BoneSourcesTest {

    // ---- a Citadel-style model: fields for points, angles, cube lists and children ----

    public static final class Cube {
        /**
         * Two opposite corners of the box, in pixels.
         */
        public float posX1;
        public float posY1;
        public float posZ1;
        public float posX2;
        public float posY2;
        public float posZ2;

        Cube(float x1, float y1, float z1, float x2, float y2, float z2) {
            posX1 = x1;
            posY1 = y1;
            posZ1 = z1;
            posX2 = x2;
            posY2 = y2;
            posZ2 = z2;
        }
    }

    public static final class Part {
        /**
         * Left null on the root so that the reader has to supply its name.
         */
        public String boxName;
        public Part parent;
        public float rotationPointX;
        public float rotationPointY;
        /**
         * Cleared on fin in the first test to hide it.
         */
        public boolean showModel = true;
        public List<Cube> cubeList = new ArrayList<>();
        public List<Part> childModels = new ArrayList<>();

        /**
         * Links itself into its parent's childModels, so each part can be reached down from the
         * root as well as up through parent.
         */
        Part(String name, Part parent, float y, Cube cube) {
            this.boxName = name;
            this.parent = parent;
            this.rotationPointY = y;
            cubeList.add(cube);
            if (parent != null) {
                parent.childModels.add(this);
            }
        }
    }

    public static final class CitadelModel {
        /**
         * Unnamed root at rotation point y 10, with an 8-pixel cube.
         */
        public final Part body = new Part(null, null, 10, new Cube(-4, -4, -4, 4, 4, 4));
        /**
         * Flat in y: the box is 0.2 pixels thick.
         */
        public final Part arm = new Part("arm", body, 2, new Cube(0, 0, 0, 8, 0.2f, 8));
        public final Part fin = new Part("fin", body, 3, new Cube(0, 0, 0, 4, 4, 4));
        public final Part finTip = new Part("fin_tip", fin, 1, new Cube(0, 0, 0, 4, 4, 4));
        public final List<Part> parts = List.of(body, arm, fin, finTip);

        public List<Part> getAllParts() {
            return parts;
        }
    }

    @Test
    void citadelPartsBecomeNamedBonesFromTheirRoots() {
        CitadelModel model = new CitadelModel();
        model.fin.showModel = false;
        List<RawBone> bones = CitadelBoneSource.read(model);
        // The nameless root takes the model field's name; the hidden fin goes with its tip.
        assertEquals(List.of("body", "arm"), bones.stream().map(b -> b.name).toList());
        assertEquals(-1, bones.get(0).parent);
        assertEquals(0, bones.get(1).parent);
        // y comes from rotationPointY.
        assertEquals(10f, bones.get(0).y);
        // The flat arm box is thickened to half a pixel around its middle.
        assertEquals(-0.15f, bones.get(1).minY, 1e-5f);
        assertEquals(0.35f, bones.get(1).maxY, 1e-5f);
        // A box read from its corners alone has no texture offset.
        assertEquals(0, bones.get(1).meshes.get(0).u());
        // An object without any of these fields reads as an empty list.
        assertTrue(CitadelBoneSource.read(new Object()).isEmpty());
    }

    // ---- a Geo-style model: getters for pivots, child bones and sized cubes ----

    public record Size(float x, float y, float z) {}

    /**
     * In these tests each cube's pivot sits at its centre.
     */
    public record GeoCube(Size size, Size pivot) {}

    /**
     * Readable only through its public getters; the fields are private.
     */
    public static final class GeoBone {
        private final String name;
        private final Size pivot;
        private final List<GeoBone> children = new ArrayList<>();
        private final List<GeoCube> cubes = new ArrayList<>();
        /**
         * Package-visible so that the test can hide a bone.
         */
        boolean hidden;

        GeoBone(String name, Size pivot) {
            this.name = name;
            this.pivot = pivot;
        }

        public String getName() {
            return name;
        }

        public float getPivotX() {
            return pivot.x();
        }

        public float getPivotY() {
            return pivot.y();
        }

        public float getPivotZ() {
            return pivot.z();
        }

        public boolean isHidden() {
            return hidden;
        }

        public List<GeoBone> getChildBones() {
            return children;
        }

        public List<GeoCube> getCubes() {
            return cubes;
        }
    }

    public record Baked(List<GeoBone> topLevelBones) {}

    public static final class GeoModel {
        final Baked baked;

        GeoModel(Baked baked) {
            this.baked = baked;
        }

        public Baked getBakedModel() {
            return baked;
        }
    }

    /**
     * The record component is named getGeoModel, so its accessor gives the renderer a
     * getGeoModel() method.
     */
    public record GeoRenderer(GeoModel getGeoModel) {}

    @Test
    void geoBonesArePutInTheirParentsSpaceWithYFlipped() {
        // Root pivot at y 24, with an 8-pixel cube centred on it.
        GeoBone root = new GeoBone("root", new Size(0, 24, 0));
        root.cubes.add(new GeoCube(new Size(8, 8, 8), new Size(0, 24, 0)));
        GeoBone child = new GeoBone("child", new Size(2, 30, 1));
        child.cubes.add(new GeoCube(new Size(4, 2, 6), new Size(3, 30, 1)));
        GeoBone hidden = new GeoBone("hidden", new Size(0, 0, 0));
        hidden.hidden = true;
        hidden.cubes.add(new GeoCube(new Size(8, 8, 8), new Size(0, 0, 0)));
        root.children.add(child);
        root.children.add(hidden);

        List<RawBone> bones = ReflectiveBoneSource.read(new GeoRenderer(new GeoModel(new Baked(List.of(root)))), null);
        // The hidden bone is left out.
        assertEquals(List.of("root", "child"), bones.stream().map(b -> b.name).toList());
        RawBone c = bones.get(1);
        assertEquals(0, c.parent);
        // The child's pivot minus the root's is (2, 30, 1) - (0, 24, 0) = (2, 6, 1), and flipping
        // y gives (2, -6, 1). The cube's half size (2, 1, 3) around its offset (1, 0, 0) gives x
        // from -1 to 3, y from -1 to 1 and z from -3 to 3.
        assertEquals(List.of(2f, -6f, 1f), List.of(c.x, c.y, c.z));
        // A 4 x 2 x 6 cube centred one pixel right of the bone's pivot.
        assertEquals(List.of(-1f, -1f, -3f, 3f, 1f, 3f), List.of(c.minX, c.minY, c.minZ, c.maxX, c.maxY, c.maxZ));
    }
}

// The stand-in game's mob types: their entities, models and renderers, as a real game would hand
// them to the mod.
package net.minecraft.client.main;

import dev.fulton.motherbase.extract.AsleepAccess;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class Mobs {
    public static final BlockState RED_MUSHROOM = new BlockState("minecraft:red_mushroom", false);

    /** Every type by its command name. */
    public static final Map<String, EntityType<?>> TYPES = new LinkedHashMap<>();

    private Mobs() {}

    /** A mob of the stand-in game; Fulton's mixin would give it the asleep accessor. */
    public static class GameMob extends AgeableMob implements AsleepAccess {
        boolean asleep;
        boolean lifted;

        public GameMob(EntityType<?> type, Level level) {
            // Every mob gets 20 health here, unlike the game, where sheep have 8 and mooshrooms
            // 10.
            super(type, level, 20f);
        }

        @Override
        public boolean fulton$isLifted() {
            return lifted;
        }

        @Override
        public boolean fulton$isTranqAsleep() {
            return asleep;
        }

        /** A lifted mob rises half a block a tick. */
        @Override
        public void tick() {
            if (lifted) {
                setPos(getX(), getY() + 0.5, getZ());
            }
            super.tick();
        }
    }

    public static class Mooshroom extends GameMob {
        int mushrooms = 2;

        public Mooshroom(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getMushroomState() {
            return RED_MUSHROOM;
        }

        public int getMushroomCount() {
            return isBaby() ? 0 : mushrooms;
        }

        /** The stand-in alternates the cap order by entity id. */
        public boolean isAltOrderMushroom() {
            return getId() % 2 == 0;
        }
    }

    /** Registers every type and its renderer. */
    public static void register(EntityRenderDispatcher renderers) {
        ModelPart humanoid = root(
                "head", part(0, 0, 0, 0, cube(-4, -8, -4, 8, 8, 8, 0),
                        // A flat tuft on the crown, too small for a bone: it stays the head's child.
                        "tuft", part(0, -8, 0, 0, cube(0, -2, -1.5f, 0, 2, 3, 0))),
                "body", part(0, 0, 0, 0, cube(-4, 0, -2, 8, 12, 4, 0)),
                "right_arm", part(-5, 2, 0, 0, cube(-3, -2, -2, 4, 12, 4, 0)),
                "left_arm", part(5, 2, 0, 0, cube(-1, -2, -2, 4, 12, 4, 0)),
                "right_leg", part(-1.9f, 12, 0, 0, cube(-2, 0, -2, 4, 12, 4, 0)),
                "left_leg", part(1.9f, 12, 0, 0, cube(-2, 0, -2, 4, 12, 4, 0)));
        add(renderers, "zombie", 0.6f, 1.95f, GameMob::new,
                living(humanoid, "textures/entity/zombie/zombie.png"));
        add(renderers, "sheep", 0.9f, 1.3f, GameMob::new, sheep());
        add(renderers, "mooshroom", 0.9f, 1.4f, Mooshroom::new,
                living(quadruped(4, 8, 6, 12, 18, 10, 0, 0, 0), "textures/entity/cow/red_mooshroom.png"));
        add(renderers, "ghost", 0.6f, 1.8f, GameMob::new, new EntityRenderer<>());
        add(renderers, "totem", 1.0f, 1.8f, GameMob::new, new EntityRenderer<>());
        add(renderers, "crow", 0.5f, 0.9f, GameMob::new, CitadelStyle.crow());
        add(renderers, "beetle", 0.9f, 0.6f, GameMob::new, GeoStyle.beetle());
    }

    private static <T extends GameMob> void add(EntityRenderDispatcher renderers, String name, float width,
                                                float height, java.util.function.BiFunction<EntityType<T>, Level, T> factory,
                                                EntityRenderer<?, ?> renderer) {
        EntityType<T> type = new EntityType<>(Identifier.withDefaultNamespace(name), width, height, factory);
        TYPES.put(name, type);
        renderers.register(type, renderer);
    }

    private static LivingEntityRenderer<GameMob, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> living(
            ModelPart root, String texture) {
        return new LivingEntityRenderer<>(new EntityModel<>(root), Identifier.withDefaultNamespace(texture));
    }

    /** A sheep, with its wool drawn by a layer of its own: the same parts, grown. */
    private static EntityRenderer<?, ?> sheep() {
        var renderer = living(quadruped(3, 6, 8, 8, 16, 6, 0, 0, 0), "textures/entity/sheep/sheep.png");
        renderer.addLayer(new WoolLayer(new EntityModel<>(quadruped(3, 6, 8, 8, 16, 6, 0.6f, 1.75f, 0.5f))));
        return renderer;
    }

    /** A sheep's wool layer. */
    static final class WoolLayer extends RenderLayer<LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
        private static final Identifier SHEEP_WOOL_LOCATION =
                Identifier.withDefaultNamespace("textures/entity/sheep/sheep_wool.png");
        private final EntityModel<LivingEntityRenderState> model;

        WoolLayer(EntityModel<LivingEntityRenderState> model) {
            this.model = model;
        }
    }

    /**
     * Head, body lying along z and four legs, in pixels with y down from 24 above the feet;
     * {@code legX} is each leg's side offset, and the parts grow by the given amounts.
     */
    private static ModelPart quadruped(float legX, float head, float headDepth, float bodyW, float bodyL,
                                       float bodyH, float headGrow, float bodyGrow, float legGrow) {
        ModelPart body = part(0, 5, 2, (float) Math.PI / 2,
                cube(-bodyW / 2, -10, -7, bodyW, bodyL, bodyH, bodyGrow));
        return root(
                "head", part(0, 6, -8, 0, cube(-head / 2, -4, -6, head, head, headDepth, headGrow)),
                "body", body,
                "right_hind_leg", part(-legX, 12, 7, 0, cube(-2, 0, -2, 4, 12, 4, legGrow)),
                "left_hind_leg", part(legX, 12, 7, 0, cube(-2, 0, -2, 4, 12, 4, legGrow)),
                "right_front_leg", part(-legX, 12, -5, 0, cube(-2, 0, -2, 4, 12, 4, legGrow)),
                "left_front_leg", part(legX, 12, -5, 0, cube(-2, 0, -2, 4, 12, 4, legGrow)));
    }

    private static ModelPart.Cube cube(float x, float y, float z, float w, float h, float d, float grow) {
        return new ModelPart.Cube(0, 0, x, y, z, w, h, d, grow, grow, grow, false, 64, 32,
                EnumSet.allOf(Direction.class));
    }

    /** A part with one cube over the named children, given as name, part, name, part... */
    private static ModelPart part(float x, float y, float z, float xRot, ModelPart.Cube cube,
                                  Object... namesAndParts) {
        ModelPart part = new ModelPart(new ArrayList<>(List.of(cube)), children(namesAndParts));
        part.setInitialPose(PartPose.offsetAndRotation(x, y, z, xRot, 0, 0));
        part.resetPose();
        return part;
    }

    /** A root without cubes over the named parts, given as name, part, name, part... */
    private static ModelPart root(Object... namesAndParts) {
        ModelPart root = new ModelPart(new ArrayList<>(), children(namesAndParts));
        root.setInitialPose(PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0));
        return root;
    }

    private static Map<String, ModelPart> children(Object... namesAndParts) {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (int i = 0; i < namesAndParts.length; i += 2) {
            children.put((String) namesAndParts[i], (ModelPart) namesAndParts[i + 1]);
        }
        return children;
    }
}

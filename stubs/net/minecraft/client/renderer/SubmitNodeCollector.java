// Stand-in for Minecraft's submit collector: records each model part and block it is given, with
// the pose it was given at.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class SubmitNodeCollector {
    public record PartSubmit(ModelPart part, Matrix4f pose, RenderType type, int light, int overlay, int tint) {}

    public record BlockSubmit(BlockState state, Matrix4f pose, int light, int overlay) {}

    public final List<PartSubmit> parts = new ArrayList<>();
    public final List<BlockSubmit> blocks = new ArrayList<>();

    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType type, int light, int overlay,
                                Object sprite, int tint) {
        // The part and a copy of the current pose are kept for the caller to read back, not drawn,
        // and the sprite argument is ignored.
        parts.add(new PartSubmit(part, new Matrix4f(poseStack.last()), type, light, overlay, tint));
    }

    public void submitBlock(PoseStack poseStack, BlockState state, int light, int overlay) {
        blocks.add(new BlockSubmit(state, new Matrix4f(poseStack.last()), light, overlay));
    }
}

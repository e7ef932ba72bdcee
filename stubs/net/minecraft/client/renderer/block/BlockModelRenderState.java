// Stand-in for Minecraft's block model render state: one block, submitted at the current pose.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
    BlockState block;

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outline) {
        if (block != null) {
            collector.submitBlock(poseStack, block, light, overlay);
        }
    }
}

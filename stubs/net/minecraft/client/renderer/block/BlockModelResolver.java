// Stand-in for Minecraft's block model resolver: puts a block state's model into a render state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    public BlockModelResolver(ModelManager models) {
    }

    public void update(BlockModelRenderState state, BlockState block, BlockDisplayContext context) {
        state.block = block;
    }
}

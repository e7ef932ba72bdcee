// Stand-in for Minecraft's feature layer; each game layer holds its own model and texture.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<S, M> {
}

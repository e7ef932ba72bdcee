// Stand-in for Minecraft's living entity renderer: a model, a texture and feature layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected final M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();
    private final Identifier texture;

    public LivingEntityRenderer(M model, Identifier texture) {
        this.model = model;
        this.texture = texture;
    }

    public M getModel() {
        return model;
    }

    public void addLayer(RenderLayer<S, M> layer) {
        layers.add(layer);
    }

    /**
     * Returns the constructor's texture for every state; in Minecraft this method is abstract and
     * each renderer picks its own.
     */
    public Identifier getTextureLocation(S state) {
        return texture;
    }

    @Override
    @SuppressWarnings("unchecked")
    public S createRenderState() {
        return (S) new LivingEntityRenderState();
    }
}

/*
 * Mixin into the base entity class that changes how entities the ragdoll system marks as hidden,
 * looked up by entity id, answer the game's queries. Such entities report themselves invisible,
 * including to any player. They also report as attackable, pickable and hittable by projectiles,
 * and get a pick radius of at least 1.75. On the client, their position interpolation steps are
 * dropped unless the body is marked lifted. Each hook injects at the head and returns early,
 * except the pick radius hook, which adjusts the value at return.
 */
package dev.floppy.mobs.mixin;

import dev.floppy.mobs.client.FloppyBodies;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public class HideLivingMixin {
    @Inject(method = "isInvisible", at = @At("HEAD"),
        cancellable = true)
    private void floppy$hide(CallbackInfoReturnable<Boolean> cir) {
        if (FloppyBodies.hidden(((Entity) (Object) this).getId())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isInvisibleTo", at = @At("HEAD"),
        cancellable = true)
    private void floppy$hideFrom(Player p,
                                 CallbackInfoReturnable<Boolean> c) {
        if (FloppyBodies.hidden(((Entity) (Object) this).getId())) {
            c.setReturnValue(true);
        }
    }

    @Inject(method = "isAttackable", at = @At("HEAD"),
        cancellable = true)
    private void floppy$attackable(
        CallbackInfoReturnable<Boolean> cir) {
        if (FloppyBodies.hidden(((Entity) (Object) this).getId())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isPickable", at = @At("HEAD"),
        cancellable = true)
    private void floppy$pickable(
        CallbackInfoReturnable<Boolean> cir) {
        if (FloppyBodies.hidden(((Entity) (Object) this).getId())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "canBeHitByProjectile", at = @At("HEAD"),
        cancellable = true)
    private void floppy$arrow(
        CallbackInfoReturnable<Boolean> cir) {
        if (FloppyBodies.hidden(((Entity) (Object) this).getId())) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Injected at return so the vanilla radius is kept when larger; for example 0.5 becomes 1.75,
     * while 2.0 stays 2.0.
     */
    @Inject(method = "getPickRadius", at = @At("RETURN"),
        cancellable = true)
    private void floppy$reach(CallbackInfoReturnable<Float> cir) {
        if (FloppyBodies.hidden(((Entity) (Object) this).getId())) {
            cir.setReturnValue(Math.max(
                cir.getReturnValue(), 1.75f));
        }
    }

    @Inject(method = "lerpPositionAndRotationStep",
        at = @At("HEAD"), cancellable = true)
    private void floppy$hold(int steps, double x, double y,
                             double z, double yRot,
                             double xRot, CallbackInfo ci) {
        Entity e = (Entity) (Object) this;
        // Cancelling these steps freezes the client-side position of a hidden body, so
        // interpolation does not move it while it is not lifted.
        if (e.level().isClientSide()
            && FloppyBodies.hidden(e.getId())
            && !FloppyBodies.lifted(e.getId())) {
            ci.cancel();
        }
    }
}

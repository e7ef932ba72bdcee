// Stand-in for Fabric API's server living-entity events; the stand-in server fires AFTER_DAMAGE.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(handlers ->
            (entity, source, base, taken, blocked) ->
                    handlers.forEach(h -> h.afterDamage(entity, source, base, taken, blocked)));

    private ServerLivingEntityEvents() {}

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken,
                         float damageTaken, boolean blocked);
    }
}

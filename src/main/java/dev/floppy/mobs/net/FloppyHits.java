/*
 * Sends knock impulses for ragdolled mobs from the server to clients. Registration sets up the
 * payload type, a client receiver that only queues payloads, and a server hook that runs after
 * each living entity is damaged. That hook works out a push away from the damage source, scaled by
 * damage, and sends it to players tracking the victim and to a player attacker. The client applies
 * queued knocks when drain is called.
 */
package dev.floppy.mobs.net;

import dev.floppy.mobs.FloppyLog;
import dev.floppy.mobs.client.FloppyBodies;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class FloppyHits {
    /**
     * Concurrent queue so the receiver can add and drain can poll without the two sharing a lock.
     */
    private static final ConcurrentLinkedQueue<KnockPayload>
        PENDING = new ConcurrentLinkedQueue<>();
    /**
     * Entity tag that also marks a mob as ragdolled.
     */
    private static final String ASLEEP = "fulton_asleep";

    private FloppyHits() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(
            KnockPayload.TYPE, KnockPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(
            KnockPayload.TYPE,
            (p, c) -> PENDING.add(p));
        ServerLivingEntityEvents.AFTER_DAMAGE
            .register(FloppyHits::afterDamage);
        FloppyLog.LOG.info("[floppy] hit packets ready");
    }

    /** Applies the knocks received since the last drain. */
    public static void drain() {
        KnockPayload p;
        while ((p = PENDING.poll()) != null) {
            FloppyBodies.knock(p.entityId(), p.x(), p.y(), p.z());
        }
    }

    private static void afterDamage(LivingEntity victim,
                                    DamageSource source,
                                    float baseAmount,
                                    float finalAmount,
                                    boolean blocked) {
        try {
            if (victim == null || !ragdoll(victim)) {
                return;
            }
            // Prefers the responsible entity, then the direct one. With neither, the source is
            // placed one block toward negative z, so a victim at the origin is pushed to (0, 0,
            // 1).
            Entity from = source.getEntity() != null
                ? source.getEntity() : source.getDirectEntity();
            Vec3 at = from != null ? from.position()
                : victim.position().add(0, 0, -1);
            Vec3 away = victim.position().subtract(at);
            double len = away.length();
            // When the source sits on the victim, the horizontal look direction is used instead.
            // If that is zero too, as when looking straight up or down, it falls back to (0, 0,
            // -1).
            if (len < 1.0e-4) {
                away = new Vec3(victim.getLookAngle().x,
                    0, victim.getLookAngle().z);
                len = away.length();
            }
            if (len < 1.0e-4) {
                away = new Vec3(0, 0, -1);
                len = 1;
            }
            away = away.scale(1.0 / len);
            // For example, base 8 and final 6 give power 4, horiz max(16, 10) = 16, and up max(10,
            // 0.4 * 4 * 1.8 = 2.88) = 10. Small hits therefore get the floor values.
            float power = Math.max(1.0f,
                Math.max(finalAmount, baseAmount) * 0.5f);
            float horiz = Math.max(16.0f, power * 2.5f);
            float up = Math.max(10.0f,
                (float) (Math.max(0.4, away.y + 0.3)
                    * power * 1.8));
            KnockPayload pkt = new KnockPayload(victim.getId(),
                (float) (away.x * horiz), up,
                (float) (away.z * horiz));
            // A set so a player attacker who also tracks the victim gets one packet.
            Set<ServerPlayer> audience = new HashSet<>(
                PlayerLookup.tracking(victim));
            if (from instanceof ServerPlayer sp) {
                audience.add(sp);
            }
            for (ServerPlayer p : audience) {
                // Skips clients that have not registered the knock payload.
                if (ServerPlayNetworking.canSend(
                        p, KnockPayload.TYPE)) {
                    ServerPlayNetworking.send(p, pkt);
                }
            }
        } catch (Throwable t) {
            FloppyLog.LOG.error("[floppy] hit packet failed", t);
        }
    }

    /**
     * Counts as ragdolled if hidden by the ragdoll system, already dying, or tagged asleep.
     */
    private static boolean ragdoll(LivingEntity e) {
        return FloppyBodies.hidden(e.getId())
            || e.deathTime > 0
            || e.entityTags().contains(ASLEEP);
    }
}

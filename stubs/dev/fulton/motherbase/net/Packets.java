// Stand-in for Fulton's packets: the grab and carry requests a client sends, and the server side
// that takes them (it prints what it gets).
package dev.fulton.motherbase.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class Packets {
    private Packets() {}

    /** Registers both payload types and their server receivers, as Fulton does on start. */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(RagdollGrabC2S.TYPE, RagdollGrabC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RagdollCarryC2S.TYPE, RagdollCarryC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(RagdollGrabC2S.TYPE, (p, ctx) ->
                System.out.printf("[fulton] grab %d at %.2f %.2f %.2f%n", p.entityId(), p.x(), p.y(), p.z()));
        ServerPlayNetworking.registerGlobalReceiver(RagdollCarryC2S.TYPE, (p, ctx) ->
                System.out.printf("[fulton] carry %d at %.2f %.2f %.2f%n", p.entityId(), p.x(), p.y(), p.z()));
    }

    private static void write(RegistryFriendlyByteBuf buf, int id, double x, double y, double z) {
        buf.writeVarInt(id);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public record RagdollGrabC2S(int entityId, double x, double y, double z) implements CustomPacketPayload {
        public static final Type<RagdollGrabC2S> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fulton", "ragdoll_grab"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RagdollGrabC2S> CODEC = CustomPacketPayload.codec(
                (p, buf) -> write(buf, p.entityId, p.x, p.y, p.z),
                buf -> new RagdollGrabC2S(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble()));

        @Override
        public Type<RagdollGrabC2S> type() {
            return TYPE;
        }
    }

    public record RagdollCarryC2S(int entityId, double x, double y, double z) implements CustomPacketPayload {
        public static final Type<RagdollCarryC2S> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fulton", "ragdoll_carry"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RagdollCarryC2S> CODEC = CustomPacketPayload.codec(
                (p, buf) -> write(buf, p.entityId, p.x, p.y, p.z),
                buf -> new RagdollCarryC2S(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble()));

        @Override
        public Type<RagdollCarryC2S> type() {
            return TYPE;
        }
    }
}

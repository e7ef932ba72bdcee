// Stand-in for Fabric API's server networking: delivers to the client stand-in through the codecs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                              PlayPayloadHandler<T> handler) {
        // Replaces any earlier receiver; Fabric's keeps the first and returns false.
        RECEIVERS.put(type, handler);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The player is ignored here; Fabric asks what that player's client can receive.
        return PayloadTypeRegistry.clientboundPlay().has(type) && ClientPlayNetworking.listens(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ClientPlayNetworking.deliver(PayloadTypeRegistry.clientboundPlay().transfer(payload));
    }

    /** True when the server listens for this payload type. */
    public static boolean listens(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Hands a payload that arrived from the client to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload) {
        var handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        handler.receive(payload, new Context(ServerPlayer.current()));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {}
}

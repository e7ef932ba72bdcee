/*
 * Carries one entity id and an impulse vector split into x, y and z. It is encoded as a VarInt
 * followed by three floats, and read must consume fields in exactly the order write emits them.
 * Its payload type id is floppy_mobs:knock, which both sides must share for the receiver to match.
 */
package dev.floppy.mobs.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Knock impulse for an entity, sent from the server to clients. */
public record KnockPayload(
    int entityId,
    float x,
    float y,
    float z
) implements CustomPacketPayload {

    public static final Type<KnockPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("floppy_mobs", "knock"));

    public static final StreamCodec<RegistryFriendlyByteBuf,
        KnockPayload> CODEC =
        CustomPacketPayload.codec(KnockPayload::write,
            KnockPayload::read);

    private static KnockPayload read(RegistryFriendlyByteBuf buf) {
        return new KnockPayload(buf.readVarInt(), buf.readFloat(),
            buf.readFloat(), buf.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

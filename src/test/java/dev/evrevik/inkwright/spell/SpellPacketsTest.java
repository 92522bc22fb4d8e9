/*
 * Checks the wire format of the spell packets. Each packet is encoded to bytes, a new packet is
 * decoded from those bytes, and that copy is encoded again. Equal bytes serve as proof of equal
 * fields, so the packets need no equals. A hand-built buffer shows that the cast packet's decoder
 * skips a one-point stroke and keeps the rest.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.CastStrokesPacket;
import dev.evrevik.inkwright.common.network.DraftStrokesPacket;
import dev.evrevik.inkwright.common.network.OpenInscribePacket;
import dev.evrevik.inkwright.common.network.ProfileStrokesPacket;
import dev.evrevik.inkwright.common.network.SyncKnownSpellsPacket;
import dev.evrevik.inkwright.common.spell.ModSpells;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The spell packets: what is encoded decodes to the same fields (re-encoding gives the same bytes); bad strokes are dropped. */
class SpellPacketsTest {

	@Test
	void spellPacketsRoundTripThroughTheBuffer() {
		Play.game();
		List<Stroke> figure = ModSpells.CLEAVE.sigil();
		List<Stroke> rune = List.of(Stroke.polyline(0.1F, 0.2F, 0.3F, 0.4F, 0.5F, 0.1F));
		roundTrip(new CastStrokesPacket(figure, List.of(rune, figure), List.of(rune)),
				CastStrokesPacket::encode, CastStrokesPacket::new);
		roundTrip(new DraftStrokesPacket(true, figure), DraftStrokesPacket::encode, DraftStrokesPacket::new);
		roundTrip(new ProfileStrokesPacket(true, rune), ProfileStrokesPacket::encode, ProfileStrokesPacket::new);
		roundTrip(new OpenInscribePacket(4, ModSpells.SLICE.id()), OpenInscribePacket::encode, OpenInscribePacket::new);
		// A null spell id must survive the round trip just as a real one does.
		roundTrip(new OpenInscribePacket(3, null), OpenInscribePacket::encode, OpenInscribePacket::new);
		roundTrip(new SyncKnownSpellsPacket(List.of(ModSpells.SLICE.id(), ModSpells.THRUST.id())),
				SyncKnownSpellsPacket::encode, SyncKnownSpellsPacket::new);
	}

	@Test
	void aOnePointStrokeIsReadPastAndDropped() {
		Play.game();
		FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
		wire.m_130130_(2);                                 // two strokes in the figure
		wire.m_130130_(1);                                 // the first a single point
		wire.writeFloat(0.5F);
		wire.writeFloat(0.5F);
		wire.m_130130_(2);                                 // the second a line
		wire.writeFloat(-0.5F);
		wire.writeFloat(0F);
		wire.writeFloat(0.5F);
		wire.writeFloat(0F);
		wire.m_130130_(0);                                 // no marks
		wire.m_130130_(0);                                 // no provisos
		CastStrokesPacket read = new CastStrokesPacket(wire);
		// The bytes are compared with a packet built from the line alone, so the skipped point
		// must leave a count of one stroke, not an empty stroke in its place.
		assertArrayEquals(bytes(new CastStrokesPacket(List.of(Stroke.polyline(-0.5F, 0F, 0.5F, 0F)), List.of(), List.of()),
				CastStrokesPacket::encode), bytes(read, CastStrokesPacket::encode));
	}

	/**
	 * There are two checks. The decoder must consume every byte, so a field that is written but
	 * never read fails. Re-encoding must give the same bytes, so a field that is read wrongly
	 * fails.
	 */
	private static <P> void roundTrip(P packet, BiConsumer<P, FriendlyByteBuf> encode, Function<FriendlyByteBuf, P> decode) {
		byte[] sent = bytes(packet, encode);
		FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.wrappedBuffer(sent));
		P read = decode.apply(wire);
		assertEquals(0, wire.readableBytes(), "read to the end: " + packet.getClass().getSimpleName());
		assertArrayEquals(sent, bytes(read, encode), packet.getClass().getSimpleName());
	}

	/**
	 * Encodes into a fresh growable buffer and copies out just its readable bytes.
	 */
	private static <P> byte[] bytes(P packet, BiConsumer<P, FriendlyByteBuf> encode) {
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		encode.accept(packet, buf);
		byte[] out = new byte[buf.readableBytes()];
		buf.readBytes(out);
		return out;
	}
}

/*
 * Carries a figure-pricing exchange over a SimpleChannel. On the client, ask sends the figure's
 * strokes, its amplifier marks and its proviso marks. On the server, Request.handle limits how
 * often each player may ask, runs quote, and sends back an Answer that the client passes to
 * StoneImprintOverlay. register must run first, because ask and handle both use the channel it
 * stores. quote checks, in order, stone ownership, silence, an empty figure, recognition and
 * diagram validity, and returns at the first that fails with the matching Status. Only a figure
 * that passes every check is priced, with imprints and ground draw planned for any weft shortfall.
 */
package dev.evrevik.inkwright.common.philosopher;

import dev.evrevik.inkwright.client.hud.StoneImprintOverlay;
import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.item.DeadWrightsStylusItem;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.CastByDrawing;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Proviso;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.weft.GroundReach;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The live quote that backs the Stone's figure screen: the client sends the figure it is
 * drawing, the server recognises it and answers with what casting it would cost.
 */
public final class StoneQuote {

    /**
     * Message discriminators on the shared channel; each must differ from every other id
     * registered on that same channel.
     */
    public static final int REQUEST_ID = 94;
    public static final int ANSWER_ID = 95;

    /** One question per few ticks is conversation; anything faster has an itch. */
    private static final int MIN_TICKS = 5;

    /** Bounds for figures and marks off the wire. */
    private static final int MAX_STROKES = 64, MAX_POINTS = 64, MAX_MARKS = 8, MAX_PROVISO_MARKS = 4;

    private StoneQuote() {
    }

    /**
     * Game time of each player's last accepted request, keyed by UUID; Request.handle reads and
     * writes it on the server main thread.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Set by register and read by ask and Request.handle; until register runs, ask sends nothing.
     */
    private static SimpleChannel channel;

    /** What the screen is holding for a figure, or the answer to it that came back. */
    public enum Status {
        NONE,     // no answer: not the player's stone, or the quote failed
        BLANK,    // the figure is empty
        UNREAD,   // strokes but nothing it will commit to
        SILENT,   // the stone is silent for this player
        QUOTE     // spellKey + cost + weft current + imprints held
    }

    /**
     * Both messages use consumerMainThread, so handle, and through it quote, run on the game
     * thread; Request travels only client to server and Answer only server to client.
     */
    public static void register(SimpleChannel on) {
        channel = on;
        on.messageBuilder(Request.class, REQUEST_ID, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Request::encode).decoder(Request::new).consumerMainThread(Request::handle).add();
        on.messageBuilder(Answer.class, ANSWER_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Answer::encode).decoder(Answer::new).consumerMainThread(Answer::handle).add();
    }

    /**
     * The server does all recognition and pricing; the result arrives later through Answer.handle,
     * not as a return value.
     */
    public static void ask(List<Stroke> figure, List<List<Stroke>> marks, List<List<Stroke>> provisos) {
        if (channel != null) channel.sendToServer(new Request(figure, marks, provisos));
    }

    // ---- server ---------------------------------------------------------------------------------

    /** The quote, or what passes for one. */
    public static Answer quote(ServerPlayer player, List<Stroke> figure,
                               List<List<Stroke>> marks, List<List<Stroke>> provisos) {
        // The checks return at the first failure, so a non-owner gets NONE and learns nothing
        // more; held is read before the silence check, so a SILENT answer still reports it while
        // its pool stays 0.
        ItemStack stone = player.m_21206_();
        if (!PhilosophersStoneItem.owns(stone, player)) return Answer.none();
        int held = PhilosophersStoneItem.serverImprints(stone, player);
        if (PhilosophersStoneItem.silent(player))
            return new Answer(Status.SILENT, "", 0F, 0F, held, 0, 0F, false, false);
        // A missing weft capability counts as an empty pool here, and further down it skips the
        // imprint plan altogether.
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        float pool = weft == null ? 0F : weft.current();
        if (figure.isEmpty()) return new Answer(Status.BLANK, "", 0F, pool, held, 0, 0F, false, false);

        // Each candidate spell is also passed to DeadWrightsStylusItem.relief, together with the
        // player and the stack from player.m_21205_().
        Recognition.Match<Spell> match = Recognition.identify(figure, KnownSpells.vocabularyOf(player),
                candidate -> DeadWrightsStylusItem.relief(player, player.m_21205_(), candidate));
        // Unrecognised, unconfident and LastEquation.SPELL matches all report UNREAD, so the
        // screen cannot tell these cases apart.
        if (!match.recognised() || !match.confident() || match.subject() == LastEquation.SPELL)
            return new Answer(Status.UNREAD, "", 0F, pool, held, 0, 0F, false, false);
        Spell spell = match.subject();

        // Waste from how accurately the figure was drawn.
        float hand = CastByDrawing.waste(player, match.score().accuracy());
        List<Temper> tempers = new ArrayList<>();
        // Amplifier reads with a null temper are skipped; repeats are kept in read order, unlike
        // provisos below, which keep only the first of any equal entries.
        for (Recognition.Match<Amplifier> read : Recognition.readRunes(marks, Amplifier.vocabularyFor(player)))
            if (read.subject().temper() != null) tempers.add(read.subject().temper());
        List<Proviso> accepted = new ArrayList<>();
        for (Recognition.Match<Proviso> read : Recognition.readRunes(provisos, Proviso.vocabulary()))
            if (!accepted.contains(read.subject())) accepted.add(read.subject());
        Diagram diagram = spell.toDiagram(tempers, accepted);
        // A diagram that is invalid with the chosen tempers and provisos also reports UNREAD
        // rather than a status of its own.
        if (!diagram.isValid())
            return new Answer(Status.UNREAD, "", 0F, pool, held, 0, 0F, false, false);

        // Price the diagram as a cast would be priced, without casting it.
        CastAttempt.Quote priced = CastAttempt.quote(player.m_284548_(), player, diagram, hand);
        // With an infinite or absent weft there is nothing to make up, so paid, ground and refused
        // stay at 0, 0 and false.
        if (weft == null || weft.isInfinite())
            return new Answer(Status.QUOTE, spell.translationKey(), priced.cost(), pool, held, 0, 0F, false,
                    priced.ceremonial());

        // Example: cost 200 with 50 in the weft gives a shortfall of 150; if two imprints are
        // planned at 60 each, ground is 150 − 120 = 30. A negative shortfall always gives a ground
        // of 0.
        float shortfall = priced.cost() - weft.current();
        int paid = PhilosophersStoneItem.plannedImprints(stone, player, shortfall);
        float ground = Math.max(0F, shortfall - paid * 60F);
        // Ceremonial diagrams are never refused; otherwise the ground draw must fit the allowance.
        boolean refused = !priced.ceremonial() && ground > 0.01F &&
                ground > GroundReach.allowance(player, priced.cost());
        return new Answer(Status.QUOTE, spell.translationKey(), priced.cost(), pool, held,
                refused ? 0 : paid, ground, refused, priced.ceremonial());
    }

    // ---- wire -----------------------------------------------------------------------------------

    /** Figure plus its marks and provisos. */
    public static final class Request {
        final List<Stroke> figure;
        final List<List<Stroke>> marks, provisos;

        Request(List<Stroke> figure, List<List<Stroke>> marks, List<List<Stroke>> provisos) {
            this.figure = figure; this.marks = marks; this.provisos = provisos;
        }

        /**
         * The read order must match encode: figure, then marks up to MAX_MARKS, then provisos up
         * to MAX_PROVISO_MARKS. Any mismatch would shift every later read.
         */
        Request(FriendlyByteBuf buf) {
            figure = readStrokes(buf);
            marks = readMarks(buf, MAX_MARKS);
            provisos = readMarks(buf, MAX_PROVISO_MARKS);
        }

        void encode(FriendlyByteBuf buf) {
            writeStrokes(buf, figure);
            writeMarks(buf, marks, MAX_MARKS);
            writeMarks(buf, provisos, MAX_PROVISO_MARKS);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            // The packet is marked handled before the sender check, so one with no sender is
            // consumed without a reply.
            ctx.get().setPacketHandled(true);
            if (player == null) return;
            long now = player.m_284548_().m_46467_();
            Long last = LAST.get(player.m_20148_());
            // Example: last 100 and now 103 gives 3 < MIN_TICKS, so the request is dropped with no
            // Answer sent. Now 105 passes. If game time has gone back below last, the request
            // passes and the lower time is stored.
            if (last != null && now - last < MIN_TICKS && now >= last) return;
            LAST.put(player.m_20148_(), now);
            Answer answer;
            // Any runtime failure in quote still sends a reply, as NONE, so the client always
            // hears back from an accepted request.
            try {
                answer = quote(player, figure, marks, provisos);
            } catch (RuntimeException failure) {
                answer = Answer.none();
            }
            channel.send(PacketDistributor.PLAYER.with(() -> player), answer);
        }
    }

    public record Answer(Status status, String spellKey, float cost, float pool, int held, int paid,
                         float ground, boolean refused, boolean ceremony) {

        Answer(FriendlyByteBuf buf) {
            // The status byte is bounded to the enum's index range before lookup, and the key is
            // limited to 96 characters, the same limit encode uses.
            this(Status.values()[Mth.m_14045_(buf.readByte(), 0, Status.values().length - 1)],
                    buf.m_130136_(96), buf.readFloat(), buf.readFloat(), buf.readByte(), buf.readByte(),
                    buf.readFloat(), buf.readBoolean(), buf.readBoolean());
        }

        static Answer none() {
            return new Answer(Status.NONE, "", 0F, 0F, 0, 0, 0F, false, false);
        }

        void encode(FriendlyByteBuf buf) {
            // The write order must match the decoding constructor field for field: byte, string,
            // three floats, two bytes, a float and two booleans in the constructor's order.
            buf.writeByte(status.ordinal());
            buf.m_130072_(spellKey, 96);
            buf.writeFloat(cost);
            buf.writeFloat(pool);
            buf.writeByte(held);
            buf.writeByte(paid);
            buf.writeFloat(ground);
            buf.writeBoolean(refused);
            buf.writeBoolean(ceremony);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            Answer answer = this;
            // The overlay only exists client-side.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StoneImprintOverlay.answered(answer));
        }
    }

    private static List<List<Stroke>> readMarks(FriendlyByteBuf buf, int max) {
        // Marks that decode to no usable strokes are dropped, so the list can end up shorter than
        // the count read.
        int count = Mth.m_14045_(buf.m_130242_(), 0, max);
        List<List<Stroke>> marks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            List<Stroke> one = readStrokes(buf);
            if (!one.isEmpty()) marks.add(one);
        }
        return marks;
    }

    private static void writeMarks(FriendlyByteBuf buf, List<List<Stroke>> marks, int max) {
        // Writing stops at the same cap the reader applies, so marks past max are never sent.
        int count = Math.min(marks.size(), max);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) writeStrokes(buf, marks.get(i));
    }

    private static List<Stroke> readStrokes(FriendlyByteBuf buf) {
        // Bounds read off the wire are clamped, never trusted: this runs on attacker bytes.
        int count = Mth.m_14045_(buf.m_130242_(), 0, MAX_STROKES);
        List<Stroke> strokes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The point count is bounded by MAX_POINTS, and each coordinate is bounded to −4..4 as
            // it is read.
            int n = Mth.m_14045_(buf.m_130242_(), 0, MAX_POINTS);
            float[] xy = new float[n * 2];
            for (int p = 0; p < n; p++) {
                xy[p * 2] = Mth.m_14036_(buf.readFloat(), -4F, 4F);
                xy[p * 2 + 1] = Mth.m_14036_(buf.readFloat(), -4F, 4F);
            }
            // A stroke with fewer than two points is dropped only after its floats have been
            // consumed, which keeps the buffer aligned for the next stroke.
            if (n >= 2) strokes.add(Stroke.polyline(xy));
        }
        return strokes;
    }

    private static void writeStrokes(FriendlyByteBuf buf, List<Stroke> strokes) {
        // Counts are cut to the reader's caps; a stroke with under two points is still written and
        // is then dropped by readStrokes.
        int count = Math.min(strokes.size(), MAX_STROKES);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Stroke stroke = strokes.get(i);
            int n = Math.min(stroke.size(), MAX_POINTS);
            buf.m_130130_(n);
            for (int p = 0; p < n; p++) {
                buf.writeFloat(stroke.x(p));
                buf.writeFloat(stroke.y(p));
            }
        }
    }
}

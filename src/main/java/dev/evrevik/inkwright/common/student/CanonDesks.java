/*
 * Works out, for each school's study desks, which spells a desk holds, how each one shows to a
 * given player, what taking one costs and who may take it, and places the desks in the campus
 * realms. A desk's seat is its index in its role's desk list, and that index also picks the QUIET
 * material and craft, the NINEFOLD tower share and the daily claim key. canon builds the sorted
 * list once per figure table, held cuts it per seat and listings marks each entry for the player.
 * open sends this to the client, and take runs the same checks again on the server before it
 * charges, claims the day and hands over the spell.
 */
package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.route.FigureSources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The campus study desks: which spells each school's desks hold, what taking one costs, who may
 * take it, and placing the desks in the campus realms.
 */
public final class CanonDesks {

    /** The four states a listing can be in. */
    public static final int OPEN = 0, KNOWN = 1, SHELF = 2, LATER = 3;

    /**
     * Coordinates are an offset from a realm's seat origin, not world positions: place adds them
     * to the origin before it puts the block down.
     */
    public record Desk(int x, int y, int z, Direction facing) {
        public BlockPos cell() { return new BlockPos(x, y, z); }
    }

    /** One line on a desk label. Plain data: it crosses the wire. */
    public record Listing(ResourceLocation id, int state) {}

    // ── the desks, where a person put them ──

    private static final Map<StudentRole, List<Desk>> DESKS = new EnumMap<>(Map.of(
            StudentRole.ASHFALL, List.of(
                    new Desk(92, 64, 22, Direction.NORTH),
                    new Desk(213, 73, 85, Direction.SOUTH)),
            StudentRole.VERDANT, List.of(
                    new Desk(180, 36, 109, Direction.SOUTH),
                    new Desk(131, 61, 84, Direction.WEST)),
            StudentRole.QUIET, List.of(
                    new Desk(59, 32, 71, Direction.SOUTH),   new Desk(179, 32, 71, Direction.SOUTH),
                    new Desk(59, 32, 84, Direction.SOUTH),   new Desk(180, 32, 84, Direction.SOUTH),
                    new Desk(59, 32, 98, Direction.SOUTH),   new Desk(180, 32, 98, Direction.SOUTH),
                    new Desk(59, 32, 112, Direction.SOUTH),  new Desk(180, 32, 112, Direction.SOUTH),
                    new Desk(59, 32, 126, Direction.SOUTH),  new Desk(180, 32, 126, Direction.SOUTH),
                    new Desk(73, 32, 140, Direction.SOUTH),   new Desk(89, 32, 142, Direction.WEST),
                    new Desk(104, 32, 142, Direction.WEST),
                    new Desk(141, 32, 141, Direction.WEST),   new Desk(156, 32, 142, Direction.WEST),
                    new Desk(169, 32, 139, Direction.SOUTH)),
            StudentRole.NINEFOLD, List.of(
                    new Desk(122, 85, 49, Direction.WEST),    new Desk(159, 96, 60, Direction.SOUTH),
                    new Desk(179, 99, 96, Direction.EAST),    new Desk(174, 110, 139, Direction.NORTH),
                    new Desk(141, 124, 165, Direction.SOUTH), new Desk(99, 59, 162, Direction.SOUTH),
                    new Desk(66, 68, 137, Direction.EAST),    new Desk(61, 70, 99, Direction.NORTH),
                    new Desk(84, 82, 62, Direction.WEST))));

    /** The material each QUIET desk charges, by seat. */
    private static final net.minecraft.world.item.Item[] QUIET_MATERIAL = {
            net.minecraft.world.item.Items.f_42416_,  net.minecraft.world.item.Items.f_41870_,
            net.minecraft.world.item.Items.f_42516_,  net.minecraft.world.item.Items.f_42402_,
            net.minecraft.world.item.Items.f_151035_, net.minecraft.world.item.Items.f_42590_,
            net.minecraft.world.item.Items.f_151052_, net.minecraft.world.item.Items.f_42454_,
            net.minecraft.world.item.Items.f_42417_,  net.minecraft.world.item.Items.f_42647_,
            net.minecraft.world.item.Items.f_151049_, net.minecraft.world.item.Items.f_42404_,
            net.minecraft.world.item.Items.f_42532_,  net.minecraft.world.item.Items.f_42398_,
            net.minecraft.world.item.Items.f_41904_,  net.minecraft.world.item.Items.f_42749_ };

    /**
     * Indexed by seat like QUIET_MATERIAL. The chosen name becomes the suffix of the translation
     * key in the message a QUIET take sends.
     */
    private static final String[] QUIET_CRAFT = { "smith", "weaver", "mapmaker", "fletcher",
            "mason", "distiller", "bellfounder", "binder", "clockmaker", "joiner", "lapidary",
            "herbalist", "inkmaker", "turner", "glazier", "cooper" };

    /** Mastery depth required per NINEFOLD tower. */
    public static final float DEPTH_PER_TOWER = 40.0F;

    private CanonDesks() {
    }

    /**
     * Returns null for a role that has no entry in DESKS.
     */
    public static List<Desk> desks(StudentRole role) {
        return DESKS.get(role);
    }

    /** The craft named for a QUIET desk, by seat. */
    public static String craft(int seat) {
        // floorMod keeps any seat, even a negative one, inside the array; for example seat 17
        // wraps to index 1.
        return QUIET_CRAFT[Math.floorMod(seat, QUIET_CRAFT.length)];
    }

    // ── what the school has to offer ──

    private static final Map<StudentRole, List<ResourceLocation>> CANONS = new EnumMap<>(StudentRole.class);
    /**
     * The figure table object the cached canons were built from, compared by reference and not by
     * contents.
     */
    private static Object canonsOf;

    /**
     * The school's canon, in price order.
     *
     * <p>Cached until the figure table changes.</p>
     */
    public static synchronized List<ResourceLocation> canon(StudentRole role) {
        // A different table object, even one with equal contents, drops the cache for every role
        // at once.
        if (canonsOf != dev.evrevik.inkwright.common.spell.route.FigureRoutes.figures()) {
            CANONS.clear();
            canonsOf = dev.evrevik.inkwright.common.spell.route.FigureRoutes.figures();
        }
        List<ResourceLocation> known = CANONS.get(role);
        if (known != null) {
            return known;
        }
        String route = "CANON:" + role.id();
        List<ResourceLocation> out = new ArrayList<>(
                dev.evrevik.inkwright.common.spell.route.FigureRoutes.matching(entry -> route.equals(entry.main())));
        // Ids with no registered spell are dropped here, so price and later lookups never get a
        // null spell.
        out.removeIf(id -> ModSpells.byId(id) == null);
        // Ascending by price, with the id string breaking ties, so equal-priced spells keep a
        // fixed order and the seat slices stay stable between calls.
        out.sort(Comparator
                .<ResourceLocation>comparingDouble(id -> price(ModSpells.byId(id)))
                .thenComparing(ResourceLocation::toString));
        // The list is immutable and shared by every caller until the cache is cleared.
        known = List.copyOf(out);
        if (!known.isEmpty()) {
            // An empty canon is not cached, so it is looked up again next time.
            CANONS.put(role, known);
        }
        return known;
    }

    private static float price(Spell spell) {
        // Prices the spell's diagram built from an empty list, with a factor of 1.0. This value is
        // only used to order the canon.
        return CostFormula.finalCost(spell.toDiagram(List.of()), 1.0F);
    }

    /** What this desk carries at all. */
    public static List<ResourceLocation> held(StudentRole role, int seat, int moonPhase) {
        List<ResourceLocation> canon = canon(role);
        List<ResourceLocation> out = new ArrayList<>();
        switch (role) {
            case ASHFALL -> out.addAll(canon);
            case VERDANT -> {
                // Every eighth spell, offset by the moon phase.
                for (int i = 0; i < canon.size(); i++) {
                    // With a canon of 20 and moon phase 3, this desk holds indices 3, 11 and 19,
                    // so the offer changes as the phase changes.
                    if (i % 8 == Math.floorMod(moonPhase, 8)) {
                        out.add(canon.get(i));
                    }
                }
            }
            case NINEFOLD -> {
                // Each tower holds a contiguous share of the canon; the first towers take one
                // extra when it does not divide evenly.
                int towers = desks(role).size();
                int base = canon.size() / towers;
                int extra = canon.size() % towers;
                // Canon 20 over 9 towers gives base 2 and extra 2. Seat 0 gets [0,3), seat 1 gets
                // [3,6), seat 2 gets [6,8) and seat 8 gets [18,20).
                int from = seat * base + Math.min(seat, extra);
                int to = from + base + (seat < extra ? 1 : 0);
                // The clamping turns a seat past the last tower into an empty slice rather than an
                // exception.
                out.addAll(canon.subList(Math.min(from, canon.size()), Math.min(to, canon.size())));
            }
            case QUIET -> {
                // Every n-th spell, n being the number of desks, offset by seat.
                int masters = desks(role).size();
                for (int i = 0; i < canon.size(); i++) {
                    // With 16 desks and a canon of 40, seat 3 holds indices 3, 19 and 35. There is
                    // no floorMod here, so a seat outside 0..15 holds nothing.
                    if (i % masters == seat) {
                        out.add(canon.get(i));
                    }
                }
            }
        }
        return out;
    }

    /** The rank of a spell's tier; 5 for an unknown id. */
    public static int rank(ResourceLocation id) {
        Spell spell = ModSpells.byId(id);
        // An unknown id ranks 5, above the highest shelf of 4, so such an entry can never show as
        // OPEN on a non-QUIET desk.
        return spell == null ? 5 : switch (dev.evrevik.inkwright.common.spell.route.FigurePick
                .tier(spell)) {
            case "I" -> 1;
            case "II" -> 2;
            case "III" -> 3;
            default -> 4;
        };
    }

    /** How far up the ranks the player's act in this school lets the desk show. */
    public static int shelf(Player player, StudentRole role) {
        StudentQuestLog log = StudentQuestLog.of(player);
        // A missing quest log counts as act 0. Acts 0–2 give shelf 1, acts 3–4 give 2, act 5 gives
        // 3, and act 6 or more gives 4.
        int act = log == null ? 0 : log.academy().act(role);
        if (act >= 6) {
            return 4;
        }
        if (act >= 5) {
            return 3;
        }
        if (act >= 3) {
            return 2;
        }
        return 1;
    }

    /** The player's own school, or one they are a guest of. */
    public static boolean studies(Player player, StudentRole role) {
        if (School.of(player) == role.school()) {
            return true;
        }
        FigureSources sources = FigureSources.of(player);
        // Guest status is read through FigureSources, and a player without sources is treated as
        // no guest.
        return sources != null && sources.guestOf(role.school());
    }

    /** The listings a desk shows this player. */
    public static List<Listing> listings(Player player, StudentRole role, int seat) {
        List<Listing> out = new ArrayList<>();
        int shelf = shelf(player, role);
        // Only matters for QUIET: it marks that the first unknown spell in seat order has already
        // been labelled.
        boolean nextFound = false;
        for (ResourceLocation id : held(role, seat, moonPhase(player))) {
            Spell spell = ModSpells.byId(id);
            boolean known = dev.evrevik.inkwright.common.spell.route.FigurePick.knows(player, spell);
            int state;
            if (role == StudentRole.QUIET) {
                // Only the first unknown spell is offered; the ones after it wait.
                if (known) {
                    state = KNOWN;
                } else if (!nextFound) {
                    nextFound = true;
                    state = rank(id) <= shelf ? OPEN : SHELF;
                } else {
                    state = LATER;
                }
            } else {
                // Outside QUIET the rank cap comes first, so a known spell above the shelf still
                // shows as SHELF.
                state = rank(id) > shelf ? SHELF : (known ? KNOWN : OPEN);
            }
            out.add(new Listing(id, state));
        }
        return out;
    }

    /** Whether a label line can be taken at all. */
    public static boolean takeable(StudentRole role, int state) {
        // QUIET teaches the spell itself, so a known one cannot be taken again. Other desks hand
        // out a book, so a known spell can be copied again.
        return state == OPEN || (state == KNOWN && role != StudentRole.QUIET);
    }

    public static int moonPhase(Player player) {
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        // With no server, the phase is read from the player's own level-like object instead. held
        // floorMods it into 0..7, so any value works.
        return (server == null ? player.m_9236_() : server.m_129783_()).m_46941_();
    }

    // ── the price ──

    /** What taking from this desk costs; a non-member pays double and an emerald on top. */
    public static java.util.List<net.minecraft.world.item.ItemStack> price(
            net.minecraft.world.entity.player.Player player, StudentRole role, int seat) {
        // Only true membership counts here: a guest who passes studies still pays the doubled
        // non-member price and the extra item.
        boolean member = School.of(player) == role.school();
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        if (role == StudentRole.QUIET) {
            // Each QUIET seat charges one material, for example seat 5 charges its own item, 1 for
            // a member and 2 for anyone else.
            out.add(new net.minecraft.world.item.ItemStack(
                    QUIET_MATERIAL[Math.floorMod(seat, QUIET_MATERIAL.length)], member ? 1 : 2));
        } else {
            out.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42517_,
                    member ? 1 : 2));
            out.add(new net.minecraft.world.item.ItemStack(ModItems.CHALK_INK.get(),
                    member ? 1 : 2));
        }
        if (!member) {
            out.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42616_));
        }
        return out;
    }

    /** Why the player may not use this desk, or null if they may. */
    @Nullable
    public static net.minecraft.network.chat.Component refusal(Player player, StudentRole role, int seat) {
        // ASHFALL desks are open to everyone, while every other school needs membership or guest
        // status.
        if (role != StudentRole.ASHFALL && !studies(player, role)) {
            return net.minecraft.network.chat.Component.m_237110_(
                    "desk.inkwright.members_only",
                    net.minecraft.network.chat.Component.m_237115_(role.school().translationKey()));
        }
        if (role == StudentRole.NINEFOLD) {
            // Tower n needs depth 40·n, so seat 0 needs none and seat 3 needs 120. The message
            // shows a 1-based tower number, the needed depth rounded up and the player's depth
            // rounded down.
            float needed = dev.evrevik.inkwright.common.student.CanonDesks.DEPTH_PER_TOWER * seat;
            if (dev.evrevik.inkwright.common.spell.Mastery.depthOf(player) < needed) {
                return net.minecraft.network.chat.Component.m_237110_(
                        "desk.inkwright.tower_shut", seat + 1,
                        (int) Math.ceil(needed),
                        (int) Math.floor(dev.evrevik.inkwright.common.spell.Mastery.depthOf(player)));
            }
        }
        return null;
    }

    // ── the study desk ──

    public static String key(StudentRole role, int seat) {
        // The per-desk key for the once-a-day claim, for example "desk:<role id>:4". Different
        // seats of one school claim separately.
        return "desk:" + role.id() + ":" + seat;
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state =
                player.m_9236_().m_8055_(pos);
        // The school and seat come from the block state, so anything at pos that is not a desk
        // block is ignored.
        if (!(state.m_60734_() instanceof dev.evrevik.inkwright.common.student.CanonDeskBlock)) {
            return;
        }
        StudentRole role = StudentRole.byIndex(
                state.m_61143_(dev.evrevik.inkwright.common.student.CanonDeskBlock.SCHOOL));
        int seat = state.m_61143_(dev.evrevik.inkwright.common.student.CanonDeskBlock.SEAT);
        if (role == null) {
            return;
        }
        Component refusal = refusal(player, role, seat);
        if (refusal != null) {
            player.m_5661_(refusal, true);
            return;
        }
        dev.evrevik.inkwright.common.spell.route.FigureSources sources = FigureSources.of(player);
        // A player with no FigureSources is shown the desk as already taken, matching take, which
        // refuses such a player.
        boolean taken = sources == null
                || sources.claimedToday(key(role, seat), dev.evrevik.inkwright.common.spell.route
                        .FigureSources.dayOf(player));
        // The screen gets listings and a price worked out for this player at this moment. take
        // recomputes them rather than trusting what the client saw.
        dev.evrevik.inkwright.common.student.CanonNetwork.open(player, pos, role, seat,
                listings(player, role, seat), price(player, role, seat), taken);
    }

    /** What a take turned into. */
    public enum Outcome { TAKEN, NO_DESK, REFUSED, CLAIMED, NOT_LISTED, UNPAID }

    public static Outcome take(ServerPlayer player, BlockPos pos, ResourceLocation id) {
        BlockState state = player.m_9236_().m_8055_(pos);
        // The position comes from the client, so the block type is checked again here, along with
        // the numeric bound on the player-to-pos value.
        if (!(state.m_60734_() instanceof CanonDeskBlock) || player.m_20238_(pos.m_252807_()) > 64) {
            return Outcome.NO_DESK;
        }
        StudentRole role = StudentRole.byIndex(state.m_61143_(CanonDeskBlock.SCHOOL));
        int seat = state.m_61143_(CanonDeskBlock.SEAT);
        dev.evrevik.inkwright.common.spell.route.FigureSources sources = FigureSources.of(player);
        if (role == null || sources == null) {
            return Outcome.NO_DESK;
        }
        // Refusal, the daily claim and the listing state are all checked again on the server,
        // since Take only carries a position and an id.
        Component refusal = refusal(player, role, seat);
        if (refusal != null) {
            player.m_5661_(refusal, true);
            return Outcome.REFUSED;
        }
        // One take a day per desk.
        long day = dev.evrevik.inkwright.common.spell.route.FigureSources.dayOf(player);
        if (sources.claimedToday(key(role, seat), day)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "desk.inkwright.claimed"), true);
            return Outcome.CLAIMED;
        }
        Listing listing = null;
        // The loop does not stop at the first match, so if an id were listed twice the last
        // listing would decide its state.
        for (Listing l : listings(player, role, seat)) {
            if (l.id().equals(id)) {
                listing = l;
            }
        }
        Spell spell = ModSpells.byId(id);
        // An id that is not on this desk's current listings, or whose state is SHELF or LATER (or
        // KNOWN at QUIET), is rejected before any payment.
        if (listing == null || spell == null || !takeable(role, listing.state())) {
            return Outcome.NOT_LISTED;
        }
        java.util.List<net.minecraft.world.item.ItemStack> price = price(player, role, seat);
        // Checked before anything is removed, so a failed payment takes nothing.
        if (!player.m_150110_().f_35937_) {
            if (!pay(player, price, true)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                        "desk.inkwright.unpaid"), true);
                return Outcome.UNPAID;
            }
            // The second pass really removes the items. It only runs after the dry run confirmed
            // every cost can be covered.
            pay(player, price, false);
        }
        // The day is claimed only after payment succeeds, so an unpaid attempt leaves the desk
        // available.
        sources.claim(key(role, seat), day);
        if (role == StudentRole.QUIET) {
            dev.evrevik.inkwright.common.spell.KnownSpells.teach(player, spell);
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "desk.inkwright.taught",
                    net.minecraft.network.chat.Component.m_237115_(spell.translationKey()),
                    net.minecraft.network.chat.Component.m_237115_(
                            "desk.inkwright.craft." + craft(seat))), false);
        } else {
            net.minecraft.world.item.ItemStack book =
                    dev.evrevik.inkwright.common.spell.route.FigurePick.bookOf(id);
            // If the first call does not accept the book, the second call hands it over another
            // way, so the take still completes.
            if (!player.m_150109_().m_36054_(book)) {
                player.m_36176_(book, false);
            }
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "desk.inkwright.copied",
                    net.minecraft.network.chat.Component.m_237115_(spell.translationKey())), false);
        }
        player.m_9236_().m_5594_(null, pos,
                net.minecraft.sounds.SoundEvents.f_11713_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 1.0f);
        return Outcome.TAKEN;
    }

    /** Pay in full or not at all; with test set, only checks that the player can. */
    private static boolean pay(Player player, List<net.minecraft.world.item.ItemStack> price,
                               boolean test) {
        for (net.minecraft.world.item.ItemStack cost : price) {
            // Each cost stack is matched across inventory slots in order until its count is
            // covered. In test mode nothing shrinks, so each stack is checked against the full
            // inventory on its own.
            int owed = cost.m_41613_();
            for (int slot = 0; slot < player.m_150109_().m_6643_() && owed > 0; slot++) {
                net.minecraft.world.item.ItemStack held = player.m_150109_().m_8020_(slot);
                if (held.m_150930_(cost.m_41720_())) {
                    int used = Math.min(owed, held.m_41613_());
                    if (!test) {
                        held.m_41774_(used);
                    }
                    owed -= used;
                }
            }
            if (owed > 0) {
                // Without test, any stacks already handled have been removed by the time this
                // returns false; that is why take runs a test pass first.
                return false;
            }
        }
        return true;
    }

    // ── placement ──

    /** Put down the desks that are missing and leave the ones already there. Returns how many. */
    public static int place(ServerLevel realm, StudentRole role, BlockPos origin) {
        CampusRealmData data = CampusRealmData.of(realm);
        List<Desk> desks = desks(role);
        int placed = 0;
        for (int i = 0; i < desks.size(); i++) {
            // Seats already recorded in the realm data are skipped, even if the block there has
            // since gone, so a desk is placed at most once per seat.
            if (data.desk(i) != null) {
                continue;
            }
            Desk desk = desks.get(i);
            BlockPos at = origin.m_121955_(desk.cell());
            if (!realm.m_46805_(at)) {
                continue;
            }
            // If the block at the target fails this check, the desk moves to a standing spot found
            // within 3 of it, and that position is the one recorded.
            if (!realm.m_8055_(at).m_60795_()) {
                at = CampusTravel.standingNear(realm, at, 3);
            }
            // The desk index i is passed as the seat, which ties the block state to this entry in
            // DESKS.
            realm.m_7731_(at, CanonDeskBlock.state(role, i, desk.facing()), 3);
            data.desk(i, at);
            placed++;
        }
        return placed;
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Placement {

        private Placement() {
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Only at the end of every 40th server tick.
            if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 0) {
                return;
            }
            // Only realms with players in them and desks still missing.
            for (StudentRole role : StudentRole.values()) {
                ServerLevel realm = event.getServer().m_129880_(CampusTravel.dimension(role));
                if (realm == null || realm.m_6907_().isEmpty()
                        || CampusRealmData.of(realm).desks().size() >= desks(role).size()) {
                    continue;
                }
                // Without an origin the realm is tried again on a later pass.
                BlockPos origin = CampusArrival.seatOrigin(realm, role);
                if (origin != null) {
                    place(realm, role, origin);
                }
            }
        }
    }
}

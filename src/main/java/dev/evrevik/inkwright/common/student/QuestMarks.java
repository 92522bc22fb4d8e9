package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.route.FigureSources;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * "Where is the next thing to do?" — recomputed from the quest state and
 * pushed to its owner whenever it changed.
 *
 * <p>The last list sent to each player is kept, so an unchanged answer
 * costs nothing on the wire. Marks are checked once a second, and sent
 * again unconditionally when the player changes dimension.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class QuestMarks {
    // Errand kinds.
    public static final int ENVOY = 0, CLASSMATE = 1, EXERCISE = 2,
            ENROL = 3, ACT = 4, REPORT = 5, GRADUATION = 6, DECISION = 7, DESK = 8, GUEST = 9;

    // Routes: how a mark's position leads to the errand.
    public static final int HERE = 0, CASE = 1, ARCH = 2, AWAY = 3;

    /**
     * One errand to show, and how to reach it. {@code main} marks the
     * leading errand; desk marks follow it.
     *
     * @param kind one of the errand kind constants
     * @param where where the errand is, in words
     * @param route how {@link #pos()} leads to the errand: {@code HERE}
     *            (in this dimension), {@code CASE} (a placed briefcase),
     *            {@code ARCH} (the campus arch) or {@code AWAY} (no
     *            position to steer to)
     * @param pos the position to steer to, or {@code null}
     * @param spots known block positions to highlight
     * @param dim the dimension the errand is in
     * @param target the errand's own position in {@code dim}, or {@code null}
     */
    public record Mark(String key, int kind, int role, boolean main, Component label,
                       Component where, int route, @Nullable BlockPos pos, List<BlockPos> spots,
                       ResourceLocation dim, @Nullable BlockPos target) {}

    /** Last marks sent to each player, for change detection. */
    private static final Map<UUID, List<Mark>> SENT = new HashMap<>();

    /**
     * Block scans already done, keyed {@code dim|corner|corner|block}. A
     * kept hit is rechecked with one block-state read; misses are not
     * kept, so they are scanned again.
     */
    private static final Map<String, BlockPos> FOUND = new HashMap<>();
    /** Resolved seat origins per role. */
    private static final Map<StudentRole, BlockPos> SEAT = new EnumMap<>(StudentRole.class);

    private QuestMarks() {}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Once every 20 ticks.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 20 != 7) return;
        // The tick count modulo 20 picks one tick per second, at offset 7.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) sync(player, false);
    }

    /** Pushes {@code player}'s marks now, if they changed (or {@code force}). */
    public static void sync(ServerPlayer player, boolean force) {
        // A mark must never be the reason a tick dies: on any failure,
        // send an empty list instead.
        List<Mark> now;
        try {
            now = of(player);
        } catch (RuntimeException bad) {
            // Only RuntimeException is caught. Errors still propagate.
            now = List.of();
        }
        List<Mark> was = SENT.get(player.m_20148_());
        // On the first call after login, was is null, so even an empty list is sent.
        if (!force && now.equals(was)) return;
        SENT.put(player.m_20148_(), now);
        QuestMarkNetwork.send(player, now);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Forgetting the last list here makes the next check send the marks regardless.
        if (event.getEntity() instanceof ServerPlayer player) SENT.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void travelled(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The marks depend on where the player stands: re-send at once.
        if (event.getEntity() instanceof ServerPlayer player) sync(player, true);
    }

    /** Server stop clears all cached state. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing all three maps keeps positions from one server from leaking into the next one
        // started in the same process.
        SENT.clear();
        FOUND.clear();
        SEAT.clear();
    }

    /**
     * Everything to show {@code player}: the main errand first, then every
     * open desk of theirs. With no main errand, the first desk is
     * presented as the main one.
     */
    public static List<Mark> of(ServerPlayer player) {
        List<Mark> out = new ArrayList<>();
        Mark main = next(player);
        List<Mark> desks = desks(player);
        if (main != null) out.add(main);
        for (int i = 0; i < desks.size(); i++) {
            Mark desk = desks.get(i);
            // Only the first desk is promoted, and only when there is no main errand. Every other
            // desk keeps main false.
            out.add(main == null && i == 0 ? asMain(desk) : desk);
        }
        return out;
    }

    /** The main errand, or null when there is none. */
    @Nullable
    public static Mark next(ServerPlayer player) {
        StudentQuestLog log = StudentQuestLog.of(player);
        FigureSources sources = FigureSources.of(player);
        if (log == null) return null;
        // The home school's errand leads; guest ranks follow.
        StudentRole member = roleOf(School.of(player));
        List<StudentRole> studies = new ArrayList<>();
        if (member != null) studies.add(member);
        if (sources != null) {
            for (StudentRole role : StudentRole.values()) {
                if (role != member && sources.guestOf(role.school())) studies.add(role);
            }
        }
        for (StudentRole role : studies) {
            Mark step = term(player, log, sources, role);
            if (step != null) return step;
        }
        // In no school at all: point at an envoy to join one.
        if (member == null && studies.isEmpty()) return envoy(player, null, false);
        // Holding a letter of introduction: point at another school's
        // envoy to be taken in as a guest.
        if (holdsLetter(player)) {
            // The guest filter excludes the home school and every school already visited as guest.
            // With no such envoy, nothing is shown rather than the find-a-village mark.
            Mark guest = envoy(player, member, true);
            if (guest != null) return guest;
        }
        return null;
    }

    /** The role whose school is {@code school}, or null when none matches. */
    @Nullable
    private static StudentRole roleOf(@Nullable School school) {
        if (school == null) return null;
        for (StudentRole role : StudentRole.values()) if (role.school() == school) return role;
        return null;
    }

    private static boolean holdsLetter(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_41720_() instanceof LetterOfIntroductionItem) return true;
        }
        return false;
    }

    /** The next step of one studied role's term, or null when it is done. */
    @Nullable
    private static Mark term(ServerPlayer player, StudentQuestLog log,
                             @Nullable FigureSources sources, StudentRole role) {
        ResourceLocation realm = CampusTravel.dimension(role).m_135782_();
        String key = role.id();
        Component student = Component.m_237113_(role.studentName());
        Component professor = Component.m_237113_(role.professorName());
        int stage = log.stage(role);
        if (stage == 0 || stage == 2) { // stage 0: meet the classmate; stage 2: report to them
            QuestPlaces.Person classmate = person(player, QuestPlaces.Kind.CLASSMATE, role, realm);
            boolean meet = stage == 0;
            // Without a known classmate, the mark points at the arrival gate in the home realm.
            return mark(player, "intro:" + key + (meet ? ":meet" : ":report"), CLASSMATE, role,
                    Component.m_237110_(meet
                            ? "questmark.inkwright.classmate.meet" : "questmark.inkwright.classmate.report", student),
                    seatName(role), classmate == null ? realm : classmate.dimension(),
                    classmate == null ? arrival(player, role) : classmate.pos(), List.of());
        }
        if (stage == 1) { // stage 1: inspect the exercise block
            QuestPlaces.Person classmate = person(player, QuestPlaces.Kind.CLASSMATE, role, realm);
            ResourceLocation dim = classmate == null ? realm : classmate.dimension();
            BlockPos near = classmate == null ? arrival(player, role) : classmate.pos();
            // The search box spans 49×17×49 around near. For example, near (100,64,100) gives
            // (76,56,76) to (124,72,124).
            BlockPos block = near == null ? null : find(player.f_8924_, dim,
                    near.m_7918_(-24, -8, -24), near.m_7918_(24, 8, 24), role.exerciseBlock(), near);
            return mark(player, "intro:" + key + ":inspect", EXERCISE, role,
                    Component.m_237110_("questmark.inkwright.exercise",
                            Component.m_237115_(role.exerciseBlock().m_7705_()), student),
                    seatName(role), dim, block != null ? block : near,
                    block == null ? List.of() : List.of(block));
        }
        // Enrolment, the acts and the report after each, graduation, the decision.
        AcademyRecord record = log.academy();
        int act = record.act(role);
        if (act == 0) return atProfessor(player, record, role, "enrol:" + key, ENROL,
                Component.m_237110_("questmark.inkwright.enrol", professor));
        if (act >= 1 && act <= 5) {
            // Observations are a bit set: 1 for the evidence block and 2 for the practical one. A
            // value of 3 means both are seen, and the act waits for its report instead of its
            // room.
            if (record.observations(role) == 3) {
                return atProfessor(player, record, role, "act:" + key + ":" + act + ":report", REPORT,
                        Component.m_237110_("questmark.inkwright.report", act, professor));
            }
            return actRoom(player, record, role, act);
        }
        if (sources != null && !sources.graduated(role.school())) {
            return atProfessor(player, record, role, "grad:" + key, GRADUATION,
                    Component.m_237110_("questmark.inkwright.graduation", professor));
        }
        if (record.decision(role) < 0) {
            return atProfessor(player, record, role, "decision:" + key, DECISION,
                    Component.m_237110_("questmark.inkwright.decision", professor));
        }
        return null;
    }

    /** A mark at the role's professor, else at the recorded anchor, else at the arrival gate. */
    private static Mark atProfessor(ServerPlayer player, AcademyRecord record, StudentRole role,
                                    String key, int kind, Component label) {
        ResourceLocation dim = dimOf(record, role);
        QuestPlaces.Person professor = null;
        BlockPos anchor = record.anchor(role);
        QuestPlaces places = QuestPlaces.of(player.f_8924_);
        // Nearest the recorded anchor first; then anywhere in the role's
        // home realm when the record names another dimension.
        professor = places.nearest(QuestPlaces.Kind.PROFESSOR, role, dim,
                anchor != null ? anchor : here(player, dim), null);
        // The home realm is searched only when the record names a different dimension. Searching
        // the same dimension twice would find nothing new.
        if (professor == null && !dim.equals(CampusTravel.dimension(role).m_135782_())) {
            professor = places.nearest(QuestPlaces.Kind.PROFESSOR, role,
                    CampusTravel.dimension(role).m_135782_(), here(player,
                            CampusTravel.dimension(role).m_135782_()), null);
        }
        // The professor is preferred, then the recorded anchor, then the arrival gate. That last
        // may be null, which makes the mark AWAY in its own dimension.
        BlockPos at = professor != null ? professor.pos()
                : anchor != null ? anchor : arrival(player, role);
        // The mark uses the professor's own dimension when one was found, which may be the home
        // realm rather than the recorded dimension.
        return mark(player, key, kind, role, label, seatName(role),
                professor != null ? professor.dimension() : dim, at, List.of());
    }

    /** This act's lesson room: the blocks still to observe and where they stand. */
    private static Mark actRoom(ServerPlayer player, AcademyRecord record, StudentRole role, int act) {
        AcademyCurriculum.Act lesson = AcademyCurriculum.act(role, act - 1);
        int seen = record.observations(role);
        ResourceLocation dim = dimOf(record, role);
        BlockPos origin = record.origin(role);
        // The lesson blocks not yet observed.
        List<Block> wanted = new ArrayList<>();
        // actRoom is only reached with observations other than 3, so at least one block is wanted
        // and wanted.get(0) below always exists.
        if ((seen & 1) == 0) wanted.add(lesson.evidence());
        if ((seen & 2) == 0) wanted.add(lesson.practical());
        Component label = wanted.size() == 2
                ? Component.m_237110_("questmark.inkwright.act.two", act,
                        Component.m_237115_(wanted.get(0).m_7705_()),
                        Component.m_237115_(wanted.get(1).m_7705_()))
                : Component.m_237110_("questmark.inkwright.act.one", act,
                        Component.m_237115_(wanted.get(0).m_7705_()));
        Component where = Component.m_237110_("questmark.inkwright.where.room",
                lesson.room(), Component.m_237115_("campus.inkwright.seat." + role.id()));
        // The key includes the observation bits, so recording one observation changes the mark and
        // it is sent again.
        String key = "act:" + role.id() + ":" + act + ":" + seen;
        if (origin == null) {
            // No room origin recorded: fall back to the anchor, with no spots.
            BlockPos anchor = record.anchor(role);
            return mark(player, key, ACT, role, label, where, dim, anchor, List.of());
        }
        BlockPos[] box = roomBox(origin, record.rotation(role), AcademyCurriculum.roomBounds(role, act - 1));
        // The centre is the box's x/z midpoint, one block above its lower y.
        BlockPos centre = new BlockPos((box[0].m_123341_() + box[1].m_123341_()) / 2,
                box[0].m_123342_() + 1, (box[0].m_123343_() + box[1].m_123343_()) / 2);
        List<BlockPos> spots = new ArrayList<>();
        for (Block block : wanted) {
            BlockPos found = find(player.f_8924_, dim, box[0], box[1], block, centre);
            // Both lesson blocks can resolve to the same position, for example when evidence and
            // practical are the same block. It is listed once.
            if (found != null && !spots.contains(found)) spots.add(found);
        }
        // The waypoint: the found blocks' average x and z at the highest
        // of their y, or the room centre when nothing is found yet.
        BlockPos at = centre;
        if (!spots.isEmpty()) {
            int x = 0, y = Integer.MIN_VALUE, z = 0;
            // Example: spots (10,64,20) and (14,66,24) give (12,66,22). X and z are integer
            // averages, and y is the highest spot.
            for (BlockPos s : spots) { x += s.m_123341_(); y = Math.max(y, s.m_123342_()); z += s.m_123343_(); }
            at = new BlockPos(x / spots.size(), y, z / spots.size());
        }
        return mark(player, key, ACT, role, label, where, dim, at, spots);
    }

    /**
     * The world-space corners of a room given relative to {@code origin}
     * as {@code {x1, z1, x2, z2, minY, maxY}}, turned by {@code rotation}.
     */
    public static BlockPos[] roomBox(BlockPos origin, Rotation rotation, int[] room) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Only the four x/z corners are turned, and min/max then reorders them. The result is the
        // same whichever corner the room lists first. Y is never turned.
        for (int cx : new int[]{room[0], room[2]}) for (int cz : new int[]{room[1], room[3]}) {
            int dx, dz;
            switch (rotation) {
                // Example: room {2,3,5,7,0,4} turned CLOCKWISE_90 maps its corners to x in -7..-3
                // and z in 2..5. The box is origin+(-7,0,2) to origin+(-3,4,5).
                case CLOCKWISE_90 -> { dx = -cz; dz = cx; }
                case COUNTERCLOCKWISE_90 -> { dx = cz; dz = -cx; }
                case CLOCKWISE_180 -> { dx = -cx; dz = -cz; }
                default -> { dx = cx; dz = cz; }
            }
            minX = Math.min(minX, dx); maxX = Math.max(maxX, dx);
            minZ = Math.min(minZ, dz); maxZ = Math.max(maxZ, dz);
        }
        return new BlockPos[]{origin.m_7918_(minX, room[4], minZ),
                origin.m_7918_(maxX, room[5], maxZ)};
    }

    @Nullable
    private static Mark envoy(ServerPlayer player, @Nullable StudentRole member, boolean guest) {
        FigureSources sources = FigureSources.of(player);
        // Envoys are searched in the overworld only.
        ResourceLocation overworld = Level.f_46428_.m_135782_();
        // To join, any envoy will do; as a guest, only the envoy of a school
        // that is neither the home school nor one already visited as guest.
        QuestPlaces.Person envoy = QuestPlaces.of(player.f_8924_).nearest(QuestPlaces.Kind.ENVOY, null, overworld,
                here(player, overworld), guest
                ? role -> role != member && (sources == null || !sources.guestOf(role.school()))
                : null);
        if (envoy == null) {
            // Only the join search falls back to the find-a-village mark.
            if (guest) return null;
            // No envoy known yet: ask the player to find a village.
            return mark(player, "envoy:find", ENVOY, -1,
                    Component.m_237115_("questmark.inkwright.envoy.find"),
                    Component.m_237115_("questmark.inkwright.where.village"), overworld, null, List.of());
        }
        Component name = Component.m_237113_(envoy.role().representativeName());
        return mark(player, (guest ? "guest:" : "envoy:") + envoy.role().id(), guest ? GUEST : ENVOY,
                envoy.role().ordinal(), Component.m_237110_(guest
                        ? "questmark.inkwright.envoy.guest" : "questmark.inkwright.envoy.join", name),
                Component.m_237115_("questmark.inkwright.where.village"), overworld, envoy.pos(), List.of());
    }

    /**
     * Every open desk of the roles this player studies: the first open one
     * for Ashfall and Verdant, the first Quiet seat whose canon listing is
     * still open, and every open Ninefold desk.
     */
    public static List<Mark> desks(ServerPlayer player) {
        List<Mark> out = new ArrayList<>();
        FigureSources sources = FigureSources.of(player);
        if (sources == null) return out;
        long day = FigureSources.dayOf(player);
        for (StudentRole role : StudentRole.values()) {
            if (!CanonDesks.studies(player, role)) continue;
            int count = CanonDesks.desks(role).size();
            switch (role) {
                case ASHFALL, VERDANT -> {
                    for (int seat = 0; seat < count; seat++) {
                        if (open(player, sources, role, seat, day)) {
                            out.add(desk(player, role, seat));
                            break;
                        }
                    }
                }
                case QUIET -> { // each canon entry goes to seat i % count
                    List<ResourceLocation> canon = CanonDesks.canon(role);
                    for (int i = 0; i < canon.size(); i++) {
                        // Canon entries are dealt round the seats in turn. With count 3, entries 0
                        // and 3 go to seat 0, and entries 1 and 4 to seat 1.
                        int seat = i % count;
                        if (sources.claimedToday(CanonDesks.key(role, seat), day)) continue;
                        ResourceLocation id = canon.get(i);
                        boolean openHere = false;
                        for (CanonDesks.Listing l : CanonDesks.listings(player, role, seat))
                            if (l.id().equals(id)) openHere = l.state() == 0;
                        // Only the first open Quiet entry is shown.
                        if (openHere) { out.add(desk(player, role, seat)); break; }
                    }
                }
                case NINEFOLD -> {
                    for (int seat = 0; seat < count; seat++) {
                        // Unlike the other roles, every open Ninefold seat gets its own mark.
                        if (open(player, sources, role, seat, day)) out.add(desk(player, role, seat));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Open for the player: not refused, not claimed today, and at least
     * one listing still open.
     */
    private static boolean open(ServerPlayer player, FigureSources sources,
                                StudentRole role, int seat, long day) {
        if (CanonDesks.refusal(player, role, seat) != null) return false;
        if (sources.claimedToday(CanonDesks.key(role, seat), day)) return false;
        for (CanonDesks.Listing l : CanonDesks.listings(player, role, seat)) {
            // A listing state of 0 means still open, so one such listing keeps the desk open.
            if (l.state() == 0) return true;
        }
        return false;
    }

    /** A desk mark at the desk's block. */
    private static Mark desk(ServerPlayer player, StudentRole role, int seat) {
        ResourceLocation dim = CampusTravel.dimension(role).m_135782_();
        BlockPos at = deskAt(player, role, seat);
        Component place = deskPlace(role, seat);
        Component label = switch (role) {
            case ASHFALL -> Component.m_237110_("questmark.inkwright.desk.ashfall", place);
            case VERDANT -> Component.m_237110_("questmark.inkwright.desk.verdant", place);
            case QUIET -> Component.m_237110_("questmark.inkwright.desk.quiet", place);
            // Ninefold seats are shown 1-based.
            case NINEFOLD -> Component.m_237110_("questmark.inkwright.desk.ninefold", seat + 1);
        };
        return mark(player, CanonDesks.key(role, seat), DESK, role, label,
                Component.m_237110_("questmark.inkwright.where.room", place,
                        Component.m_237115_("campus.inkwright.seat." + role.id())),
                dim, at, at == null ? List.of() : List.of(at));
    }

    /**
     * The world position of one desk: the placed desk recorded for the
     * realm, else the seat origin offset by the desk's canonical cell.
     */
    @Nullable
    public static BlockPos deskAt(ServerPlayer player, StudentRole role, int seat) {
        ServerLevel realm = player.f_8924_.m_129880_(CampusTravel.dimension(role));
        // With no such level loaded, the desk has no position and its mark goes AWAY.
        if (realm == null) return null;
        BlockPos placed = CampusRealmData.of(realm).desk(seat);
        // A recorded placed desk takes precedence over the seat origin plus its canonical cell.
        if (placed != null) return placed;
        BlockPos origin = seatOrigin(player, role);
        return origin == null ? null : origin.m_121955_(CanonDesks.desks(role).get(seat).cell());
    }

    /** The name a label gives this desk. */
    public static Component deskPlace(StudentRole role, int seat) {
        return switch (role) {
            // Quiet desks are named by their craft.
            case QUIET -> Component.m_237110_("questmark.inkwright.desk.place.quiet",
                    Component.m_237115_("desk.inkwright.craft." + CanonDesks.craft(seat)));
            case NINEFOLD -> Component.m_237110_("questmark.inkwright.desk.place.ninefold", seat + 1);
            default -> Component.m_237115_("questmark.inkwright.desk.place." + role.id() + "." + seat);
        };
    }

    private static Mark asMain(Mark d) {
        return new Mark(d.key(), d.kind(), d.role(), true, d.label(), d.where(),
                d.route(), d.pos(), d.spots(), d.dim(), d.target());
    }

    /** Picks the route to the errand: here, a placed case, the arch, or nothing. */
    private static Mark mark(ServerPlayer player, String key, int kind, int role, Component label,
                             Component place, ResourceLocation dim, @Nullable BlockPos target,
                             List<BlockPos> spots) {
        // Desk marks are never main here; asMain is the only way one becomes main.
        boolean main = kind != DESK;
        ResourceLocation here = player.m_9236_().m_46472_().m_135782_();
        // Only in the errand's own dimension are spots kept. The other branches drop them, since
        // their positions are in another dimension.
        if (here.equals(dim)) {
            // Same dimension: steer straight to the target, if there is one.
            return new Mark(key, kind, role, main, label, place,
                    target != null ? HERE : AWAY, target, spots, dim, target);
        }
        ServerLevel level = player.m_284548_();
        // This applies in any campus realm that is not the errand's dimension, even when the
        // errand lies outside the campus realms. The player is steered to this realm's arch.
        if (CampusTravel.isCampusDimension(level.m_46472_())) {
            // In another campus realm: steer to its arch.
            BlockPos arch = CampusRealmData.of(level).arch();
            return new Mark(key, kind, role, main, label,
                    Component.m_237110_("questmark.inkwright.where.arch", place),
                    arch != null ? ARCH : AWAY, arch, List.of(), dim, target);
        }
        // Elsewhere, for an errand in a role's realm: steer to that role's
        // placed briefcase when it is in this dimension.
        StudentRole realm = realmOf(dim);
        if (realm != null) {
            QuestPlaces.CaseAt box = QuestPlaces.caseOf(player, realm);
            Component school = Component.m_237115_(realm.school().translationKey());
            // A placed case only helps when it stands in the player's current dimension.
            if (box != null && box.dimension().equals(here)) {
                return new Mark(key, kind, role, main, label,
                        Component.m_237110_("questmark.inkwright.where.case", school, place),
                        CASE, box.pos(), List.of(), dim, target);
            }
            // No placed case here: tell the player to set down the one they
            // carry, or that they have none.
            return new Mark(key, kind, role, main, label,
                    Component.m_237110_(holdsCase(player, realm)
                            ? "questmark.inkwright.where.set_case"
                            : "questmark.inkwright.where.no_case", school, place),
                    AWAY, null, List.of(), dim, target);
        }
        // Any other dimension: no position to steer to.
        return new Mark(key, kind, role, main, label,
                Component.m_237110_("questmark.inkwright.where.overworld", place),
                AWAY, null, List.of(), dim, target);
    }

    private static Mark mark(ServerPlayer player, String key, int kind, StudentRole role, Component label,
                             Component place, ResourceLocation dim, @Nullable BlockPos target,
                             List<BlockPos> spots) {
        return mark(player, key, kind, role.ordinal(), label, place, dim, target, spots);
    }

    /** The role whose realm {@code dim} is, or {@code null} for others. */
    @Nullable
    private static StudentRole realmOf(ResourceLocation dim) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dim);
        for (StudentRole role : StudentRole.values()) {
            if (CampusTravel.isRoleDimension(role, key)) return role;
        }
        return null;
    }

    /** Whether the player's inventory holds {@code role}'s briefcase. */
    private static boolean holdsCase(ServerPlayer player, StudentRole role) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof CampusBriefcaseItem item && item.role() == role) return true;
        }
        return false;
    }

    /** The translated name of a role's campus seat. */
    private static Component seatName(StudentRole role) {
        return Component.m_237115_("campus.inkwright.seat." + role.id());
    }

    /** The dimension recorded for a role's academy, else the role's home realm. */
    private static ResourceLocation dimOf(AcademyRecord record, StudentRole role) {
        String id = record.dimension(role);
        // An unparsable or missing dimension id falls back to the role's home realm.
        ResourceLocation parsed = id == null ? null : ResourceLocation.m_135820_(id);
        return parsed != null ? parsed : CampusTravel.dimension(role).m_135782_();
    }

    private static BlockPos here(ServerPlayer player, ResourceLocation dim) {
        // The player's position when in dim, else the world origin.
        return player.m_9236_().m_46472_().m_135782_().equals(dim) ? player.m_20183_() : BlockPos.f_121853_;
    }

    @Nullable
    private static QuestPlaces.Person person(ServerPlayer player, QuestPlaces.Kind kind,
                                             StudentRole role, ResourceLocation realm) {
        return QuestPlaces.of(player.f_8924_).nearest(kind, role, realm, here(player, realm), null);
    }

    /**
     * The seat's arrival gate, resolved against the seat origin;
     * {@code null} while the origin is unknown.
     */
    @Nullable
    private static BlockPos arrival(ServerPlayer player, StudentRole role) {
        BlockPos origin = seatOrigin(player, role);
        return origin == null ? null : origin.m_121955_(CampusArrival.gate(role).cell());
    }

    @Nullable
    private static BlockPos seatOrigin(ServerPlayer player, StudentRole role) {
        BlockPos known = SEAT.get(role);
        if (known != null) return known;
        // The origin is resolved only while the player stands in that role's realm. It is then
        // cached per role until server stop, for every player.
        if (!CampusTravel.isRoleDimension(role, player.m_9236_().m_46472_())) return null;
        // Resolved only while the player stands in that realm, then cached.
        ServerLevel realm = player.f_8924_.m_129880_(CampusTravel.dimension(role));
        if (realm == null || realm != player.m_9236_()) return null;
        BlockPos origin = CampusArrival.seatOrigin(realm, role);
        // A null origin is not cached, so it is tried again on later calls.
        if (origin != null) SEAT.put(role, origin);
        return origin;
    }

    /**
     * The block of kind {@code block} within the box nearest
     * {@code centre}, remembered once found. Gives up with {@code null}
     * when any chunk of the box is not loaded; sections without the block
     * are skipped.
     */
    @Nullable
    public static BlockPos find(MinecraftServer server, ResourceLocation dim, BlockPos a,
                                BlockPos b, Block block, BlockPos centre) {
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        if (level == null) return null;
        // Corners are encoded as packed longs, so a box with the same corners and block always
        // hits the same entry.
        String key = dim + "|" + a.m_121878_() + "|" + b.m_121878_() + "|"
                + ForgeRegistries.BLOCKS.getKey(block);
        BlockPos kept = FOUND.get(key);
        if (kept != null) {
            // A kept hit is returned unchecked while its chunk is not loaded. When the chunk is
            // loaded, the hit stands only if that block is still of the wanted kind.
            if (!level.m_46749_(kept) || level.m_8055_(kept).m_60713_(block)) return kept;
            FOUND.remove(key); // it moved or vanished: search afresh
        }
        int x0 = Math.min(a.m_123341_(), b.m_123341_()), x1 = Math.max(a.m_123341_(), b.m_123341_());
        // Y is clamped to the level's build range. The upper limit is one less because the maximum
        // build height is exclusive.
        int y0 = Math.max(level.m_141937_(), Math.min(a.m_123342_(), b.m_123342_()));
        int y1 = Math.min(level.m_151558_() - 1, Math.max(a.m_123342_(), b.m_123342_()));
        int z0 = Math.min(a.m_123343_(), b.m_123343_()), z1 = Math.max(a.m_123343_(), b.m_123343_());
        BlockPos best = null;
        long bestD = Long.MAX_VALUE;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            // Returning here also skips the FOUND.put below, so a partly loaded box is searched
            // again on the next call rather than caching a nearest block that may be wrong.
            if (chunk == null) return null; // unloaded chunk: give up without caching
            for (int sy = SectionPos.m_123171_(y0); sy <= SectionPos.m_123171_(y1); sy++) {
                int index = chunk.m_151566_(sy);
                // Section indices outside the chunk's range can come from a box that reaches past
                // the build limits.
                if (index < 0 || index >= chunk.m_151559_()) continue;
                LevelChunkSection section = chunk.m_183278_(index);
                // Sections that are all air, or whose palette cannot hold the block, are skipped
                // without reading any block states.
                if (section.m_188008_() || !section.m_63002_(s -> s.m_60713_(block))) continue;
                for (int y = Math.max(y0, sy << 4); y <= Math.min(y1, (sy << 4) + 15); y++)
                    for (int x = Math.max(x0, cx << 4); x <= Math.min(x1, (cx << 4) + 15); x++)
                        for (int z = Math.max(z0, cz << 4); z <= Math.min(z1, (cz << 4) + 15); z++) {
                            // x & 15 and the others give section-local coordinates, and this holds
                            // for negative world coordinates too, since & works on two's
                            // complement.
                            if (section.m_62982_(x & 15, y & 15, z & 15).m_60713_(block)) {
                                at.m_122178_(x, y, z);
                                long d = at.m_123333_(centre);
                                // Keep an immutable copy, because at is a mutable position reused
                                // for every candidate. A strict < keeps the first block scanned
                                // when two lie at the same Manhattan distance from centre.
                                if (d < bestD) { bestD = d; best = at.m_7949_(); }
                            }
                        }
            }
        }
        if (best != null) FOUND.put(key, best);
        return best;
    }
}

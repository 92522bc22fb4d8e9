package dev.evrevik.inkwright.client.vfx;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.ClientKnownSpells;
import dev.evrevik.inkwright.client.screen.InscribeScreen;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.item.CountersignedSheetItem;
import dev.evrevik.inkwright.common.item.weapon.CopyistsFrameItem;
import dev.evrevik.inkwright.common.item.weapon.RecutFrameItem;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Loads Effekseer effects ahead of their first play, a few per render frame, from three queues:
 * <ul>
 * <li>FRONT: figures about to be cast - recently cast, typed into chat, held, or seen as a nearby circle.</li>
 * <li>SHARED: the family effects used by more than one spell and the ranked list in {@code _warm.txt}.</li>
 * <li>TAIL: the effects of the spells this player knows.</li>
 * </ul>
 * Off via {@code -Dinkwright.effekWarm=off}; {@code -Dinkwright.effekWarm=56} selects the older plan.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EffekWarm {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String PLAN = System.getProperty("inkwright.effekWarm", "on");
    private static final boolean KNOWN = !"off".equals(PLAN);
    private static final boolean OLD_PLAN = "56".equals(PLAN);
    /** time spent loading per frame while nothing of the game is shown */
    private static final long HIDDEN_BUDGET_NANOS = 40_000_000L;
    /** the least time between two loads during play */
    private static final long PLAY_GAP_NANOS = 150_000_000L;
    /** time spent loading per frame when known-spell warming is off */
    private static final long OLD_BUDGET_NANOS = 2_000_000L;
    /** how many recently cast figures are remembered */
    private static final int RECENT = 24;
    private static final Deque<String> FRONT = new ArrayDeque<>();
    private static final Deque<String> SHARED = new ArrayDeque<>();
    private static final Deque<String> TAIL = new ArrayDeque<>();
    /** every effect id ever put into one of the queues */
    private static final Set<String> QUEUED = new HashSet<>();

    private EffekWarm() {}

    /** set once the shared sets have been queued */
    private static boolean sharedQueued;
    /** whether the player's recently-cast figures have been read and queued */
    private static boolean recentQueued;
    /** the known-spell list last queued; a different list is queued again */
    private static List<ResourceLocation> knownQueued = List.of();
    /** when the last load during play ran */
    private static long lastPlayLoad;
    private static int loadedCount;
    private static boolean announced;
    /** the chat box's text, remembered so only changed lines are parsed */
    private static String lastChat = "";
    private static int hotbarTicks;

    /** true once the shared queue has drained */
    public static boolean sharedWarmed() {
        return sharedQueued && SHARED.isEmpty();
    }

    /** {@code .efkefc}s loaded so far */
    public static int loaded() {
        return loadedCount;
    }

    /** every queue has drained */
    public static boolean idle() {
        return sharedQueued && FRONT.isEmpty() && SHARED.isEmpty() && TAIL.isEmpty();
    }

    /** the front and shared queues have drained (and the tail too under the old plan) */
    public static boolean playIdle() {
        return sharedQueued && FRONT.isEmpty() && SHARED.isEmpty() && (!OLD_PLAN || TAIL.isEmpty());
    }

    public static int[] left() {
        return new int[]{FRONT.size(), SHARED.size(), TAIL.size()};
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // Nothing runs while m_91265_() returns non-null or before any effect is registered, and
        // then the shared sets are not queued yet either.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91265_() != null || Effek.count() == 0) return;
        CircleTextures.tick();
        if (!sharedQueued) {
            sharedQueued = true;
            // Queued once per reload: the family effects in sorted order first, then the ranked
            // list. enqueue skips an id already queued, so a ranked id that is also a family
            // effect keeps its family place.
            Effek.ids().stream().filter(EffekWarm::sharedFamily).sorted().forEach(id -> enqueue(SHARED, id));
            ranked().forEach(id -> enqueue(SHARED, id));
            if (KNOWN && !OLD_PLAN) {
                for (String ring : CIRCLE_PARTS) {
                    CircleTextures.warm(new ResourceLocation("inkwright", "textures/entity/circle/" + ring + ".png"));
                }
            }
        }
        if (KNOWN && !OLD_PLAN) {
            if (!recentQueued) {
                recentQueued = true;
                // readRecent is guarded by recentRead, which reset() leaves set, so the file is
                // read once per session; after a reload the figures are fronted again from the set
                // in memory.
                readRecent();
                for (String figure : List.copyOf(RECENT_FIGURES)) front(new ResourceLocation("inkwright", figure));
            }
            typed(mc);
            // the hotbar is looked at once a second
            if (++hotbarTicks >= 20 && mc.f_91074_ != null) {
                hotbarTicks = 0;
                held(mc.f_91074_);
            }
        }
        if (KNOWN) {
            List<ResourceLocation> known = ClientKnownSpells.known();
            // Compared by identity: a new list instance is queued again even when its contents are
            // equal, and the same instance is never queued twice.
            if (known != knownQueued) {
                knownQueued = known;
                queueKnown(known);
            }
        }
        long now = System.nanoTime();
        InscribeScreen surface = DRAW_WARM && mc.f_91080_ instanceof InscribeScreen inscribe ? inscribe : null;
        if (surface != null) {
            drawing(surface);
        } else if (!rankedFor.isEmpty() || ranking != null) {
            leftSurface();
        }
        // After a commit the drawn queue outlives the screen only until sentUntil, then it is
        // dropped.
        if (!DRAWN.isEmpty() && surface == null && now >= sentUntil) DRAWN.clear();
        if (FRONT.isEmpty() && SHARED.isEmpty() && TAIL.isEmpty() && DRAWN.isEmpty()) return;
        if (surface != null) {
            // nothing loads while the pen is down or a ranking is pending
            if (!surface.penDown() && ranking == null) loadNextDrawing();
            return;
        }
        if (!DRAWN.isEmpty()) {
            // At most one drawn effect loads per frame; entries that are unknown, already loaded
            // or failing are dropped until one loads or the queue is empty.
            while (!DRAWN.isEmpty() && !load(DRAWN.pollFirst())) {}
            return;
        }
        // Behind a screen that does not pause the game the world keeps running, so only one effect
        // is loaded. The level-receiving and level-loading screens fall through to the full hidden
        // budget.
        if (hidden(mc) && !OLD_PLAN && mc.f_91073_ != null && mc.f_91080_ != null && !mc.f_91080_.m_7043_()
                && !(mc.f_91080_ instanceof ReceivingLevelScreen)
                && !(mc.f_91080_ instanceof LevelLoadingScreen)) {
            // behind a screen that does not pause the game, one effect a frame
            loadNext(true);
        } else if (hidden(mc)) {
            // With no game frame shown, loading continues for up to 40 ms of each frame, tail
            // included.
            long until = now + HIDDEN_BUDGET_NANOS;
            while (System.nanoTime() < until && loadNext(true)) {}
        } else if (!KNOWN) {
            // With known-spell warming off, each frame gets 2 ms and the tail is never loaded.
            long until = now + OLD_BUDGET_NANOS;
            while (System.nanoTime() < until && loadNext(false)) {}
        } else if (mc.f_91073_ != null && now - lastPlayLoad >= PLAY_GAP_NANOS) {
            lastPlayLoad = now;
            loadNext(OLD_PLAN);
        }
        // Reached only in a frame that had something queued, so the message is written once per
        // reload, in the frame that drains the last queue.
        if (!announced && FRONT.isEmpty() && SHARED.isEmpty() && TAIL.isEmpty()) {
            announced = true;
            LOGGER.info("Inkwright: {} effects warmed ahead of their first play", loadedCount);
        }
    }

    /**
     * While the inscribe screen is open, the strokes drawn so far are ranked against the sigils off-thread and the
     * effects of the best candidates load first.
     */
    private static final boolean DRAW_WARM = KNOWN && !OLD_PLAN && !"off".equals(System.getProperty("inkwright.drawWarm", "on"));
    /**
     * Boolean.getBoolean is true only when the property is set to "true", ignoring case.
     */
    private static final boolean PROBE_LOG = Boolean.getBoolean("inkwright.vfxprobe");
    private static final int DRAW_FIGURES = 8;
    private static final int DRAW_CIRCLES = 3;
    /**
     * How much each stroke still to draw lowers a candidate's rank.
     */
    private static final float PER_STROKE_LEFT = 0.04F;
    /**
     * How long the committed figure's effects stay queued after the screen closes: 1.5 s.
     */
    private static final long SENT_NANOS = 1_500_000_000L;
    private static final Deque<String> DRAWN = new ArrayDeque<>();
    private static List<Stroke> rankedFor = List.of();
    private static Future<Ranking> ranking;
    private static Ranking applied;
    private static long sentUntil;
    private static ExecutorService ranker;

    private record Ranking(List<Stroke> drawn, List<Spell> order, Spell exact, float exactScore, int scored, long nanos) {}

    private static void drawing(InscribeScreen surface) {
        List<Stroke> figure = surface.figureSoFar();
        if (!same(figure, rankedFor)) {
            // A snapshot of the figure, so the ranker thread never sees later strokes.
            rankedFor = List.copyOf(figure);
            // Cancelled without interrupting. A ranking already running finishes, but its result
            // is dropped because the future is no longer held.
            if (ranking != null) ranking.cancel(false);
            ranking = null;
            if (!rankedFor.isEmpty()) {
                final List<Stroke> drawn = rankedFor;
                // The pool is built on this thread; the task reads only the snapshot and this
                // list.
                final List<Spell> pool = pool();
                ranking = ranker().submit(() -> rank(drawn, pool));
            } else {
                DRAWN.clear();
                applied = null;
            }
        }
        // The result is taken only once the future is done, so get() does not block the frame. A
        // failed ranking leaves the previous drawn queue in place.
        if (ranking != null && ranking.isDone()) {
            Future<Ranking> done = ranking;
            ranking = null;
            try { apply(done.get()); } catch (Exception ignored) {}
        }
    }

    /** the spells the player knows, or every registered spell when none of them resolve */
    private static List<Spell> pool() {
        List<Spell> pool = new ArrayList<>();
        for (ResourceLocation id : ClientKnownSpells.known()) {
            Spell spell = ModSpells.all().get(id);
            if (spell != null) pool.add(spell);
        }
        // A copy of every registered spell when none of the known ids resolve, including when
        // nothing is known.
        return pool.isEmpty() ? List.copyOf(ModSpells.all().values()) : pool;
    }

    static Ranking rank(List<Stroke> drawn, List<Spell> pool) {
        long start = System.nanoTime();
        int n = drawn.size();
        // only sigils at least as long as the drawing can still match it; each is scored on its first n strokes
        List<Spell> spells = new ArrayList<>();
        List<Float> keys = new ArrayList<>();
        Spell exact = null;
        float exactScore = -1f;
        for (Spell spell : pool) {
            // An interrupted thread stops scoring, and the ranking so far is still returned.
            if (Thread.currentThread().isInterrupted()) break;
            List<Stroke> sigil = spell.sigil();
            if (sigil.size() < n) continue;
            float score = Recognition.scoreAgainst(drawn, sigil.subList(0, n)).accuracy();
            // a sigil of exactly the drawn length is the figure the player would commit now
            if (sigil.size() == n && score > exactScore) {
                exact = spell;
                exactScore = score;
            }
            spells.add(spell);
            // each stroke still to draw lowers the rank
            keys.add(score - PER_STROKE_LEFT * (sigil.size() - n));
        }
        Integer[] order = new Integer[spells.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Sorted by key, highest first. The sort is stable on objects, so equal keys keep pool
        // order.
        Arrays.sort(order, (a, b) -> Float.compare(keys.get(b), keys.get(a)));
        List<Spell> top = new ArrayList<>();
        // Only the best eight candidates are kept.
        for (int i = 0; i < Math.min(DRAW_FIGURES, order.length); i++) top.add(spells.get(order[i]));
        return new Ranking(drawn, top, exact, exactScore, spells.size(), System.nanoTime() - start);
    }

    private static void apply(Ranking r) {
        applied = r;
        DRAWN.clear();
        for (int i = 0; i < r.order().size(); i++) {
            Spell spell = r.order().get(i);
            for (String effect : Effek.idsOf(spell)) {
                // An effect shared by several candidates is queued once, at its best-ranked place.
                if (Effek.entry(effect) != null && !DRAWN.contains(effect)) DRAWN.addLast(effect);
            }
            // Circle textures are warmed only for the three best candidates.
            if (i < DRAW_CIRCLES) circle(spell.id());
        }
        if (PROBE_LOG) {
            StringBuilder top = new StringBuilder();
            for (Spell spell : r.order()) {
                top.append(top.length() == 0 ? "" : ", ").append(spell.id().m_135815_())
                    .append('(').append(spell.sigil().size()).append(')');
            }
            LOGGER.info(String.format(Locale.ROOT,
                "Inkwright draw warm: %d strokes, %d candidates ranked in %.1f ms; exact %s %.2f; "
                + "queued %d effects of %s",
                r.drawn().size(), r.scored(), r.nanos() / 1e6,
                r.exact() == null ? "none" : r.exact().id().m_135815_(), r.exactScore(),
                DRAWN.size(), top));
        }
    }

    /** the player committed a figure. If the last ranking found an exact match for it, that spell's effects load
     next and stay queued for a short while after the screen closes. */
    public static void inscribed(List<Stroke> figure) {
        if (!DRAW_WARM || figure == null || figure.isEmpty()) return;
        // The exact match is used only when the committed strokes are the very objects that were
        // ranked; otherwise nothing stays queued.
        if (applied != null && same(figure, applied.drawn()) && applied.exact() != null) {
            DRAWN.clear();
            for (String effect : Effek.idsOf(applied.exact())) {
                if (Effek.entry(effect) != null) DRAWN.addLast(effect);
            }
            circle(applied.exact().id());
            // Starts the grace that lets these effects keep loading after the screen closes.
            sentUntil = System.nanoTime() + SENT_NANOS;
            return;
        }
        DRAWN.clear();
    }

    /** the surface closed. Queued effects stay only while the grace after a commit lasts. */
    private static void leftSurface() {
        if (ranking != null) ranking.cancel(false);
        ranking = null;
        rankedFor = List.of();
        applied = null;
        // Inside the grace the committed figure's effects stay queued.
        if (System.nanoTime() >= sentUntil) DRAWN.clear();
    }

    private static void loadNextDrawing() {
        while (!DRAWN.isEmpty()) if (load(DRAWN.pollFirst())) return;
        loadNext(true);
    }

    private static boolean same(List<Stroke> a, List<Stroke> b) {
        if (a.size() != b.size()) return false;
        // Strokes are compared by identity, so an equal but newly built stroke counts as a change
        // and is ranked again.
        for (int i = 0; i < a.size(); i++) if (a.get(i) != b.get(i)) return false;
        return true;
    }

    /** the rim and seal textures of a figure's circle */
    private static void circle(ResourceLocation id) {
        CircleTextures.warm(new ResourceLocation(id.m_135827_(), "textures/entity/circle/rim/" + id.m_135815_() + ".png"));
        CircleTextures.warm(new ResourceLocation(id.m_135827_(), "textures/entity/circle/seal/" + id.m_135815_() + ".png"));
    }

    private static ExecutorService ranker() {
        if (ranker == null) {
            // One daemon thread at lowered priority: rankings run one at a time in submission
            // order and never keep the game from exiting.
            ranker = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Inkwright figure ranker");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
        }
        return ranker;
    }

    /** true when no game frame is shown to the player: no level, a title or loading screen, or any other screen
     (only the pause screen under the old plan). */
    static boolean hidden(Minecraft mc) {
        Screen screen = mc.f_91080_;
        if (mc.f_91073_ == null || screen instanceof TitleScreen
                || screen instanceof ReceivingLevelScreen || screen instanceof LevelLoadingScreen
                || screen instanceof GenericDirtMessageScreen || screen instanceof ProgressScreen
                || screen instanceof ConnectScreen) return true;
        // Under the old plan only the pause screen hides the game; otherwise any open screen does.
        return OLD_PLAN ? screen instanceof PauseScreen : screen != null;
    }

    private static void queueKnown(List<ResourceLocation> known) {
        // spells already moved to the front are skipped
        for (ResourceLocation id : known) {
            // Spells already at the front are not queued again at the tail.
            Spell spell = FRONTED.contains(id) ? null : ModSpells.all().get(id);
            if (spell != null) Effek.idsOf(spell).forEach(effect -> enqueue(TAIL, effect));
        }
    }

    /** spells whose effects have already been moved to the front, each only once per reload */
    private static final Set<ResourceLocation> FRONTED = new HashSet<>();

    private static void front(ResourceLocation id) {
        // Each spell is fronted once per reload, even when it does not resolve.
        if (!FRONTED.add(id)) return;
        Spell spell = ModSpells.all().get(id);
        if (spell == null) return;
        List<String> ids = Effek.idsOf(spell);
        // walked backwards so the spell's effects end up at the head in their own order; one already queued
        // elsewhere is taken out of that queue first
        for (int i = ids.size() - 1; i >= 0; i--) {
            String effect = ids.get(i);
            if (Effek.entry(effect) == null) continue;
            // An effect already queued anywhere, the front included, is moved rather than
            // duplicated. For ids [a, b, c], walking c, b, a with addFirst leaves a, b, c at the
            // head.
            if (!QUEUED.add(effect)) { SHARED.remove(effect); TAIL.remove(effect); FRONT.remove(effect); }
            FRONT.addFirst(effect);
        }
        // and the circle textures
        CircleTextures.warm(new ResourceLocation(id.m_135827_(), "textures/entity/circle/rim/" + id.m_135815_() + ".png"));
        CircleTextures.warm(new ResourceLocation(id.m_135827_(), "textures/entity/circle/seal/" + id.m_135815_() + ".png"));
    }

    /** watches the chat box for a typed {@code /cast <spell>} and moves that spell to the front. Only lines that
     changed are parsed. */
    private static void typed(Minecraft mc) {
        if (!(mc.f_91080_ instanceof ChatScreen chat)) return;
        String line = chatLine(chat);
        // lastChat persists after the chat closes, so reopening with the same text is not parsed
        // again until a reload clears it.
        if (line == null || line.equals(lastChat)) return;
        lastChat = line;
        String[] words = line.trim().split("\\s+");
        if (words.length < 2 || !words[0].equals("/cast")) return;
        // The spell name is lowercased and placed in the inkwright namespace: "/cast Foo" gives
        // inkwright:foo.
        ResourceLocation id = ResourceLocation.m_135820_("inkwright:" + words[1].toLowerCase(Locale.ROOT));
        if (id != null && ModSpells.all().containsKey(id)) front(id);
    }

    /** the chat screen's input box, found once by its type; if it cannot be read, the watcher stops */
    private static Field chatInput;
    private static boolean chatBroken;

    private static String chatLine(ChatScreen chat) {
        if (chatBroken) return null;
        try {
            if (chatInput == null) {
                // The first declared field of type EditBox is taken and cached for every later
                // call.
                for (Field field : ChatScreen.class.getDeclaredFields()) {
                    if (field.getType() == EditBox.class) {
                        field.setAccessible(true);
                        chatInput = field;
                        break;
                    }
                }
                // Sets chatBroken, so every later call returns null at once; this call returns
                // null too.
                if (chatInput == null) return (chatBroken = true) ? null : null;
            }
            Object box = chatInput.get(chat);
            return box == null ? null : ((EditBox) box).m_94155_();
        } catch (ReflectiveOperationException | RuntimeException unexpected) {
            chatBroken = true;
            return null;
        }
    }

    /** the figures on the hotbar and in the off hand */
    private static void held(Player player) {
        // Slots 0 to 8 of the inventory, then the off hand.
        for (int slot = 0; slot < 9; slot++) front(player.m_150109_().m_8020_(slot));
        front(player.m_21206_());
    }

    private static void front(ItemStack stack) {
        if (stack.m_41619_()) return;
        Spell spell = null;
        try {
            if (stack.m_41720_() instanceof CountersignedSheetItem) {
                spell = CountersignedSheetItem.spellOf(stack);
            } else if (stack.m_41720_() instanceof CopyistsFrameItem) {
                spell = CopyistsFrameItem.figureOf(stack);
            } else if (stack.m_41720_() instanceof RecutFrameItem) {
                spell = RecutFrameItem.figureOf(stack);
            }
        } catch (RuntimeException ignored) {
            spell = null;
        }
        if (spell != null) front(spell.id());
    }

    /** circles farther than this from the player are not counted as the player's own casts */
    private static final double OWN_CAST_RANGE = 6.0;

    /** the figure paths this player cast most recently, most recent first */
    private static final LinkedHashSet<String> RECENT_FIGURES = new LinkedHashSet<>();
    private static void readRecent() {
        if (recentRead) return;
        recentRead = true;
        try {
            Path file = recentFile();
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String path = line.trim();
                    // Blank lines and lines starting with # are skipped; duplicates collapse, and
                    // at most 24 paths are kept.
                    if (!path.isEmpty() && !path.startsWith("#") && RECENT_FIGURES.size() < RECENT) RECENT_FIGURES.add(path);
                }
            }
        } catch (IOException | RuntimeException ignored) {}
    }
    private static boolean recentRead;

    private static Path recentFile() { return FMLPaths.CONFIGDIR.get().resolve("inkwright-recent-figures.txt"); }

    /** a circle appearing near the player puts its figure at the top of the recent list */
    @SubscribeEvent
    public static void circleAppeared(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() || !(event.getEntity() instanceof MagicCircleEntity circle)) return;
        Player player = Minecraft.m_91087_().f_91074_;
        String id = circle.getSpellId();
        // Only circles within 6 blocks of the local player count as its own casts.
        if (player == null || id == null || id.isEmpty() || circle.m_20270_(player) > OWN_CAST_RANGE) return;
        ResourceLocation figure = ResourceLocation.m_135820_(id);
        if (figure == null || !"inkwright".equals(figure.m_135827_())) return;
        readRecent();
        String path = figure.m_135815_();
        // Nothing changes and nothing is written when this figure is already first.
        if (!RECENT_FIGURES.isEmpty() && RECENT_FIGURES.iterator().next().equals(path)) return; // already most recent
        RECENT_FIGURES.remove(path);
        List<String> order = new ArrayList<>();
        order.add(path);
        order.addAll(RECENT_FIGURES);
        RECENT_FIGURES.clear();
        // For example, with 24 remembered figures and a new one, 25 are collected and the oldest
        // is dropped.
        RECENT_FIGURES.addAll(order.subList(0, Math.min(RECENT, order.size())));
        writeRecent();
    }

    private static void writeRecent() {
        try {
            List<String> lines = new ArrayList<>();
            // The header starts with #, so readRecent skips it.
            lines.add("# The figures this player cast most recently, most recent first. Inkwright warms them first.");
            lines.addAll(RECENT_FIGURES);
            // The whole file is rewritten on each change.
            Files.write(recentFile(), lines, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {}
    }

    private static void enqueue(Deque<String> queue, String id) {
        // Only ids with an entry are queued, and only once per reload across all three queues.
        if (Effek.entry(id) != null && QUEUED.add(id)) queue.addLast(id);
    }

    private static boolean loadNext(boolean tail) {
        Deque<String> from;
        do {
            // the tail only loads while EffekKeep has room
            from = !FRONT.isEmpty() ? FRONT
                : !SHARED.isEmpty() ? SHARED
                : tail && !TAIL.isEmpty() && EffekKeep.room() ? TAIL : null;
            if (from == null) return false;
        } while (!load(from.pollFirst()));
        return true;
    }

    /** loads one effect; false when it is unknown, already loaded or fails */
    private static boolean load(String id) {
        try {
            Effek.Entry entry = Effek.entry(id);
            EffectHolder holder = entry == null ? null : EffectRegistry.get(entry.resource());
            // A holder that lazyGet() already reports as non-empty is skipped without being
            // counted.
            if (holder == null || !holder.lazyGet().isEmpty()) return false;
            holder.load();
            loadedCount++;
            return true;
        } catch (RuntimeException unusable) {
            return false;
        }
    }

    private static void reset() {
        // The loaded count, the recent figures, the ranked list and the cached chat field survive
        // a reload.
        EffekKeep.reset();
        FRONT.clear();
        SHARED.clear();
        TAIL.clear();
        QUEUED.clear();
        FRONTED.clear();
        sharedQueued = false;
        recentQueued = false;
        knownQueued = List.of();
        announced = false;
        lastChat = "";
        DRAWN.clear();
        rankedFor = List.of();
        ranking = null;
        applied = null;
        sentUntil = 0L;

        CircleTextures.forget();
        EffekMarks.resourceReloaded();
    }

    // a resource reload starts the warm over
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> reset());
        }
    }

    private static final boolean RANK = KNOWN && !OLD_PLAN && !"off".equals(System.getProperty("inkwright.warmRank", "on"));
    private static Set<String> ranked;

    /** the effect ids listed in {@code _warm.txt} (first tab-separated column), in file order; read once */
    static Set<String> ranked() {
        // Read once per session from the class path, not again on reload.
        if (ranked == null) {
            LinkedHashSet<String> out = new LinkedHashSet<>();
            if (RANK) {
                try (InputStream in = EffekWarm.class.getResourceAsStream("/assets/inkwright/effeks/_warm.txt")) {
                    if (in != null) {
                        // Lines split on \n; a trailing \r is removed by trim().
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            String id = line.split("\t", 2)[0].trim();
                            if (!id.isEmpty() && !id.startsWith("#")) out.add(id);
                        }
                    }
                } catch (IOException bad) {
                    LOGGER.warn("Inkwright: the ranked warm list could not be read: {}", bad.toString());
                }
            }
            ranked = Collections.unmodifiableSet(out);
        }
        return ranked;
    }

    /** circle textures warmed together with the shared set */
    private static final String[] CIRCLE_PARTS = {"bearing_bolt", "bearing_ray", "bearing_self", "bearing_sigil", "bearing_touch", "bearing_zone", "column", "practice_circle", "temper_amplify", "temper_chain", "temper_delay", "temper_extend", "temper_quiet", "temper_split", "verb_bind", "verb_kindle", "verb_mend", "verb_move", "verb_reveal", "verb_sever", "verb_unmake", "verb_ward"};

    static boolean shared(String id) {
        return sharedFamily(id) || ranked().contains(id);
    }

    /** effect families used by more than one spell */
    private static boolean sharedFamily(String id) {
        return id.startsWith("flame_") || id.startsWith("mburst_") || id.startsWith("mring_")
                || id.startsWith("mfracture_") || id.startsWith("msmoke_") || id.startsWith("marc_")
                || id.startsWith("mhaze_") || id.startsWith("mscorch_") || id.startsWith("nova_")
                || id.startsWith("blade_") || id.startsWith("orbhalo_") || id.startsWith("orbpetals_")
                || id.startsWith("orbweave_") || id.startsWith("orbswell_") || id.startsWith("orbteeth_")
                || id.startsWith("stain_splash_") || id.equals("bind_ring") || id.equals("mend_band")
                || id.equals("move_streak") || id.equals("long_cry_rings") || id.startsWith("leaf_close_");
    }
}

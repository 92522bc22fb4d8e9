package dev.evrevik.inkwright.common.meditation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Riddles asked of a player in the mind space.
 *
 * <p>The answer is read off the player's next chat line rather than entered as a command. It is
 * lower-cased, stripped of anything but letters and spaces, trimmed, a leading article allowed,
 * and accepted when it matches any of the riddle's listed answers. A right answer opens the door
 * of the player's room.
 *
 * <p>State is per player and clears on logout, so a riddle is asked afresh after a relog.
 */
public final class Riddles {
    private Riddles() {
    }

    /** A riddle: its translation key and the set of answers (lower-cased) accepted for it. */
    private record Riddle(String key, Set<String> answers) {
    }

    /** The pool of riddles. */
    private static final List<Riddle> POOL = List.of(
            new Riddle("ink", Set.of("ink")),
            new Riddle("chalk", Set.of("chalk", "stylus")),
            new Riddle("circle", Set.of("circle", "ring", "hoop")),
            new Riddle("name", Set.of("name", "your name", "my name")),
            new Riddle("hole", Set.of("hole", "pit", "grave")),
            new Riddle("door", Set.of("door", "doorway", "gate")),
            new Riddle("vessel", Set.of("vessel", "cup", "bowl", "bottle", "jar")),
            new Riddle("shadow", Set.of("shadow")),
            new Riddle("silence", Set.of("silence", "quiet")),
            new Riddle("book", Set.of("book", "a page", "page")));

    /** The riddle currently asked of each player: an index into {@link #POOL}. */
    private static final Map<UUID, Integer> ASKED = new HashMap<>();

    /**
     * Asks the player a riddle if they have none pending, else asks the pending one again. The
     * riddle is picked from the player's id and the given visit number.
     */
    public static void ask(ServerPlayer player, long visit) {
        // A pending riddle keeps its index whatever the visit number, so only the first ask picks
        // one. The cast keeps the low 32 bits, and floorMod keeps the result in 0 to POOL.size() -
        // 1 even when it is negative: -3 gives 7 with ten riddles.
        int index = ASKED.computeIfAbsent(player.m_20148_(),
                id -> Math.floorMod((int) (id.getMostSignificantBits() ^ visit), POOL.size()));
        Riddle riddle = POOL.get(index);
        player.m_5661_(Component.m_237115_("riddle.inkwright." + riddle.key())
                .m_130940_(ChatFormatting.WHITE), false);
        player.m_5661_(Component.m_237115_("message.inkwright.riddle.prompt")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
    }

    /** Whether the player has a riddle pending an answer. */
    public static boolean pending(ServerPlayer player) {
        return ASKED.containsKey(player.m_20148_());
    }

    /**
     * Drops the pending riddle, so the next ask picks afresh from the visit number.
     */
    public static void clear(ServerPlayer player) {
        ASKED.remove(player.m_20148_());
    }

    /** The normalised form of an answer: lower-case letters and spaces, trimmed, an article stripped. */
    private static String normalise(String raw) {
        // The text is trimmed before the strip and again after it, so "  The Ink! " becomes "the
        // ink" and then "ink". Digits and accented letters are dropped as well.
        String text = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", "");
        // Articles are tried in this order, each at most once, against the text left by the
        // previous one.
        for (String article : new String[]{"the ", "a ", "an "}) {
            if (text.startsWith(article)) {
                text = text.substring(article.length());
            }
        }
        return text.trim();
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Hooks {
        private Hooks() {
        }

        /**
         * In the mind space, a pending player's next chat line is their answer: it is cancelled
         * from chat and checked.
         */
        @SubscribeEvent
        public static void onChat(ServerChatEvent event) {
            ServerPlayer player = event.getPlayer();
            // Chat outside the mind space, or from a player with nothing pending, passes through
            // untouched.
            if (player == null || !Riddles.pending(player) || !MindSpace.isMind(player.m_9236_())) {
                return;
            }
            // The line is cancelled before any check, so even a line that matches nothing never
            // reaches other players.
            event.setCanceled(true);
            String said = Riddles.normalise(event.getRawText());
            Integer index = Riddles.ASKED.get(player.m_20148_());
            // The entry is read again after the pending check. If it is gone by now, the line
            // stays swallowed and no verdict is sent.
            if (index == null) {
                return;
            }
            // The verdict is worked out here, and only its result is carried into the task.
            boolean right = Riddles.POOL.get(index).answers().contains(said);
            // The verdict is given on the server thread.
            player.f_8924_.execute(() -> {
                if (right) {
                    solved(player);
                } else {
                    player.m_5661_(Component.m_237115_("message.inkwright.riddle.wrong")
                            .m_130940_(ChatFormatting.DARK_GRAY), false);
                }
            });
        }

        /** The right answer: the riddle is cleared and the door of the player's room opens. */
        private static void solved(ServerPlayer player) {
            // Cleared first, so the riddle is spent even when the player is not in a ServerLevel
            // and no door opens.
            Riddles.clear(player);
            if (player.m_9236_() instanceof ServerLevel level) {
                BlockPos room = MindArchive.origin(player.m_20148_());
                MindArchive.openDoor(level, room);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.BLOCKS, 0.5F, 1.2F);
                player.m_5661_(Component.m_237115_("message.inkwright.riddle.right")
                        .m_130940_(ChatFormatting.WHITE), false);
            }
        }

        /**
         * Logging out forgets the riddle, so after a relog one is asked again, possibly a
         * different one.
         */
        @SubscribeEvent
        public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            Riddles.ASKED.remove(event.getEntity().m_20148_());
        }

        /** No riddle outlives the server. */
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            Riddles.ASKED.clear();
        }
    }
}

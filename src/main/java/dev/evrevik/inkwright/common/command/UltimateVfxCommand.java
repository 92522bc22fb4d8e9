/*
 * Lets a player preview a study's effects on the ground 42 blocks ahead without touching the
 * world. begin() plays the study's hold effect and keeps one Preview per player UUID in the static
 * ACTIVE map. The end-of-tick handler switches a preview to its release once its deadline passes.
 * It drops the preview after the release period, or at once if the owner leaves, changes level or
 * moves more than 160 blocks away. finish() lets the owner release early or clear right away.
 * Server shutdown stops every preview and empties the map.
 */
package dev.evrevik.inkwright.common.command;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operator preview for the ultimate visual effects, played on the ground ahead of the issuing
 * player. Each preview holds, optionally plays its ending, and then expires on its own.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class UltimateVfxCommand {
    /**
     * key is the subcommand literal and title is used in the feedback text. hold and release name
     * effects, and a null release means the study has no ending effect.
     */
    private record Study(String key, String title, String hold, String release) {}

    /**
     * Each entry becomes a literal subcommand, and four of the eight have no release. The help
     * text under the bare command lists these keys by hand, so both places must change together.
     */
    private static final List<Study> STUDIES = List.of(
        new Study("last_weight", "The Last Weight", "ultimate_last_weight", "ultimate_last_weight_release"),
        new Study("upside_world", "The Upside of the World", "ultimate_gravity_inversion", null),
        new Study("solar_crucible", "The Sun in the Crucible", "ultimate_solar_crucible", "ultimate_solar_crucible_release"),
        new Study("inherited_arsenal", "The Inherited Arsenal", "ultimate_inherited_arsenal", null),
        new Study("equal_opposite", "The Equal and Opposite", "ultimate_equal_opposite",
            "ultimate_equal_opposite_release"),
        new Study("buried_thunder", "The Buried Thunder", "ultimate_buried_thunder",
            "ultimate_buried_thunder_release"),
        new Study("world_section", "The World's Cross Section", "ultimate_world_section", null),
        new Study("thirty_hands", "The Thirty Hands", "ultimate_thirty_hands", null));

    /**
     * Holds at most one preview per player, because begin() replaces the earlier one.
     */
    private static final Map<UUID, Preview> ACTIVE = new HashMap<>();
    /**
     * The feedback text in begin() hardcodes "12 seconds", so changing this value also means
     * changing that text.
     */
    private static final int HOLD_TICKS = 240;      // 12 seconds.
    private static final int RELEASE_TICKS = 160;   // 8 seconds.
    /**
     * A cap across all players, and the refusal message spells it out as "Two".
     */
    private static final int MAX_PREVIEWS = 2;

    private static final class Preview {
        final ServerLevel level;
        final Study study;
        final Vec3 at;
        final Vec3 forward;
        final int handle;
        /**
         * Absolute game time at which the current stage ends, compared in the tick handler.
         */
        long until;
        boolean released;

        Preview(ServerPlayer player, Study study, Vec3 at, Vec3 forward) {
            this.level = player.m_284548_();
            this.study = study;
            this.at = at;
            this.forward = forward;
            this.handle = Sfx.handleFor(player, "ultimate-vfx-preview");
            // For example, a game time of 1000 gives a hold deadline of 1240.
            this.until = level.m_46467_() + HOLD_TICKS;
        }

        void release() {
            // Guarded so a second release neither restarts the ending nor extends the deadline
            // again.
            if (released) return;
            Sfx.vfxStop(level, at, study.hold(), handle);
            if (study.release() != null) Sfx.vfx(level, study.release(), at, forward, 1F, handle);
            released = true;
            // Studies without a release effect still wait these 160 ticks before removal, so an
            // untouched preview lasts 240 + 160 = 400 ticks.
            this.until = level.m_46467_() + RELEASE_TICKS;
        }

        void stop() {
            // Called on every removal path, and it also kills the release effect in case it is
            // playing.
            Sfx.vfxStop(level, at, study.hold(), handle);
            if (study.release() != null) Sfx.vfxKill(level, at, study.release(), handle);
        }
    }

    private UltimateVfxCommand() {}

    @SubscribeEvent
    public static void registerUltimateVfxPreview(RegisterCommandsEvent event) {
        // The bare command only prints usage.
        var branch = Commands.m_82127_("ultimatevfx")
            .requires(source -> source.m_6761_(2))
            .executes(context -> {
                context.getSource().m_288197_(() -> Component.m_237113_("Visual previews only: "
                        + "last_weight, upside_world, solar_crucible, inherited_arsenal, "
                        + "equal_opposite, buried_thunder, world_section, thirty_hands. "
                        + "Use release for the ending, or clear to stop your preview."), false);
                return 1;
            })
            .then(Commands.m_82127_("release").executes(context -> finish(context.getSource(), true)))
            .then(Commands.m_82127_("clear").executes(context -> finish(context.getSource(), false)));
        for (Study study : STUDIES) {
            // Each lambda captures its own loop variable, so every literal starts its own study.
            branch.then(Commands.m_82127_(study.key())
                .executes(context -> begin(context.getSource(), study)));
        }
        event.getDispatcher().register(Commands.m_82127_("inkwright").then(branch));
    }

    private static int begin(CommandSourceStack source, Study study) throws CommandSyntaxException {
        // Declared to throw CommandSyntaxException, which this method does not catch and leaves to
        // Brigadier to report.
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        // A player who already has a preview bypasses the cap because it will be replaced. With
        // two others active, a third player is refused.
        if (!ACTIVE.containsKey(player.m_20148_()) && ACTIVE.size() >= MAX_PREVIEWS) {
            source.m_81352_(Component.m_237113_("Two ultimate previews are already active. "
                + "Let one finish first."));
            return 0;
        }
        // Both effects are checked before anything is placed or replaced, so a missing asset
        // leaves any current preview running.
        if (Effek.entry(study.hold()) == null || (study.release() != null && Effek.entry(study.release()) == null)) {
            source.m_81352_(Component.m_237113_("The compiled assets for this study are not installed."));
            return 0;
        }

        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down flattens to near-zero length, for example look (0,1,0) gives
        // (0,0,0) with squared length 0 below 1e-5, so a direction built from the yaw is used
        // instead.
        Vec3 forward = flat.m_82556_() < 1.0E-5 ? Vec3.m_82498_(0.0F, player.m_146908_()) : flat.m_82541_();
        Vec3 ahead = player.m_20182_().m_82549_(forward.m_82490_(42));
        BlockPos column = BlockPos.m_274446_(ahead);
        // Checked before the heightmap read so the column is never sampled in an unloaded area.
        if (!level.m_46805_(column)) {
            source.m_81352_(Component.m_237113_("Move closer to loaded open ground before previewing."));
            return 0;
        }
        int floor = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_());
        // Centres the effect in the block column and lifts it slightly above the surface.
        Vec3 at = new Vec3(column.m_123341_() + 0.5, floor + 0.05, column.m_123343_() + 0.5);

        Preview old = ACTIVE.remove(player.m_20148_());
        // The old preview is stopped before the new one is stored and played, so the two never
        // overlap.
        if (old != null) old.stop();
        Preview preview = new Preview(player, study, at, forward);
        ACTIVE.put(player.m_20148_(), preview);
        Sfx.vfx(level, study.hold(), at, forward, 1F, preview.handle);
        source.m_288197_(() -> Component.m_237113_(study.title() + " — visual preview, 42 blocks ahead. "
            + "Holds for 12 seconds, then ends. No damage, gravity or block changes. "
            + "/inkwright ultimatevfx release or clear."), false);
        return 1;
    }

    private static int finish(CommandSourceStack source, boolean release) throws CommandSyntaxException {
        // Declared to throw CommandSyntaxException; a source that is not a player does not get
        // past this lookup.
        UUID owner = source.m_81375_().m_20148_();
        Preview preview = ACTIVE.get(owner);
        if (preview == null) {
            source.m_81352_(Component.m_237113_("You have no active ultimate preview."));
            return 0;
        }
        // Release keeps the entry so the tick handler removes it after RELEASE_TICKS. Clear
        // removes it at once. Repeating release still reports "Playing the ending." but changes
        // nothing.
        if (release) preview.release();
        else {
            preview.stop();
            ACTIVE.remove(owner);
        }
        source.m_288197_(() -> Component.m_237113_(release ? "Playing the ending." : "Your preview is fading out."), false);
        return 1;
    }

    @SubscribeEvent
    public static void tickUltimateVfxPreviews(TickEvent.ServerTickEvent event) {
        // Returning early outside the END phase limits the work to one pass per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Entries are removed through the iterator, which lets the map shrink during the loop
        // without a ConcurrentModificationException.
        var players = ACTIVE.entrySet().iterator();
        while (players.hasNext()) {
            var entry = players.next();
            Preview preview = entry.getValue();
            /* Expire when the owner is gone, has changed level or has moved out of range. */
            ServerPlayer owner = preview.level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (owner == null || owner.m_284548_() != preview.level
                    || owner.m_20182_().m_82557_(preview.at) > 160.0 * 160.0) {
                preview.stop();
                players.remove();
            } else if (preview.level.m_46467_() >= preview.until) {
                // A hold that runs out moves to its release with a new deadline. A release that
                // runs out is stopped and removed.
                if (preview.released) {
                    preview.stop();
                    players.remove();
                } else preview.release();
            }
        }
    }

    @SubscribeEvent
    public static void clearUltimateVfxOnServerStop(ServerStoppingEvent event) {
        // Effects are stopped first because clearing the map alone would leave them playing.
        ACTIVE.values().forEach(Preview::stop);
        ACTIVE.clear();
    }
}

package dev.evrevik.inkwright.common.injury;

import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.item.SeveredLimbItem;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Making Whole spell: at its climax a severed limb lying near the centre is consumed and regrown
 * on its owner, who must be alive and nearby. The regrowth is then accompanied by scheduled sound
 * cues for the bone, the muscle and the sealed limb.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class MakingWhole {

    private MakingWhole() {}

    /** The spell id path this class handles. */
    public static final String PATH = "making_whole";

    /** Ticks from the climax until the regrown limb is sealed. */
    public static final int REGROW_TICKS = 160;

    /** Fractions of the regrowth at which the bone and muscle cues play. */
    public static final float BONE_END = 0.35f;
    public static final float MUSCLE_END = 0.75f;

    /** How far from the centre an offering may lie (blocks). */
    public static final double SACRIFICE_REACH = 1.5;
    /** How far from the centre the limb's owner may be (blocks). */
    public static final double OWNER_REACH = 8.0;

    /** A scheduled sound cue for an owner whose limb is regrowing. */
    private record Cue(ResourceKey<Level> dimension, UUID owner, long due, Stage stage) {}

    private enum Stage { BONE, MUSCLE, SEALED }

    /**
     * This list is shared across all levels. climax() adds to it, the server tick drains it, and
     * it is cleared when the server stops.
     */
    private static final List<Cue> CUES = new ArrayList<>();

    public record Sacrifice(Entity vessel, ServerPlayer owner, Limb limb) {}

    public static boolean is(@Nullable Spell spell) {
        return spell != null && PATH.equals(spell.id().m_135815_());
    }

    /**
     * The offering: a severed limb, dropped as an item or lying as an entity near {@code centre}, whose
     * owner is alive within {@link #OWNER_REACH}, still missing that limb and has not had it wrought.
     * Null when there is none.
     */
    @Nullable
    public static Sacrifice findSacrifice(ServerLevel level, Vec3 centre) {
        // The search area is a cube 3 blocks across, so a corner lies farther than 1.5 blocks from
        // the centre.
        AABB area = new AABB(centre, centre).m_82400_(SACRIFICE_REACH);
        List<Entity> candidates = new ArrayList<>();
        // Dropped items are checked before severed-limb entities. The first candidate that
        // qualifies wins, and the rest are left untouched.
        candidates.addAll(level.m_6443_(ItemEntity.class, area,
                item -> item.m_32055_().m_41720_() instanceof SeveredLimbItem));
        candidates.addAll(level.m_45976_(SeveredLimbEntity.class, area));
        for (Entity vessel : candidates) {
            UUID owner;
            Limb limb;
            if (vessel instanceof ItemEntity item) {
                owner = SeveredLimbItem.ownerOf(item.m_32055_());
                limb = SeveredLimbItem.limbOf(item.m_32055_());
            } else {
                SeveredLimbEntity basin = (SeveredLimbEntity) vessel;
                owner = basin.ownerId();
                limb = basin.limb();
            }
            if (owner == null) continue;
            // Squared distances are compared to avoid a square root, so a reach of 8 becomes 64.
            if (!(level.m_46003_(owner) instanceof ServerPlayer player) || !player.m_6084_()
                    || player.m_20182_().m_82557_(centre) > OWNER_REACH * OWNER_REACH) continue;
            Limbs limbs = player.getCapability(Limbs.LIMBS).orElse(null);
            // Passing this check guarantees the regrowth has a lost, unwrought limb to act on.
            if (limbs == null || limbs.isWrought(limb) || !limbs.has(limb)) continue;
            return new Sacrifice(vessel, player, limb);
        }
        return null;
    }

    /**
     * Execute the climax: spend the offering, regrow the limb and schedule the sound cues. Returns
     * false when no offering is found, in which case the performer is told, or when the regrowth fails.
     */
    public static boolean climax(ServerLevel level, Player performer, Vec3 centre) {
        Sacrifice fodder = findSacrifice(level, centre);
        if (fodder == null) {
            if (performer instanceof ServerPlayer self) {
                self.m_5661_(Component.m_237115_("message.inkwright.making_whole.vanished")
                        .m_130940_(ChatFormatting.GRAY), false);
            }
            return false;
        }
        // The offering is spent before regrow() is tried. If regrowth then fails, the item or
        // entity is still consumed.
        if (fodder.vessel() instanceof ItemEntity item) {
            item.m_32055_().m_41774_(1);
            // A stack of several limbs loses only one of them; the item entity is removed only
            // when the stack is empty.
            if (item.m_32055_().m_41619_()) item.m_146870_();
        } else {
            fodder.vessel().m_146870_();
        }

        ServerPlayer owner = fodder.owner();
        if (!LimbEvents.regrow(owner, fodder.limb())) return false;

        // The performer gets this message only when someone else's limb was regrown.
        if (performer instanceof ServerPlayer author && author != owner) {
            author.m_5661_(Component.m_237110_("message.inkwright.making_whole.author",
                    owner.m_5446_(), Component.m_237115_(fodder.limb().translationKey()))
                    .m_130940_(ChatFormatting.GRAY), false);
        }

        long now = level.m_46467_();
        // With 160 ticks the cues fall at now + 56 (bone), now + 120 (muscle) and now + 160
        // (sealed).
        CUES.add(new Cue(level.m_46472_(), owner.m_20148_(), now + Math.round(REGROW_TICKS * BONE_END), Stage.BONE));
        CUES.add(new Cue(level.m_46472_(), owner.m_20148_(), now + Math.round(REGROW_TICKS * MUSCLE_END), Stage.MUSCLE));
        CUES.add(new Cue(level.m_46472_(), owner.m_20148_(), now + REGROW_TICKS, Stage.SEALED));
        return true;
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Cues are handled once per tick, in the END phase, and the pass is skipped when none are
        // pending.
        if (event.phase != TickEvent.Phase.END || CUES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        CUES.removeIf(cue -> {
            ServerLevel level = server.m_129880_(cue.dimension());
            // A cue whose dimension is no longer loaded is dropped without playing.
            if (level == null) return true;
            // Due time is measured against the cue's own level clock, which is the clock that
            // produced now in climax().
            if (level.m_46467_() < cue.due()) return false;
            // An owner who is missing or dead still has the cue removed, but no sound plays.
            if (level.m_46003_(cue.owner()) instanceof ServerPlayer player && player.m_6084_()) {
                play(level, player, cue.stage());
            }
            return true;   // fired or irrecoverable — either way, gone
        });
    }

    private static void play(ServerLevel level, ServerPlayer player, Stage stage) {
        // The sound plays at about chest height, 0.7 of the player's height above their feet.
        Vec3 at = player.m_20182_().m_82520_(0, player.m_20206_() * 0.7, 0);
        BlockPos point = BlockPos.m_274446_(at);
        switch (stage) {
            case BONE -> level.m_5594_(null, point, SoundEvents.f_11708_,
                    SoundSource.PLAYERS, 0.9f, 1.25f);
            case MUSCLE -> level.m_5594_(null, point, SoundEvents.f_12392_,
                    SoundSource.PLAYERS, 0.9f, 0.75f);
            case SEALED -> level.m_5594_(null, point, SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 0.8f, 1.0f);
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        CUES.clear();   // pending cues do not outlive the server
    }
}

package dev.evrevik.inkwright.common.spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.GrindstoneEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Watches for deeds that mirror what a spell does, and teaches that spell to the player who did them. Each spell is
 * learned once, announced with a chime and a message naming it.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Insights {
    /**
     * Every handler here is static; this class is never instantiated.
     */
    private Insights() {}

    // --- The last blow, for Stillwater -------------------------------------------------------------------------------

    private record LastBlow(UUID attacker, long gameTime) {}
    /**
     * Only the latest blow per player is kept, overwritten on every hit, and entries last until
     * the server stops.
     */
    private static final Map<UUID, LastBlow> lastBlows = new HashMap<>();
    /** Ticks within which blows from two different attackers teach Still Water. */
    private static final int MOBBED_WINDOW = 100;
    /** Dot product of the victim's facing and the direction to the attacker below which the attacker is behind. */
    private static final double BEHIND_DOT = -0.25;

    // --- Thresholds for the individual insights ----------------------------------------------------------------------

    /** Minimum distance of an arrow kill that teaches Thrust. */
    public static final double THRUST_RANGE = 16.0;

    /** Height in the Overworld, under open sky, that teaches Survey. */
    public static final int SURVEY_HEIGHT = 160;
    /** Fall distance at which a fall starts being tracked for Step. */
    public static final float STEP_FALL = 12f;
    /** Health at or below which a player counts as wounded, for Field Dressing. */
    public static final float LOW_HEALTH = 4f;
    /** Minimum distance to a creature in sight, for Sightline. */
    public static final double SIGHT_RANGE = 64.0;
    /** How far the sightline ray reaches. */
    private static final double SIGHT_REACH = 256.0;
        /** Victims struck in a single sword sweep that teach Cleave. */
        public static final int CLEAVE_COUNT = 3;
    /** Minimum distance of a burning or fireball shot that teaches Emberbolt. */
    public static final double EMBER_RANGE = 8.0;

        /** One tick's sword sweep, and who it struck. */
        private record Sweep(long gameTime, Set<UUID> struck) {}
        private static final Map<UUID, Sweep> sweeps = new HashMap<>();
        /** Tracked falls, mapped to whether fall damage was taken during them. */
        private static final Map<UUID, Boolean> falling = new HashMap<>();
        /** Players who dropped to low health and have not yet healed to full. */
        private static final Set<UUID> wounded = new HashSet<>();

    // --------------------------------------------------------------------------------- detection

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;

        // A blade spell's blow that fells a victim from full health in one stroke teaches the Light of the Blade.
        Spell casting = SubArts.casting();
        ServerPlayer casterNow = SubArts.caster();
        // Both lessons need an active cast, and a blow the caster takes themselves never counts.
        if (casting != null && casterNow != null && victim != casterNow) {
            boolean byTheEdge = casting == ModSpells.SLICE || casting == ModSpells.THRUST
                    || casting == ModSpells.CLEAVE || casting == ModSpells.BLINDSIDE;
            // The victim must be at full health and the blow must be at least its current health:
            // a victim at 20 of 20 taking 20 teaches, but one at 19 of 20 does not.
            if (byTheEdge && victim.m_21223_() >= victim.m_21233_()
                    && event.getAmount() >= victim.m_21223_()) {
                teach(casterNow, ModSpells.LIGHT_OF_THE_BLADE);
            }
            // Striking a mob whose attention is on someone else teaches the feint.
            if (victim instanceof Mob struck && struck.m_5448_() != null && struck.m_5448_() != casterNow) {
                teach(casterNow, ModSpells.FEINT);
            }
        }

        if (victim instanceof ServerPlayer player && event.getSource().m_7639_() instanceof LivingEntity attacker
                && attacker != player) {
            // Taking a living attacker's blow under the effect, while knowing Turning, teaches the Returning Stream.
            if (player.m_21023_(MobEffects.f_19606_) && knows(player, ModSpells.TURNING)) {
                teach(player, ModSpells.RETURNING_STREAM);
            }

            // Still Water — two different attackers within the window. The first blow only remembers.
            long now = player.m_284548_().m_46467_();
            LastBlow last = lastBlows.get(player.m_20148_());
            // The window is inclusive: blows 100 ticks apart teach, 101 do not. Two blows from the
            // same attacker never teach.
            if (last != null && !last.attacker().equals(attacker.m_20148_())
                    && now - last.gameTime() <= MOBBED_WINDOW) {
                teach(player, ModSpells.STILL_WATER);
            }
            // Stored after the comparison so the current blow is checked against the previous one.
            // Because every blow overwrites, the sequence A, A, B counts from the second A's time.
            lastBlows.put(player.m_20148_(), new LastBlow(attacker.m_20148_(), now));
        }

            /* Sword blows a player lands in the same tick are one sweep; a sweep that strikes enough victims
             * teaches the cleave.
             */
            if (event.getSource().m_276093_(DamageTypes.f_268464_)
                    && event.getSource().m_7640_() instanceof ServerPlayer swung
                    && victim != swung && !(victim instanceof ArmorStand)
                    && swung.m_21205_().m_41720_() instanceof SwordItem) {
                long now = swung.m_284548_().m_46467_();
                Sweep sweep = sweeps.get(swung.m_20148_());
                // A sweep lasts one game tick; the first sword hit in a new tick discards the old
                // set.
                if (sweep == null || sweep.gameTime() != now) {
                    sweep = new Sweep(now, new HashSet<>());
                    sweeps.put(swung.m_20148_(), sweep);
                }
                // The set drops a victim struck twice in the same tick, so three distinct victims
                // are needed.
                sweep.struck().add(victim.m_20148_());
                // Hits past the third call teach again, but teach only announces a spell the
                // player did not already know.
                if (sweep.struck().size() >= CLEAVE_COUNT) teach(swung, ModSpells.CLEAVE);
            }
            // The bolt must be burning or a hurting projectile. Distance is measured from where
            // the shooter stands when it lands, not from where it was fired.
            if (event.getSource().m_7639_() instanceof ServerPlayer shooter && victim != shooter
                    && event.getSource().m_7640_() instanceof Projectile bolt
                    && (bolt.m_6060_() || bolt instanceof AbstractHurtingProjectile) && !victim.m_5825_()
                    && shooter.m_20270_(victim) >= EMBER_RANGE) {
                teach(shooter, ModSpells.EMBERBOLT);
            }

            // Fall damage taken during a tracked fall spoils the Step lesson for that fall.
            if (victim instanceof ServerPlayer faller && event.getSource().m_269533_(DamageTypeTags.f_268549_)
                    && falling.containsKey(faller.m_20148_())) {
                falling.put(faller.m_20148_(), true);
            }

        // Blindside: a direct blow struck from behind the victim.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker
                && attacker == event.getSource().m_7640_() && victim != attacker
                && isBehind(attacker, victim)) {
            teach(attacker, ModSpells.BLINDSIDE);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        // Cleared on death so that respawning at full health does not count as healing and an
        // unfinished fall does not teach Step.
        if (victim instanceof ServerPlayer gone) {
            wounded.remove(gone.m_20148_());
            falling.remove(gone.m_20148_());
        }
        // The range is measured between shooter and victim at the moment of death.
        if (event.getSource().m_7640_() instanceof AbstractArrow
                && event.getSource().m_7639_() instanceof ServerPlayer shooter
                && victim != shooter && shooter.m_20270_(victim) >= THRUST_RANGE) {
            teach(shooter, ModSpells.THRUST);
        }
    }

    /** Turning, learned from a shield block that stopped at least as much damage as the holder's health and
     *  absorption together. */
    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getBlockedDamage() >= player.m_21223_() + player.m_6103_()) {
            teach(player, ModSpells.TURNING);
        }
    }

    /** Cobbling, learned from repairing a damaged item at an anvil. */
    @SubscribeEvent
    public static void onAnvilRepair(AnvilRepairEvent event) {
        ItemStack left = event.getLeft();
        if (event.getEntity() instanceof ServerPlayer player && left.m_41763_() && left.m_41768_()
                && event.getOutput().m_41773_() < left.m_41773_()) {
            teach(player, ModSpells.COBBLING);
        }
    }

    /** Cobbling, learned from combining two damageable items of the same kind at a grindstone. */
    @SubscribeEvent
    public static void onGrindstoneTake(GrindstoneEvent.OnTakeItem event) {
        ItemStack top = event.getTopItem();
        ItemStack bottom = event.getBottomItem();
        if (top.m_41619_() || bottom.m_41619_() || !top.m_150930_(bottom.m_41720_()) || !top.m_41763_()) return;
        // The event does not name the taker, so find the player whose open grindstone holds these stacks.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Stacks are compared by identity, so a player whose grindstone holds equal but separate
        // stacks does not match.
        for (ServerPlayer smith : server.m_6846_().m_11314_()) {
            if (smith.f_36096_ instanceof GrindstoneMenu grind
                    && grind.m_38853_(0).m_7993_() == top && grind.m_38853_(1).m_7993_() == bottom) {
                teach(smith, ModSpells.COBBLING);
            }
        }
    }

    // --------------------------------------------------------------------------------- use on a block: fire

    /** A flint-and-steel use on a block, noted so a later tick can check whether it lit a campfire or set fire
     *  beside the block. */
    private record Strike(BlockPos spot, BlockPos beside,
            boolean wasLit, boolean hadKin, long gameTime) {}
    /**
     * One pending strike per player; a second use before the next tick replaces the first.
     */
    private static final Map<UUID, Strike> strikes = new HashMap<>();

    /** Whether this block state is a lit campfire. */
    private static boolean lit(BlockState state) {
        return state.m_60734_() instanceof CampfireBlock
                && state.m_61143_(CampfireBlock.f_51227_);
    }

    @SubscribeEvent
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getItemStack().m_41720_() instanceof FlintAndSteelItem)) return;
        BlockPos spot = event.getPos();
        // With no face given, the block above is used.
        BlockPos beside = spot.m_121945_(event.getFace() == null
                ? Direction.UP : event.getFace());
        // The state before the use is recorded so a campfire or fire that was already there
        // teaches nothing.
        strikes.put(player.m_20148_(), new Strike(spot, beside,
                lit(event.getLevel().m_8055_(spot)),
                event.getLevel().m_8055_(beside).m_60734_() instanceof BaseFireBlock,
                event.getLevel().m_46467_()));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Without the phase check the body would run twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player) || !player.m_6084_()) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        UUID id = player.m_20148_();

        Strike strike = strikes.get(id);
        // Waits at least one tick so the block change from the use has landed. The strike is
        // removed whatever the outcome, so each use is judged once.
        if (strike != null && now > strike.gameTime()) {
            strikes.remove(id);
            boolean kindled = !strike.wasLit()
                    && lit(level.m_8055_(strike.spot()));
            boolean burned = !strike.hadKin()
                    && level.m_8055_(strike.beside()).m_60734_()
                    instanceof BaseFireBlock;
            if (kindled || burned) {
                teach(player, ModSpells.STRIKING);
            }
        }

            // Step: a long fall that ends without fall damage, while not flying or gliding.
            if (player.f_19789_ >= STEP_FALL) {
                // putIfAbsent keeps a true mark set by fall damage earlier in the same fall.
                falling.putIfAbsent(id, false);
            } else if (player.f_19789_ <= 0 && falling.containsKey(id)) {
                boolean hard = falling.remove(id);
                if (!hard && !player.m_150110_().f_35935_ && !player.m_21255_()) {
                    teach(player, ModSpells.STEP);
                }
            }

            // The slower checks run once every ten ticks, staggered by player. Field Dressing: healed back to full
            // after dropping to low health.
            if (now % 10 != (id.hashCode() & 7)) return;
            // Hysteresis: a player is marked at 4 or less and taught only on reaching maximum
            // health. Health in between leaves the mark unchanged.
            if (player.m_21223_() <= LOW_HEALTH) {
                wounded.add(id);
            } else if (player.m_21223_() >= player.m_21233_() && wounded.remove(id)) {
                teach(player, ModSpells.FIELD_DRESSING);
            }

        // Survey: high up in the Overworld, under open sky.
        if (level.m_46472_() == Level.f_46428_
                && player.m_20186_() >= SURVEY_HEIGHT
                && level.m_45527_(player.m_20183_().m_7494_())) {
            teach(player, ModSpells.SURVEY);
        }

        // Sightline: a distant creature in plain line of sight.
        if (player.m_150108_()
                && sightsACreature(level, player)) {
            teach(player, ModSpells.SIGHTLINE);
        }
    }

    /** Whether a living creature at least {@link #SIGHT_RANGE} away lies along the player's unobstructed line of
     *  sight. */
    private static boolean sightsACreature(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0f).m_82490_(SIGHT_REACH));
        HitResult block = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player));
        if (block.m_6662_() != HitResult.Type.MISS) {
            end = block.m_82450_();
        }
        // A sightline cut short by a block teaches nothing.
        if (eye.m_82554_(end) < SIGHT_RANGE) return false;
        // The box around the segment is widened by 1 to find candidates. Each one must be at least
        // 64 away and have its box, grown by 0.5, cross the segment. The segment ends at the first
        // block hit, so creatures behind walls are excluded.
        for (LivingEntity seen : level.m_6443_(
                LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0),
                e -> e != player && e.m_6084_()
                        && !(e instanceof ArmorStand))) {
            if (seen.m_20270_(player) >= SIGHT_RANGE && seen.m_20191_().m_82400_(0.5)
                    .m_82371_(eye, end).isPresent()) {
                return true;
            }
        }
        return false;
    }

    // --------------------------------------------------------------------------------- called from casting

    /** A botched cast in stormy weather teaches Foulweather. */
    public static void onBotched(ServerLevel level, ServerPlayer caster) {
        if (level.m_46470_()) {
            teach(caster, ModSpells.FOULWEATHER);
        }
    }

    /** Whether the attacker stands behind the victim — the victim's facing dotted with the flat bearing to the
     *  attacker. */
    private static boolean isBehind(ServerPlayer attacker, LivingEntity victim) {
        Vec3 facing =
                Vec3.m_82498_(0, victim.m_146908_()).m_82541_();
        Vec3 toAttacker = attacker.m_20182_().m_82546_(victim.m_20182_());
        Vec3 flat = new Vec3(
                toAttacker.f_82479_, 0, toAttacker.f_82481_);
        // An attacker straight above or below has no horizontal bearing to normalise, so it never
        // counts as behind.
        if (flat.m_82556_() < 1e-4) return false;
        // A dot product below -0.25 places the attacker more than about 104.5 degrees from the
        // facing, within roughly 75 degrees of straight behind. Directly behind gives -1.
        return facing.m_82526_(flat.m_82541_()) < BEHIND_DOT;
    }

    // --------------------------------------------------------------------------------- shared shape

    private static boolean knows(ServerPlayer player, Spell spell) {
        KnownSpells known = player.getCapability(
                KnownSpells.KNOWN).orElse(null);
        // A player without the capability is treated as knowing nothing.
        return known != null && known.knows(spell);
    }

    private static void teach(ServerPlayer player, Spell spell) {
        // The chime and message fire only when KnownSpells.teach reports a new spell, so repeated
        // deeds stay silent.
        if (KnownSpells.teach(player, spell)) {
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11713_,
                    SoundSource.PLAYERS, 0.9f, 0.8f);
            player.m_5661_(Component.m_237110_(
                            "message.inkwright.figure.insight", Component
                                    .m_237115_(spell.translationKey()).m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.AQUA), false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These static maps outlive a world. Clearing them stops the next world on the same
        // process from comparing against stale game times.
        lastBlows.clear();
        sweeps.clear();
        falling.clear();
        wounded.clear();
        strikes.clear();
    }
}

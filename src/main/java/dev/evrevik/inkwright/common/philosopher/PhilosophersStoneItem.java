/*
 * Implements a player-bound stone whose charge, counted in imprints, is held by EquationLedger,
 * while the stack's tag only caches it for display. Every spend goes through spend: it asks the
 * ledger, refreshes the cache via serverImprints and calls goneCold at zero. underwriteSlice,
 * consumeImprints and the use-release path all reach it that way. A held use winds up for
 * RELEASE_TICKS and, if refusal still passes at the end, turns one imprint into Weft. A
 * lowest-priority death listener lets the first qualifying inventory stone cancel its owner's
 * death, and the tooltip reads only the cached tag.
 */
package dev.evrevik.inkwright.common.philosopher;

import dev.evrevik.inkwright.client.render.item.PhilosophersStoneRenderer;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.book.ScrivenerFigures;
import dev.evrevik.inkwright.common.toll.TruthSpace;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Philosopher's Stone: a stone bound to one player whose imprints, kept in the
 * {@link EquationLedger}, pay Weft shortfalls from the offhand, refill Weft on use
 * and can cancel its owner's death.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class PhilosophersStoneItem extends Item {
    /**
     * Tag keys shared by every method here. OWNER and RITUAL hold UUIDs, IMPRINTS holds the cached
     * count, OWNER_NAME a display string and REPRIEVE_UNTIL a game tick.
     */
    public static final String OWNER = "Owner", RITUAL = "Ritual", IMPRINTS = "Imprints",
            OWNER_NAME = "OwnerName", REPRIEVE_UNTIL = "ReprieveUntil";

    /** Imprints on a fresh stone. */
    public static final int FULL = 7;
    /** Weft bought by one imprint. */
    public static final float WEFT_PER_IMPRINT = 60f;
    /** Imprints needed for a reprieve. */
    public static final int REPRIEVE_COST = 2;
    /** Cooldown shown after a reprieve: 3 minutes. */
    public static final long REPRIEVE_TICKS = 3 * 60 * 20;
    /** A release: 24 ticks of wind-up. */
    public static final int RELEASE_TICKS = 24;

    public PhilosophersStoneItem(Properties properties) {
        super(properties);
    }

    /** A fresh stone at full charge, bound to the ritual and its caster. */
    public static ItemStack award(UUID ritual, UUID caster) {
        // Writes only the tag: RITUAL, OWNER and a full IMPRINTS count. The ledger entry for the
        // ritual is registered separately, as forTesting does before calling this.
        ItemStack stack = new ItemStack(PhilosopherContent.STONE.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(RITUAL, ritual);
        tag.m_128362_(OWNER, caster);
        tag.m_128405_(IMPRINTS, FULL);
        return stack;
    }

    /** A bound stone at a chosen charge, for tests — registers a real ledger entry. */
    public static ItemStack forTesting(ServerPlayer owner, int imprints) {
        UUID ritual = UUID.randomUUID();
        EquationLedger ledger = EquationLedger.of(owner.m_20194_().m_129783_());
        ledger.registerAward(ritual);
        // Drains the ledger down to the requested charge: imprints 3 spends 4, a negative request
        // spends all 7, and 7 or more spends nothing.
        if (imprints < FULL) ledger.spend(ritual, FULL - Math.max(0, imprints));
        ItemStack stack = award(ritual, owner.m_20148_());
        // Overwrites the full count that award cached with the same clamped value the ledger now
        // holds, so the tag and the ledger agree from the start.
        stack.m_41784_().m_128405_(IMPRINTS, Math.max(0, Math.min(FULL, imprints)));
        stack.m_41784_().m_128359_(OWNER_NAME, owner.m_36316_().getName());
        return stack;
    }

    public static boolean owns(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41783_();
        // A stack counts as owned only if it is this item, has a tag with an OWNER UUID, and that
        // UUID equals the player's.
        return stack.m_41720_() instanceof PhilosophersStoneItem && tag != null
                && tag.m_128403_(OWNER) && tag.m_128342_(OWNER).equals(player.m_20148_());
    }

    /** Cached display charge. Display only — authority is the ledger. */
    public static int imprints(ItemStack stack) {
        // Clamps the cached value to 0..FULL. A different item or an untagged stack reads as 0, so
        // callers never see a negative or oversized charge.
        return stack.m_41720_() instanceof PhilosophersStoneItem && stack.m_41782_()
                ? Math.max(0, Math.min(FULL, stack.m_41783_().m_128451_(IMPRINTS))) : 0;
    }

    @Nullable
    static UUID ritual(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Null when the stack has no tag or no RITUAL UUID. Callers treat that as a stone that can
        // neither spend nor reprieve.
        return tag != null && tag.m_128403_(RITUAL) ? tag.m_128342_(RITUAL) : null;
    }

    // ---- the charge: imprints are read through the ledger -------------------

    /**
     * The stone's charge as the ledger has it; also refreshes the cached tag and
     * the owner name. Zero for stones the player doesn't own.
     */
    public static int serverImprints(ItemStack stack, ServerPlayer player) {
        UUID ritual = ritual(stack);
        // The ownership check comes before any ledger read, so another player's stone reports 0
        // and its tag is left untouched.
        if (!owns(stack, player) || ritual == null) return 0;
        int live = EquationLedger.of(player.m_20194_().m_129783_()).imprints(ritual);
        CompoundTag tag = stack.m_41784_();
        // Writes only on change, so an unchanged charge leaves the tag as it was. The owner name
        // is filled in once, for stones made by award without it.
        if (tag.m_128451_(IMPRINTS) != live) tag.m_128405_(IMPRINTS, live);
        if (!tag.m_128441_(OWNER_NAME)) tag.m_128359_(OWNER_NAME, player.m_36316_().getName());
        return live;
    }

    /** In truth space and for casts from the ground the stone pays nothing. */
    static boolean silent(ServerPlayer player) {
        // Used only by plannedImprints, so underwriting stops in these cases. refusal checks truth
        // space on its own and does not consult fromGround.
        return TruthSpace.isTruth(player.m_9236_())
                || ScrivenerFigures.fromGround(player);
    }

    /**
     * Imprints needed to cover a shortfall: rounded up per {@link #WEFT_PER_IMPRINT},
     * clamped to the held charge; tiny shortfalls cost nothing.
     */
    public static int imprintsFor(float shortfall, int held) {
        // The small epsilon keeps exact multiples from rounding up through float error. For
        // example, 60 gives ceil(0.9999) = 1 and 61 gives ceil(1.0166) = 2 with 7 held. Shortfalls
        // of 0.01 or less cost 0.
        if (shortfall <= 0.01f || held <= 0) return 0;
        return Math.min(held, (int) Math.ceil(shortfall / WEFT_PER_IMPRINT - 1.0e-4f));
    }

    /** Imprints the stone would pay for that shortfall, or 0 when it can't pay. */
    public static int plannedImprints(ItemStack stack, ServerPlayer player, float shortfall) {
        // The charge comes from the ledger via serverImprints, not from the cached tag, and is
        // fetched only after ownership and silence pass.
        return owns(stack, player) && !silent(player)
                ? imprintsFor(shortfall, serverImprints(stack, player)) : 0;
    }

    /** Spends imprints through the ledger and plays the release effect if it worked. */
    public static void consumeImprints(ItemStack stack, ServerPlayer player, int count) {
        // Effects play only when the ledger accepted the spend. If that spend emptied the stone,
        // goneCold's effects have already run inside spend, before these.
        if (!spend(stack, player, count)) return;
        ServerLevel level = player.m_284548_();
        // Effect scale grows 0.2 per imprint from 0.8 and caps at 1.6: one imprint gives 1.0, and
        // four or more give 1.6.
        Sfx.vfx(level, "imprint_release", player.m_20182_(), Vec3.m_82498_(0f, player.m_146908_()),
                Math.min(1.6f, 0.8f + 0.2f * count));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_276532_, SoundSource.PLAYERS, 0.8f, 0.55f);
    }

    /** Per-caster remainder of an opened imprint's Weft and the tick it was last touched. */
    private static final Map<UUID, float[]> CREDIT = new HashMap<>();
    /** Ticks after which an unused remainder lapses. */
    private static final int CREDIT_LAPSE_TICKS = 40;

    /**
     * Pays a caster's Weft shortfall from the offhand stone. Each opened imprint gives
     * {@link #WEFT_PER_IMPRINT} of credit that carries over between calls until it
     * lapses; returns the part of the shortfall left unpaid.
     */
    public static float underwriteSlice(Player caster, float shortfall) {
        // Non-server callers and shortfalls of 1.0e-4 or less come back unchanged, without
        // touching the stone or the credit map.
        if (!(caster instanceof ServerPlayer player) || shortfall <= 1.0e-4f) return shortfall;
        long now = player.m_284548_().m_46467_();
        float[] credit = CREDIT.get(player.m_20148_());
        // A remainder untouched for more than CREDIT_LAPSE_TICKS is dropped, so the next slice
        // must open a fresh imprint.
        if (credit != null && now - (long) credit[1] > CREDIT_LAPSE_TICKS) credit = null;
        while (shortfall > 1.0e-4f) {
            if (credit == null || credit[0] <= 1.0e-4f) {
                ItemStack stone = player.m_21206_();
                // Asking the plan for exactly WEFT_PER_IMPRINT yields 1 whenever the offhand stone
                // is owned, not silent and holds any charge. Otherwise the loop stops and the rest
                // stays unpaid.
                if (plannedImprints(stone, player, WEFT_PER_IMPRINT) < 1) break;
                consumeImprints(stone, player, 1);
                player.m_5661_(Component.m_237110_("message.inkwright.stone.opened",
                        imprints(stone)).m_130940_(ChatFormatting.GOLD), true);
                credit = new float[] {WEFT_PER_IMPRINT, now};
            }
            // Example: a shortfall of 100 with no credit opens one imprint and takes 60, then
            // opens a second and takes 40. That leaves 20 of credit, which is stored for the next
            // call.
            float take = Math.min(credit[0], shortfall);
            credit[0] -= take;
            shortfall -= take;
        }
        // Touching the stored credit restarts its lapse window. When no credit was ever opened,
        // nothing is stored and any stale entry stays in the map until it lapses.
        if (credit != null) {
            credit[1] = now;
            CREDIT.put(player.m_20148_(), credit);
        }
        return Math.max(0f, shortfall);
    }

    // ---- use: spend an imprint for Weft ----------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // On the server the ledger-backed refusal decides whether use starts. On the client only
        // ownership and the cached count are checked, so the start of the wind-up is predicted
        // without the ledger.
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer sp) {
            Component refusal = refusal(stack, sp);
            if (refusal == null) {
                sp.m_6672_(hand);
            } else {
                sp.m_5661_(refusal, true);
                return InteractionResultHolder.m_19100_(stack);
            }
        } else if (owns(stack, player) && imprints(stack) > 0) {
            player.m_6672_(hand);
        } else {
            return InteractionResultHolder.m_19098_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Nullable
    private static Component refusal(ItemStack stack, ServerPlayer sp) {
        // Checks run in order: ownership, truth space, ledger charge (which also refreshes the
        // cache), then Weft room. The first failure supplies the message.
        if (!owns(stack, sp)) {
            return Component.m_237115_("message.inkwright.stone.not_yours");
        }
        if (TruthSpace.isTruth(sp.m_9236_())) {
            return Component.m_237115_("message.inkwright.stone.truth");
        }
        if (serverImprints(stack, sp) == 0) {
            return Component.m_237115_("message.inkwright.stone.cracked");
        }
        Weft weft = sp.getCapability(WeftCapability.WEFT).orElse(null);
        // A missing Weft capability, infinite Weft or Weft within 0.01 of max all count as full. A
        // null result therefore guarantees a usable, non-full Weft.
        return weft != null && !weft.isInfinite() && !(weft.current() >= weft.max() - 0.01f)
                ? null : Component.m_237115_("message.inkwright.stone.full");
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Use duration in ticks. The release below runs only when a use of this length finishes.
        return RELEASE_TICKS;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) {
        // refusal is asked again because ownership, charge or Weft may change during the wind-up.
        // Its null answer is what makes the Weft dereference below non-null.
        if (!(living instanceof ServerPlayer player)) return stack;
        Component refusal = refusal(stack, player);
        if (refusal != null) {
            player.m_5661_(refusal, true);
            return stack;
        }
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // The gain is measured before spending and capped by the room left. With max 200 and
        // current 170 the gain is 30, yet a whole imprint is still spent.
        float gained = Math.min(WEFT_PER_IMPRINT, weft.max() - weft.current());
        if (!spend(stack, player, 1)) {
            return stack;
        }
        weft.set(weft.current() + gained, weft.max());
        InkwrightNetwork.syncTo(player, weft);
        player.m_36335_().m_41524_(this, 20); // between pulls, not mid-wind-up
        Sfx.vfx((ServerLevel) level, "imprint_release", player.m_20182_(),
                Vec3.m_82498_(0f, player.m_146908_()), 1f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_276532_, SoundSource.PLAYERS, 1f, 0.5f);
        player.m_5661_(Component.m_237110_("message.inkwright.stone.released",
                Math.round(gained), imprints(stack)).m_130940_(ChatFormatting.GOLD), true);
        return stack;
    }

    /**
     * Returns false without touching the ledger for a stone with no ritual, a non-positive count
     * or another owner. Otherwise the result is whatever the ledger's spend reports.
     */
    private static boolean spend(ItemStack stack, ServerPlayer player, int imprints) {
        UUID ritual = ritual(stack);
        if (ritual == null || imprints <= 0 || !owns(stack, player)
                || !EquationLedger.of(player.m_20194_().m_129783_()).spend(ritual, imprints)) {
            return false;
        }
        // Re-reading through serverImprints both caches the new ledger count and detects the stone
        // just running out.
        if (serverImprints(stack, player) == 0) goneCold(player);
        return true;
    }

    /** Effects and chat message for a stone that has run out. */
    private static void goneCold(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Sfx.vfx(level, "imprint_inert", player.m_20182_(), Vec3.m_82498_(0f, player.m_146908_()), 1f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144108_, SoundSource.PLAYERS, 1f, 0.6f);
        player.m_5661_(Component.m_237115_("message.inkwright.stone.cold")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
    }

    /** Resyncs the cached charge about once a second, staggered by slot. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // A slot's refresh falls on ticks where game time mod 20 equals slot mod 20. Slot 25, for
        // example, refreshes at times ending in 5, 25, 45 and so on, spreading ledger reads across
        // ticks.
        if (holder instanceof ServerPlayer player && level.m_46467_() % 20L == slot % 20) {
            serverImprints(stack, player);
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    // ---- reprieve ----------------------------------------------------------------

    /**
     * Listens last on player deaths: an owned stone with at least {@link #REPRIEVE_COST}
     * imprints cancels the death if the ledger grants a reprieve, leaving the player at
     * one heart and pushing nearby living entities away.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void reprieve(LivingDeathEvent event) {
        // Running at lowest priority, the listener yields to any earlier listener that already
        // cancelled the death. It handles only server players in a server level.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) return;
        // No reprieve in truth space or for the one damage type tested here.
        if (TruthSpace.isTruth(level)
                || event.getSource().m_276093_(DamageTypes.f_268724_)) return;
        var inventory = player.m_150109_();
        // Scans slots in index order and stops at the first stone that gets a reprieve, so at most
        // one stone pays per death.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            UUID ritual = ritual(stack);
            if (!owns(stack, player) || ritual == null || serverImprints(stack, player) < REPRIEVE_COST
                    || !EquationLedger.of(player.m_20194_().m_129783_()).reprieve(ritual, level.m_46467_())) {
                continue; // the ledger must grant the reprieve, not just the item
            }
            // Read after the ledger's reprieve call, so it reflects whatever that call deducted.
            // The same value drives the message and the goneCold check.
            int left = serverImprints(stack, player);
            // This tick only feeds the tooltip countdown.
            stack.m_41784_().m_128356_(REPRIEVE_UNTIL, level.m_46467_() + REPRIEVE_TICKS);
            event.setCanceled(true);
            player.m_21153_(2f);
            player.f_19802_ = 40;
            player.m_20095_();
            // push nearby living entities away
            for (LivingEntity near : level.m_6443_(LivingEntity.class,
                    new AABB(player.m_20183_()).m_82400_(4),
                    entity -> entity != player && entity.m_6084_())) {
                // Horizontal direction from the player to the entity, normalized. An entity at the
                // same horizontal spot (squared length under 1.0e-4) is pushed along +x instead of
                // getting a zero vector.
                Vec3 away = near.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
                away = away.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
                near.m_5997_(away.f_82479_ * 1.35, 0.42, away.f_82481_ * 1.35);
                near.f_19864_ = true;
            }
            Sfx.vfx(level, "red_reprieve", player.m_20182_(),
                    Vec3.m_82498_(0f, player.m_146908_()), 1f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144050_, SoundSource.PLAYERS, 1.4f, 0.5f);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12377_.m_203334_(),
                    SoundSource.PLAYERS, 1.2f, 0.7f);
            player.m_5661_(Component.m_237110_("message.inkwright.stone.reprieve", left)
                    .m_130940_(ChatFormatting.DARK_RED), true);
            if (left == 0) goneCold(player);
            return;
        }
    }

    // ---- presentation ------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> lines, TooltipFlag flag) {
        // Reads only the cached tag, so the tooltip may trail the ledger until the next
        // serverImprints refresh.
        int imprints = imprints(stack);
        CompoundTag tag = stack.m_41783_();
        // A zero charge shows just the two cracked lines and skips the charge, reprieve, taken and
        // owner lines.
        if (imprints == 0) {
            lines.add(Component.m_237115_("tooltip.inkwright.stone.cracked").m_130940_(ChatFormatting.DARK_GRAY));
            lines.add(Component.m_237115_("tooltip.inkwright.stone.cracked.lore")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        lines.add(Component.m_237110_("tooltip.inkwright.stone.imprints",
                pips(imprints), imprints, FULL).m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237110_("tooltip.inkwright.stone.offhand",
                Math.round(imprints * WEFT_PER_IMPRINT)).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.stone.use").m_130940_(ChatFormatting.GRAY));
        long until = tag == null ? 0 : tag.m_128454_(REPRIEVE_UNTIL);
        long now = level == null ? 0 : level.m_46467_();
        // The low-charge message comes first, so a stone below REPRIEVE_COST never shows a
        // cooldown.
        if (imprints < REPRIEVE_COST) {
            lines.add(Component.m_237115_("tooltip.inkwright.stone.reprieve.short").m_130940_(ChatFormatting.DARK_GRAY));
        } else if (until > now) {
            // Remaining cooldown as minutes:seconds
            lines.add(Component.m_237110_("tooltip.inkwright.stone.reprieve.cooling",
                    (until - now) / 1200, String.format(Locale.ROOT, "%02d",
                            ((until - now) / 20) % 60)).m_130940_(ChatFormatting.DARK_RED));
        } else {
            lines.add(Component.m_237115_("tooltip.inkwright.stone.reprieve").m_130940_(ChatFormatting.RED));
        }
        // These keys are never written by this item's methods. The line appears only when Bell and
        // Lives are both present, and a missing Roster reads as 0.
        if (tag != null && tag.m_128441_("Bell") && tag.m_128441_("Lives")) {
            // Bell holds a packed block position as a long; only its x and z are shown.
            BlockPos bell = BlockPos.m_122022_(tag.m_128454_("Bell"));
            lines.add(Component.m_237110_("tooltip.inkwright.stone.taken", bell.m_123341_(), bell.m_123343_(),
                    tag.m_128451_("Lives"),
                    tag.m_128451_("Roster")).m_130940_(ChatFormatting.DARK_GRAY));
        }
        if (tag != null && tag.m_128441_(OWNER_NAME)) {
            lines.add(Component.m_237110_("tooltip.inkwright.stone.owner", tag.m_128461_(OWNER_NAME))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.m_237115_("tooltip.inkwright.stone.lore")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }

    public static String pips(int imprints) {
        StringBuilder sb = new StringBuilder();
        // Always FULL characters long, with the first imprints of them filled. For example, 3
        // gives three filled and four hollow, and any value of 7 or more fills all of them.
        for (int i = 0; i < FULL; i++) sb.append(i < imprints ? '◆' : '◇');
        return sb.toString();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is attached only on the client distribution, so its class is not needed on
        // a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhilosophersStoneRenderer.attach(consumer));
    }
}

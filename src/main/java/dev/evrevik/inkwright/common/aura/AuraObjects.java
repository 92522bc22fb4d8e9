package dev.evrevik.inkwright.common.aura;

import dev.evrevik.inkwright.common.item.ReinforcedStickItem;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The object rungs of the aura: pouring a full weft into what the wright is
 * holding, spending the charge on a coated stack, and the practice those
 * actions teach.
 */
public final class AuraObjects {
    public static final float BLADE_WEIGHT = 3.0F;
    public static final float AXE_WEIGHT = 4.0F;
    public static final float STICK_WEIGHT = 4.0F;
    public static final float ARROW_WEIGHT = 3.0F;
    public static final float TRIDENT_WEIGHT = 4.0F;
    public static final float DIG_GAIN = 1.0F;
    public static final double CARRY_REACH = 2.5;
    public static final double CARRY_WIDTH = 0.9;
    public static final float SHIELD_THROW_BASE = 0.6F;
    public static final float SHIELD_THROW_GAIN = 1.4F;
    public static final double SHIELD_TURN_SPEED = 1.6;
    public static final int BLOW_COST = 3;
    public static final int FELL_COST = 1;
    public static final int BLOCK_COST = 1;
    public static final int ARROW_COST = 4;
    public static final int SHIELD_COST = 5;
    public static final int TRIDENT_COST = 12;
    public static final int FELL_CAP = 64;
    public static final int FELL_LOOK = 256;
    public static final int VEIN_CAP = 16;
    public static final float PRACTICE_BLOW = 1.0F;
    public static final float PRACTICE_LOG = 0.25F;
    public static final float PRACTICE_BLOCK = 0.25F;
    public static final float PRACTICE_ARROW = 1.0F;
    public static final float PRACTICE_SHIELD = 1.0F;
    public static final float PRACTICE_TRIDENT = 2.0F;

    private AuraObjects() {}

    /**
     * Pour the whole weft into what is in the main hand and coat it.
     *
     * <p>Refused, with a message, when the hand is empty, when the item is
     * not one of the aura kinds ({@link AuraKind#of}), or when the weft is
     * not full.
     */
    public static boolean pour(ServerPlayer wright) {
        // Only a server level goes on; elsewhere this returns false before anything is checked or
        // spent.
        if (!(wright.m_9236_() instanceof ServerLevel level)) return false;
        if (!AuraEvents.mayReinforce(wright)) return false;

        ItemStack held = wright.m_21205_();

        if (held.m_41619_()) {
            say(wright, Component.m_237115_("message.inkwright.aura.pour.empty_hand"),
                    ChatFormatting.DARK_AQUA);
            return false;
        }

        AuraKind kind = AuraKind.of(held);
        if (kind == null) {
            say(wright, Component.m_237110_("message.inkwright.aura.pour.refused",
                            held.m_41786_()),
                    ChatFormatting.DARK_AQUA);
            return false;
        }
        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return false;
        // Full, within a small tolerance.
        if (!weft.isInfinite() && weft.current() < weft.max() * 0.995f) {
            say(wright, Component.m_237110_("message.inkwright.aura.pour.not_full",
                            held.m_41786_()),
                    ChatFormatting.DARK_AQUA);
            return false;
        }

        // The name is read before coating, because a lone stick is swapped out of the hand and its
        // stack shrinks to nothing.
        Component name = held.m_41786_();
        if (!weft.isInfinite()) {
            // Spends everything, so the weft reads zero afterwards. The sync keeps the player's
            // copy of the weft in step.
            weft.spend(weft.current());
            InkwrightNetwork.syncTo(wright, weft);
        }
        coatHeld(wright, InteractionHand.MAIN_HAND);
        poured(level, wright);
        say(wright, Component.m_237110_("message.inkwright.aura.pour.coated", name),
                ChatFormatting.AQUA);
        return true;
    }

    // --------------------------------------------------------------
    // Coating what is held
    // --------------------------------------------------------------

    /**
     * Coat the stack in {@code hand} with a full charge.
     *
     * <p>A plain stick is replaced by a Reinforced Stick, which takes the
     * coating instead.
     *
     * <p>A stack of several cannot be coated whole: one is taken out of the
     * stack, coated, and put back in the hand, the inventory, or dropped.
     *
     * @return the coated stack — or the same one, coated in place
     */
    public static ItemStack coatHeld(Player wright, InteractionHand hand) {
        ItemStack held = wright.m_21120_(hand);
        // A stick always takes the replacement path, even when only one is held.
        boolean isStick = held.m_150930_(Items.f_42398_);

        // A lone non-stick item is coated in place and returned as the same stack.
        if (!isStick && held.m_41613_() <= 1) {
            Aura.setCharge(held, 100);
            return held;
        }

        // The coated stack is built before the held one shrinks, since the copy is taken from it.
        ItemStack coated = isStick
                ? new ItemStack(ModItems.REINFORCED_STICK.get())
                : held.m_255036_(1);

        Aura.setCharge(coated, 100);
        held.m_41774_(1);
        // If the shrink emptied the hand, the coated stack takes the slot. Otherwise it goes into
        // the inventory, or is dropped when that fails.
        if (held.m_41619_()) {
            wright.m_21008_(hand, coated);
        } else if (!wright.m_150109_().m_36054_(coated)) {
            wright.m_36176_(coated, false);
        }
        return coated;
    }

    /** The lesson, effect and sound that follow a successful {@link #pour}. */
    public static void poured(ServerLevel level, ServerPlayer wright) {
        teachPour(wright);
        Sfx.vfx(level, "aura_pour_object", hand(wright), wright.m_20154_(), 1.0f);
        level.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS, 0.7f, 1.5f);
    }

    /**
     * Spend charge out of a coated stack.
     *
     * <p>Plays the {@link #spent} notice when the stack empties, except for a
     * Reinforced Stick. Returns whether the stack emptied on this spend.
     */
    public static boolean spend(LivingEntity holder, ItemStack stack, int amount) {
        // An uncoated stack or a non-positive amount changes nothing and reports false.
        if (!Aura.isCoated(stack) || amount <= 0) return false;
        // Named before the spend, while the stack still carries its name.
        Component name = stack.m_41786_();
        boolean emptied = Aura.spend(stack, amount);
        // A null holder spends silently. A Reinforced Stick running dry gives no notice.
        if (emptied && holder != null && !(stack.m_41720_() instanceof ReinforcedStickItem)) {
            spent(holder, name);
        }
        return emptied;
    }

    /**
     * Tell the holder that a coated object has run out of charge: an effect
     * and a sound in the world, and a line on the action bar for a player.
     */
    public static void spent(LivingEntity holder, Component name) {
        if (holder.m_9236_() instanceof ServerLevel level) {
            Sfx.vfx(level, "aura_spent", hand(holder), holder.m_20154_(), 1.0f);
            level.m_6263_(null, holder.m_20185_(), holder.m_20186_(), holder.m_20189_(),
                    SoundEvents.f_11937_, SoundSource.PLAYERS, 0.5f, 1.6f);
        }
        if (holder instanceof Player player) {
            player.m_5661_(
                    Component.m_237110_("message.inkwright.aura.object.spent", name)
                            .m_130940_(ChatFormatting.GRAY),
                    true);
        }
    }

    // --------------------------------------------------------------
    // Teaching
    // --------------------------------------------------------------

    /** One coated blow's worth of practice, paced by the blow clock. */
    public static void teachBlow(Entity who) {
        teachOnBlowClock(who, 1.0f);
    }

    /**
     * Practice that is scaled by the game time passed since the last blow
     * lesson ({@link AuraSelf#learnFromBlow}).
     */
    public static void teachOnBlowClock(Entity who, float amount) {
        // Writing !(amount > 0f) also turns away NaN, which amount <= 0f would let through.
        if (!(who instanceof ServerPlayer wright) || !(amount > 0f)) return;
        // A player without the aura capability learns nothing, and nothing is synced.
        if ((Object) AuraSelf.of(wright) instanceof AuraSelf self) {
            self.learnFromBlow(amount, wright.m_9236_().m_46467_());
            AuraHooks.sync(wright);
        }
    }

    public static void teachBlock(Entity who) {
        teach(who, PRACTICE_BLOCK);
    }

    public static void teachLog(Entity who) {
        teach(who, PRACTICE_LOG);
    }

    public static void teachArrowHit(Entity who) {
        teachOnBlowClock(who, PRACTICE_ARROW);
    }

    public static void teachTridentHit(Entity who) {
        teachOnBlowClock(who, PRACTICE_TRIDENT);
    }

    public static void teachShieldBlock(Entity who) {
        teachOnBlowClock(who, PRACTICE_SHIELD);
    }

    public static void teachPour(Entity who) {
        teach(who, AuraSelf.PRACTICE_COAT);
    }

    public static void teach(Entity who, float amount) {
        if (!(who instanceof ServerPlayer wright) || !(amount > 0f)) return;
        if ((Object) AuraSelf.of(wright) instanceof AuraSelf self) {
            self.learn(amount);
            AuraHooks.sync(wright);
        }
    }

    // --------------------------------------------------------------
    // Presentation helpers
    // --------------------------------------------------------------

    /** The point in front of an entity's hand, where effects are drawn from. */
    public static Vec3 hand(Entity holder) {
        // From the entity's eye point: 0.6 out along the facing, then 0.35 down.
        return holder.m_146892_()
                .m_82549_(holder.m_20154_().m_82490_(0.6))
                .m_82520_(0.0, -0.35, 0.0);
    }

    private static void say(ServerPlayer wright, Component line, ChatFormatting style) {
        wright.m_5661_(line.m_6881_().m_130940_(style), true);
    }
}

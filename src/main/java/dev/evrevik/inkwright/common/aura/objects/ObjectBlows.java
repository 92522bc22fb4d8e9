package dev.evrevik.inkwright.common.aura.objects;

import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraKind;
import dev.evrevik.inkwright.common.aura.AuraObjects;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.item.ReinforcedStickItem;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Melee blows with aura-coated weapons: the coat adds attack damage by weapon kind, each landed
 * blow spends aura, and a coated blade carries part of the blow into the enemy standing behind the
 * struck one.
 *
 * <p>The carried hit is deferred to the end of the next server tick instead of being dealt from
 * inside the hurt handler.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class ObjectBlows {
    private ObjectBlows() {
    }

    /**
     * Fixed id for the weight modifier, so the same modifier is replaced rather than piled up.
     */
    public static final UUID WEIGHT_ID = UUID.fromString("3c7a9e52-1d4b-4f86-b0e2-6f1a2c9d8e43");

    /** striker → (aimed body id, tick) of their last attack. */
    private static final Map<UUID, Aimed> AIMED = new HashMap<>();

    /**
     * Target is the numeric id of the aimed body, with a part already resolved to its parent, so
     * it compares directly with the hurt entity's id.
     */
    private record Aimed(int target, long tick) {
    }

    /**
     * Amount is already scaled by coat strength when queued; only amplification is applied when it
     * lands.
     */
    private record Carry(Player striker, LivingEntity behind, float amount) {
    }

    /**
     * Filled by onHurt and emptied by onTick at the end of each server tick; it is one list for
     * all levels.
     */
    private static final List<Carry> CARRIES = new ArrayList<>();

    /** Whether a blow with this stack spends aura: coated, of a known aura kind, and not a reinforced stick. */
    public static boolean spendsOnBlow(ItemStack stack) {
        return Aura.isCoated(stack) && !(stack.m_41720_() instanceof ReinforcedStickItem)
                && AuraKind.of(stack) != null;
    }

    /**
     * A hit landing on a multipart entity's part counts as a hit on its parent.
     */
    public static Entity bodyOf(Entity target) {
        return (target instanceof PartEntity<?> part && part.getParent() != null) ? part.getParent() : target;
    }

    /**
     * Attack damage the coat adds at full strength, by aura kind; scaled by coat strength when applied.
     */
    public static float weightOf(ItemStack stack) {
        if (stack.m_41720_() instanceof ReinforcedStickItem) {
            return 0.0F;
        }
        if (AuraKind.of(stack) == AuraKind.BLADE) {
            return 3.0F;
        }
        if (AuraKind.of(stack) == AuraKind.AXE) {
            return 4.0F;
        }
        if (AuraKind.of(stack) == AuraKind.STICK) {
            return 4.0F;
        }
        return 0.0F;
    }

    /** The weight rides in and out with the coat. */
    @SubscribeEvent
    public static void onAttributes(ItemAttributeModifierEvent event) {
        if (event.getSlotType() != EquipmentSlot.MAINHAND) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!Aura.isCoated(stack)) {
            return;
        }
        float weight = weightOf(stack) * Aura.strength(stack);
        if (weight > 0.0F) {
            event.addModifier(Attributes.f_22281_, new AttributeModifier(
                    WEIGHT_ID, "Aura coat", weight, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Remember which body each striker attacked and on which tick. Nothing is spent yet; the hurt
     * handler spends only when the hurt matches this body and tick.
     */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player striker = event.getEntity();
        if (striker.m_9236_().f_46443_) {
            return;
        }
        AIMED.put(striker.m_20148_(),
                new Aimed(bodyOf(event.getTarget()).m_19879_(), striker.m_9236_().m_46467_()));
    }

    /**
     * HIGH priority, so the amount read here is taken before listeners at normal or lower priority
     * change it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Only a player hitting directly counts; for a shot the direct entity is the projectile,
        // so nothing is spent.
        if (!(source.m_7639_() instanceof Player striker) || source.m_7640_() != striker) {
            return;
        }
        if (striker.m_9236_().f_46443_) {
            return;
        }
        LivingEntity struck = event.getEntity();
        Aimed aimed = AIMED.get(striker.m_20148_());
        // The hurt must be on the aimed body in the same game tick. Hurts on other bodies in the
        // same swing, or on later ticks, spend nothing.
        if (aimed == null || aimed.target() != struck.m_19879_()
                || aimed.tick() != striker.m_9236_().m_46467_()) {
            return;
        }
        // Dropping the aim lets one attack spend at most once, even if the body is hurt again
        // within the tick.
        AIMED.remove(striker.m_20148_());
        ItemStack held = striker.m_21205_();
        if (!spendsOnBlow(held)) {
            return;
        }
        // Strength and kind are read before this blow's cost is spent.
        float strength = Aura.strength(held);
        boolean blade = AuraKind.of(held) == AuraKind.BLADE;

        AuraObjects.spend(striker, held, 3);
        AuraObjects.teachBlow(striker);
        if (striker.m_9236_() instanceof ServerLevel level) {
            Sfx.vfx(level, "aura_strike", struck.m_20191_().m_82399_(), striker.m_20154_(), 1.0F);
        }

        if (blade) {
            LivingEntity behind = behind(striker, struck);
            if (behind != null) {
                // For example, 8 damage at strength 0.5 queues a carry of 4.
                CARRIES.add(new Carry(striker, behind, event.getAmount() * strength));
            }
        }
    }

    /** The deferred hit's size: the dealt amount, times clamped strength, times amplification. */
    public static float carryOf(float dealt, float strength, float amplification) {
        // For example, carryOf(8, 1.5, 2) = 8 × 1 × 2 = 16; a negative strength gives 0.
        return dealt * Math.max(0.0F, Math.min(1.0F, strength)) * amplification;
    }

    /**
     * The living body standing behind the struck one, in a band along the striker's horizontal
     * facing; the nearest along the facing line wins. Null if there is none.
     */
    @Nullable
    public static LivingEntity behind(Player striker, LivingEntity struck) {
        Vec3 facing = new Vec3(striker.m_20154_().f_82479_, 0, striker.m_20154_().f_82481_);
        // A squared length under 1e-6 means a horizontal length under 0.001.
        if (facing.m_82556_() < 1.0D / 1_000_000.0D) {
            // Looking straight up or down: use the direction from striker to struck instead.
            facing = new Vec3(struck.m_20185_() - striker.m_20185_(), 0.0D,
                    struck.m_20189_() - striker.m_20189_());
        }
        if (facing.m_82556_() < 1.0D / 1_000_000.0D) {
            return null;
        }
        facing = facing.m_82541_();

        Vec3 from = struck.m_20191_().m_82399_();
        // Search box: the struck body's box stretched along the facing, then widened.
        AABB search = struck.m_20191_().m_82369_(facing.m_82490_(3.5)).m_82377_(1.9, 1.0, 1.9);

        LivingEntity best = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity body : striker.m_9236_().m_6443_(LivingEntity.class, search,
                target -> target != striker && target != struck && target.m_6084_()
                        && !target.m_5833_()
                        // Creative players and allies of the striker are never carried into.
                        && !(target instanceof Player player && player.m_7500_())
                        && !(striker.m_7307_(target) || target.m_7307_(striker)))) {
            Vec3 to = body.m_20191_().m_82399_().m_82546_(from);
            // This is the horizontal distance of the body's centre past the struck centre along
            // the facing.
            double along = to.f_82479_ * facing.f_82479_ + to.f_82481_ * facing.f_82481_;
            double half = body.m_20205_() * 0.5D;
            // Half the width is added so a wide body still counts when its edge is in range. For
            // example, width 0.6 is accepted up to 2.8. Values of 0.05 or less are beside or in
            // front.
            if (along <= 0.05D || along > 2.5D + half) {
                // Must be behind the struck body, and not too far behind.
                continue;
            }
            double acrossX = to.f_82479_ - facing.f_82479_ * along;
            double acrossZ = to.f_82481_ - facing.f_82481_ * along;
            // This is the horizontal distance from the facing line; the limit is 0.9 plus half the
            // width.
            if (Math.sqrt(acrossX * acrossX + acrossZ * acrossZ) > 0.9D + half) {
                // Too far off the facing line sideways.
                continue;
            }
            if (Math.abs(to.f_82480_) > 1.5D) {
                // Too far above or below.
                continue;
            }
            // On a tie the first body found is kept.
            if (along < nearest) {
                nearest = along;
                best = body;
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Dealt at END, outside the hurt handler that queued it.
        if (event.phase != TickEvent.Phase.END || CARRIES.isEmpty()) {
            return;
        }
        // Copied and cleared first, so any carry queued while these are dealt waits for a later
        // tick instead of changing the list being looped over.
        List<Carry> owed = List.copyOf(CARRIES);
        CARRIES.clear();
        for (Carry carry : owed) {
            LivingEntity behind = carry.behind();
            Player striker = carry.striker();
            // A tick has passed since queueing, so either entity may be gone, dead or in another
            // level.
            if (behind.m_213877_() || !behind.m_6084_() || striker.m_213877_()
                    || carry.amount() <= 0.0F || behind.m_9236_() != striker.m_9236_()) {
                continue;
            }
            // The amplifier speaks for the answering hit too.
            float landed = carryOf(carry.amount(), 1.0F, AuraSelf.amplificationOf(striker));
            // The source is built from the striker, so the hurt is credited to them.
            boolean hurt = behind.m_6469_(behind.m_269291_().m_269075_(striker), landed);
            if (hurt && behind.m_9236_() instanceof ServerLevel level) {
                Sfx.vfx(level, "aura_strike", behind.m_20191_().m_82399_(), striker.m_20154_(), 1.0F);
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /** Drops every remembered aim and pending carry. */
    public static void forgetAll() {
        AIMED.clear();
        CARRIES.clear();
    }

    /** Whether a carried hit is pending for this body. */
    public static boolean owes(Entity body) {
        // Compares by identity and scans every pending carry.
        for (Carry carry : CARRIES) {
            if (carry.behind() == body) {
                return true;
            }
        }
        return false;
    }
}

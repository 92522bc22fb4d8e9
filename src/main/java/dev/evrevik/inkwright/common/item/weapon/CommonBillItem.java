/*
 * Keeps a purse in a compound tag on the stack and lets an initiated player grow it with Weft or
 * spend it on an area strike. On the side where f_46443_ is false, a sneaking use pours into the
 * held bill, and a plain use reaps. A sneaking interaction with another player pours into the bill
 * that player holds and stamps the game time into the user's own bill under HANDED. The use path
 * reads that stamp so the same click does not pour a second time. add charges POUR Weft, raises
 * the purse and plays the arc effect for both kinds of pour. reap deducts REAP_COST from the purse
 * and damages living entities in a horizontal arc within REAP_REACH. purse clamps the stored value
 * and also drives the glint and the tooltip.
 */
package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Common Bill keeps a purse in its stack tag, filled by paying Weft.
 *
 * Sneak right-click: pour into your own bill. Sneak right-click another player
 * holding a bill: pour into theirs. Right-click: spend from the purse on a reap
 * that cuts everything in a frontal arc.
 */
public class CommonBillItem extends Item {

    /** Most the purse can hold */
    public static final int CAPACITY = 200;
    /** Weft spent, and purse gained, per pour */
    public static final int POUR = 20;
    /** Purse spent per reap */
    public static final int REAP_COST = 50;

    /**
     * Every body caught takes the full REAP_DAMAGE however full the purse was. REAP_REACH bounds
     * both the search box and the distance test.
     */
    private static final float REAP_DAMAGE = 7.0F;
    private static final double REAP_REACH = 4.0D;
    /** Least dot product with the facing for a body to be inside the reap's arc */
    private static final double REAP_ARC = 0.35D;
    /**
     * A paid reap sets this cooldown on the item, and only reap checks it; pours neither check nor
     * set it.
     */
    private static final int REAP_COOLDOWN = 12;

    private static final double BASE_DAMAGE = 4.5D;
    private static final double SWING = -3.2D;

    /** The effect look used for this weapon's Sfx */
    public static final String LOOK = "weapon_common_bill";

    /** Height above the feet where the reap effect starts */
    public static final double REAP_HIP = 1.0D;
    /** Height of the bill head above a bearer's eyes */
    public static final double BILL_HEAD = 0.35D;
    /** Lifetime in ticks of the reap and pour effects */
    public static final int REAP_LIFE = 26;
    public static final int POUR_LIFE = 26;

    /** ARGB colour of the bill's effects */
    private static final int COLOUR = 0xFF8FE3C0;

    /**
     * TAG names the sub-tag on the stack, PURSE its int purse, and HANDED the long game time of
     * the holder's last handing.
     */
    private static final String TAG = "inkwright:common_bill";
    private static final String PURSE = "purse";
    private static final String HANDED = "handed";

    public CommonBillItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19098_(held);

        // Initiation is checked before the sneak branch, so an uninitiated player can neither pour
        // nor reap.
        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.common_bill.dead")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return InteractionResultHolder.m_19100_(held);
        }

        if (player.m_6144_()) {
            // a handing to another player already used this tick's click: don't pour as well
            CompoundTag tag = held.m_41737_(TAG);
            // A stamp at or after the current game time means the entity interaction already took
            // this click, so the call returns without pouring.
            if (tag != null && level.m_46467_() <= tag.m_128454_(HANDED)) {
                return InteractionResultHolder.m_19096_(held);
            }
            return pour(level, player, held)
                    ? InteractionResultHolder.m_19096_(held)
                    : InteractionResultHolder.m_19100_(held);
        }

        return reap(level, player, held)
                ? InteractionResultHolder.m_19096_(held)
                : InteractionResultHolder.m_19100_(held);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
                                     InteractionHand hand) {
        if (player.m_9236_().f_46443_) return InteractionResult.PASS;

        // sneak-use on another player pays into the bill they hold
        if (player.m_6144_() && target instanceof Player bearer) {
            ItemStack theirs = billOf(bearer);
            if (theirs == null) {
                player.m_5661_(Component.m_237110_("message.inkwright.common_bill.nobill",
                        bearer.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
                // The user's bill is stamped even when the target holds no bill, so this click
                // never falls through to a pour into the user's own purse.
                stamp(player.m_21120_(hand), player.m_9236_());
                return InteractionResult.CONSUME;
            }
            // stamped whether or not the handing succeeds, so this tick does not also pour
            stamp(player.m_21120_(hand), player.m_9236_());
            // Initiation is checked only after stamping, so an uninitiated user gets the message
            // and no pour happens on either path.
            if (!initiated(player)) {
                player.m_5661_(Component.m_237115_("message.inkwright.common_bill.dead")
                        .m_130940_(ChatFormatting.DARK_GRAY), true);
                return InteractionResult.CONSUME;
            }
            // The user pays the Weft and the target's purse grows. The effect ends BILL_HEAD above
            // the target's eyes, and the target is told only when add reports the purse grew.
            if (add(player.m_9236_(), player, theirs,
                    bearer.m_146892_().m_82520_(0.0D, BILL_HEAD, 0.0D))) {
                bearer.m_5661_(Component.m_237110_("message.inkwright.common_bill.received",
                        player.m_5446_(), POUR).m_130940_(ChatFormatting.GREEN), true);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Pours into the held bill, with the effect ending ahead of the eyes and a
     * little to the right. Returns whether the purse grew.
     */
    private static boolean pour(Level level, Player player, ItemStack held) {
        Vec3 look = player.m_20154_().m_82541_();
        // right is the look turned a quarter about the vertical, (−z, 0, x). A look straight up or
        // down leaves it near zero, so +x is used instead.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (right.m_82556_() < 1.0e-6D) right = new Vec3(1.0D, 0.0D, 0.0D);
        // The effect end is eyes + 0.9 along the look (REAP_HIP × 0.9) + 0.4 to the right + 0.175
        // up (BILL_HEAD × 0.5).
        Vec3 head = player.m_146892_()
                .m_82549_(look.m_82490_(REAP_HIP * 0.9D))
                .m_82549_(right.m_82541_().m_82490_(0.4D))
                .m_82520_(0.0D, BILL_HEAD * 0.5D, 0.0D);
        return add(level, player, held, head);
    }

    /** Records the game time of the holder's latest handing on the bill */
    private static void stamp(ItemStack bill, Level level) {
        // use compares the current game time against the value written here.
        bill.m_41698_(TAG).m_128356_(HANDED, level.m_46467_());
    }

    private static boolean add(Level level, Player payer, ItemStack bill, Vec3 billHead) {
        int purse = purse(bill);
        // A full purse is refused before Weft is read, so topping up a full bill costs nothing.
        if (purse >= CAPACITY) {
            payer.m_5661_(Component.m_237115_("message.inkwright.common_bill.full")
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
            return false;
        }
        Weft weft = payer.getCapability(WeftCapability.WEFT).orElse(null);
        // With no Weft capability the pour fails without any message.
        if (weft == null) return false;
        if (!weft.isInfinite() && !weft.canAfford(POUR)) {
            payer.m_5661_(Component.m_237115_("message.inkwright.common_bill.dry")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return false;
        }
        // An infinite pool pays nothing, yet the purse still grows by POUR.
        if (!weft.isInfinite()) weft.spend(POUR);

        // Math.min caps the purse while the full POUR is charged: 180 becomes 200, and 190 also
        // becomes 200.
        int now = Math.min(CAPACITY, purse + POUR);
        bill.m_41698_(TAG).m_128405_(PURSE, now);

        // The arc plays only on a ServerLevel. Sfx.as sets LOOK, the key and POUR_LIFE for the
        // Sfx.arc call inside the try block, and Sfx.arc also receives the new purse total as its
        // last argument.
        if (level instanceof ServerLevel server) {
            // arc from the payer's chest to the bill head
            Vec3 chest = payer.m_146892_().m_82492_(0.0D, REAP_HIP * 0.5D, 0.0D)
                    .m_82549_(payer.m_20154_().m_82541_().m_82490_(0.2D));
            int key = Sfx.standingKey(payer.m_20148_(), level.m_46467_());
            try (Sfx.As as = Sfx.as(LOOK, key, POUR_LIFE)) {
                Sfx.arc(server, chest, billHead, COLOUR, now);
            }
        }
        // Pitch rises with fill, from 0.8 when empty to 1.4 at CAPACITY; a purse of 100 gives 0.8
        // + 0.6 × 0.5 = 1.1.
        level.m_6263_(null, payer.m_20185_(), payer.m_20186_(), payer.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 0.8F + 0.6F * (now / (float) CAPACITY));
        payer.m_5661_(Component.m_237110_("message.inkwright.common_bill.paid", now, CAPACITY)
                .m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    /** Spends {@link #REAP_COST} from the purse to cut everything in a frontal arc */
    private static boolean reap(Level level, Player player, ItemStack held) {
        // While the cooldown runs the reap fails silently and the purse is untouched.
        if (player.m_36335_().m_41519_(held.m_41720_())) return false;
        int purse = purse(held);
        if (purse < REAP_COST) {
            player.m_5661_(Component.m_237110_("message.inkwright.common_bill.short",
                    purse, REAP_COST).m_130940_(ChatFormatting.DARK_GRAY), true);
            return false;
        }
        // The purse is charged before targets are sought, so a reap that hits nothing still costs
        // REAP_COST: 120 becomes 70.
        held.m_41698_(TAG).m_128405_(PURSE, purse - REAP_COST);

        player.m_36335_().m_41524_(held.m_41720_(), REAP_COOLDOWN);

        // horizontal facing for the arc test
        Vec3 look = player.m_20154_();
        // Dropping the vertical part keeps the arc test flat whatever the pitch; a look straight
        // up or down falls back to +x.
        Vec3 facing = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (facing.m_82556_() < 1.0e-6D) facing = new Vec3(1.0D, 0.0D, 0.0D);
        facing = facing.m_82541_();
        Vec3 from = player.m_20182_();

        // The search box reaches REAP_REACH beyond the player's own box, and the filter leaves out
        // the player.
        AABB around = player.m_20191_().m_82400_(REAP_REACH);
        List<LivingEntity> caught = level.m_6443_(LivingEntity.class, around,
                nearby -> nearby != player && nearby.m_6084_() && nearby.m_6097_());
        for (LivingEntity body : caught) {
            // Another player is skipped whenever the user's m_7099_ returns false for them.
            if (body instanceof Player other && !player.m_7099_(other)) continue;
            Vec3 to = body.m_20182_().m_82546_(from);
            // The box corners reach farther than REAP_REACH, so this trims the catch to a sphere:
            // squared distance over 16 is skipped.
            if (to.m_82556_() > REAP_REACH * REAP_REACH) continue;
            Vec3 flat = new Vec3(to.f_82479_, 0.0D, to.f_82481_);
            // A dot product under 0.35 with the facing is outside the arc, about 69.5 degrees
            // either side of it. A body straight above or below has a near-zero flat offset and
            // skips this test, so it is always cut.
            if (flat.m_82556_() > 1.0e-6D && flat.m_82541_().m_82526_(facing) < REAP_ARC) continue;

            body.f_19802_ = 0;
            body.m_6469_(player.m_269291_().m_269104_(player, player), REAP_DAMAGE);
            body.m_147240_(0.5D, -flat.f_82479_, -flat.f_82481_);
        }

        // Sfx.slash receives the purse left after the cost, and the sound plays only on a
        // ServerLevel.
        if (level instanceof ServerLevel server) {
            Vec3 hip = player.m_20182_().m_82520_(0.0D, REAP_HIP, 0.0D);
            int key = Sfx.standingKey(player.m_20148_(), level.m_46467_());
            try (Sfx.As as = Sfx.as(LOOK, key, REAP_LIFE)) {
                Sfx.slash(server, hip, facing, purse - REAP_COST, REAP_REACH, COLOUR);
            }
            server.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.85F);
        }
        return true;
    }

    /** The main-hand, else off-hand, stack holding a Common Bill, or null */
    @Nullable
    private static ItemStack billOf(Player bearer) {
        // The main hand is tried first, so a player holding two bills is paid into the main-hand
        // one.
        if (bearer.m_21205_().m_41720_() instanceof CommonBillItem) return bearer.m_21205_();
        if (bearer.m_21206_().m_41720_() instanceof CommonBillItem) return bearer.m_21206_();
        return null;
    }

    public static int purse(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A missing tag reads as 0, and a stored value is clamped to 0..CAPACITY before use.
        return tag == null ? 0 : Mth.m_14045_(tag.m_128451_(PURSE), 0, CAPACITY);
    }

    /**
     * A player without the Initiation capability counts as not initiated.
     */
    private static boolean initiated(Player player) {
        return player.getCapability(Initiation.INITIATION)
                .map(Initiation::isInitiated)
                .orElse(false);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(
            EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) {
            return super.getAttributeModifiers(slot, stack);
        }
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(
                        f_41374_, "Bill haft", BASE_DAMAGE, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(
                        f_41375_, "Bill haft", SWING, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // glints while the purse holds anything
        return purse(stack) > 0;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                        TooltipFlag flag) {
        // purse / REAP_COST is integer division, so 120 shows 2 reaps. The line is AQUA once at
        // least one reap is affordable.
        int purse = purse(stack);
        lines.add(Component.m_237110_("tooltip.inkwright.common_bill.purse",
                        purse, CAPACITY, purse / REAP_COST)
                .m_130940_(purse >= REAP_COST ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237110_("tooltip.inkwright.common_bill.trade",
                        POUR, REAP_COST, CAPACITY)
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.common_bill.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Purse changes within the same bill's stack do not replay the re-equip animation; only a
        // slot or item change does.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }
}

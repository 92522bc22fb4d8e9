package dev.evrevik.inkwright.common.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.strain.StrainEvents;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Tithe blade: a light blade that, when an initiated wright hits a target still at or above
 * half its health, draws Weft into the wright — half the target's max health, capped, and never
 * more than the wright's pool can hold. Each target can be levied only once among the last few
 * the blade remembers, and every levy costs the wright a share of Strain.
 */
public class TitheBladeItem extends Item {

    /** The per-target Weft cap: this, or half the target's max health, whichever is lower. */
    public static final float TITHE_CAP = 14f;

    /** The share of the target's max health that is owed as Weft. */
    private static final float PER_HEALTH = 0.5f;

    /** How many levied targets the blade remembers. */
    private static final int MEMORY = 8;

    /** The health floor: a target below this share of its max health can no longer be levied. */
    private static final float WHOLE = 0.5f;

    /** The Strain every levy costs. */
    private static final float STRAIN_SHARE = 0.25f;

    /**
     * Both values are added to the main-hand attribute modifiers in getAttributeModifiers; other
     * slots keep the defaults.
     */
    private static final double DAMAGE = 2.0;
    private static final double SWING = -2.2;

    private static final String TAG = "inkwright:tithe";
    private static final String LEVIED = "levied";

    /** The effect look used for the levy arc. */
    public static final String LOOK = "weapon_tithe_blade";

    /** The lifetime of the levy effect, in ticks. */
    public static final int LEVY_LIFE = 34;

    private static final int COLOUR = 0xFF9EDBFF;

    public TitheBladeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity victim, LivingEntity wright) {
        if (wright.m_9236_().f_46443_) return true;
        // Everything below needs a ServerPlayer, so any other wielder gets the plain hit with no
        // levy.
        if (!(wright instanceof ServerPlayer player)) return true;

        if (!initiated(player)) {
            player.m_5661_(Component.m_237115_("message.inkwright.tithe_blade.dead").m_130940_(ChatFormatting.DARK_GRAY), true);
            return true;
        }

        // Only a living target still at or above half its health can be levied.
        if (victim.m_21223_() <= 0f || victim.m_21233_() <= 0f || victim.m_21223_() < victim.m_21233_() * WHOLE) {
            player.m_5661_(Component.m_237115_("message.inkwright.tithe_blade.spent").m_130940_(ChatFormatting.DARK_GRAY), true);
            return true;
        }

        // Checked before any Weft moves, so a repeat hit on a remembered target gains nothing and
        // costs no Strain.
        if (levied(stack, victim.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.inkwright.tithe_blade.paid").m_130940_(ChatFormatting.DARK_GRAY), true);
            return true;
        }

        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return true;

        // Half the target's max health, capped.
        float owed = Math.min(TITHE_CAP, victim.m_21233_() * PER_HEALTH);

        // Only what the pool still has room for is gained.
        float gained = Math.min(owed, weft.max() - weft.current());
        // Worked numbers: max health 20 owes 10, and max health 40 owes 20, capped to 14. With the
        // pool at 95 of 100, only 5 of an owed 10 is gained. A full pool ends the levy here.
        if (gained <= 0f) {
            player.m_5661_(Component.m_237115_("message.inkwright.tithe_blade.full").m_130940_(ChatFormatting.DARK_GRAY), true);
            return true;
        }

        weft.set(weft.current() + gained, weft.max());
        InkwrightNetwork.syncTo(player, weft);

        // Recorded only after Weft was gained, so a full pool or a missing Weft capability leaves
        // the target free to be levied later.
        record(stack, victim.m_20148_());

        // The arc runs from the side of the target facing the wright to the wright's hand.
        if (player.m_9236_() instanceof ServerLevel level) {
            Vec3 middle = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.5, 0.0);
            Vec3 toward = player.m_20182_().m_82546_(victim.m_20182_());
            toward = new Vec3(toward.f_82479_, 0.0, toward.f_82481_);
            // A near-zero horizontal offset has no side to face, so the arc starts at the target's
            // middle.
            Vec3 wound = toward.m_82556_() < 1.0E-6 ? middle
                : middle.m_82549_(toward.m_82541_().m_82490_(victim.m_20205_() * 0.5 + 0.05));
            int key = Sfx.standingKey(victim.m_20148_(), level.m_46467_());
            // The As scope closes even if the arc throws.
            try (Sfx.As as = Sfx.as(LOOK, key, LEVY_LIFE)) {
                Sfx.arc(level, wound, handOf(player), COLOUR, gained);
            }
            level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        // The shown amount is truncated, so a gain of 4.5 reads as 4.
        player.m_5661_(Component.m_237110_("message.inkwright.tithe_blade.levied", (int) gained).m_130940_(ChatFormatting.AQUA), true);

        // Every levy costs a share of Strain.
        StrainEvents.onOverdraw(player, STRAIN_SHARE);
        return true;
    }

    private static boolean levied(ItemStack stack, UUID victim) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A stack that was never levied has no tag and counts as having levied no one.
        if (tag == null) return false;
        // 11: int-array tags, the form the UUIDs are stored in
        ListTag ids = tag.m_128437_(LEVIED, 11);
        for (int i = 0; i < ids.size(); i++) {
            if (victim.equals(NbtUtils.m_129233_(ids.get(i)))) return true;
        }
        return false;
    }

    private static void record(ItemStack stack, UUID victim) {
        CompoundTag tag = stack.m_41698_(TAG);
        ListTag ids = tag.m_128437_(LEVIED, 11);
        ids.add(NbtUtils.m_129226_(victim));
        while (ids.size() > MEMORY) ids.remove(0);
        tag.m_128365_(LEVIED, ids);
    }

    /**
     * The point where the held blade sits: in front of the eyes, off to the right and a little
     * lowered.
     */
    private static Vec3 handOf(Player wearer) {
        Vec3 look = wearer.m_20154_().m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        // Looking straight up or down leaves no horizontal direction to turn, so a fixed side is
        // used.
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1.0, 0.0, 0.0);
        return wearer.m_146892_().m_82549_(look.m_82490_(0.5)).m_82549_(right.m_82541_().m_82490_(0.3))
            .m_82492_(0.0, 0.35, 0.0);
    }

    private static boolean initiated(Player player) {
        // A player without the Initiation capability counts as not initiated.
        return player.getCapability(Initiation.INITIATION).map(initiation -> initiation.isInitiated()).orElse(false);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
            .put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tithe blade", DAMAGE, AttributeModifier.Operation.ADDITION))
            .put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tithe blade", SWING, AttributeModifier.Operation.ADDITION))
            .build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.inkwright.tithe_blade.trade", (int) TITHE_CAP)
            .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.inkwright.tithe_blade.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Changes to the stack's tag, such as the levied list, don't replay the re-equip
        // animation; only a slot or item change does.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }
}

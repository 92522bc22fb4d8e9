package dev.evrevik.inkwright.common.item.arms;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.evrevik.inkwright.client.render.item.ImbuedArmsClient;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * <h1>The Culling Glaive.</h1>
 *
 * <p>Dormant it is a plain weapon with {@value #DARK_DAMAGE} extra attack
 * damage. Using it lights it for {@value #IGNITE} Weft: lit, it hits harder,
 * swings a little faster and gains {@value #LIT_REACH} entity reach, while
 * draining {@value #DRAIN} Weft every tick it is held. Dropping it out of the
 * hands, running dry, or using it again puts it out.</p>
 *
 * <p>A charged lit hit also damages every other reapable living thing within
 * {@value #ARC} blocks of the struck target.</p>
 *
 * <p>The lit state lives in the stack's NBT, stamped with the game time of
 * every change.</p>
 */
public class CullingGlaiveItem extends Item
{
    /* ─── The glaive's numbers ─── */

    /** Weft cost of lighting the glaive, paid once on use. */
    public static final float IGNITE   = 14.0f;
    /** Weft drained every tick while the glaive is held lit. */
    public static final float DRAIN    = 0.6f;
    /** Radius of the reap around the struck target. */
    public static final double ARC     = 3.0;
    /** Share of the attack damage dealt to each body caught in the reap. */
    public static final float CARRY    = 0.6f;
    /** Attack strength above which a lit hit reaps. */
    public static final float CHARGED  = 0.9f;

    private static final double DARK_DAMAGE = 2.0;   // base 1 + this: 3 damage
    private static final double LIT_DAMAGE  = 8.0;   // base 1 + this: 9 damage
    private static final double DARK_SWING  = -3.0;  // base 4 + this: 1.0 swings per second
    private static final double LIT_SWING   = -2.9;  // base 4 + this: 1.1 swings per second
    /**
     * This is added to the entity reach attribute only while lit.
     */
    private static final double LIT_REACH   = 2.0;   // extra entity reach while lit

    /**
     * At 20 ticks a second, a value of 10 means two syncs a second.
     */
    private static final int SYNC_EVERY = 10;        // ticks between Weft syncs while draining

    /** The colour of the glaive's effects. */
    public static final int COLOUR = 0xFF9EDBFF;

    /** The Sfx style key for the glaive's effects. */
    public static final String LOOK = "arm_culling_glaive";

    /** Slash sizes: on lighting, and on a lit hit that reaps nothing. */
    public static final double OPEN_MARK = 2.6;
    public static final double LONE_MARK = 1.8;

    private static final String TAG = "inkwright:glaive";
    private static final String LIT = "lit";
    private static final String CHANGED_AT = "changedAt";
    /** The reach modifier's fixed id. */
    private static final UUID REACH_ID = UUID.fromString("2b70c8ae-6d31-4f55-9a13-71e4c9f8a370");
    /** Each wright's attack strength at the start of the swing, before the swing resets it. */
    private static final Map<Player, Float> SWING = new WeakHashMap<>();

    public CullingGlaiveItem(Properties props) { super(props); }

    /* ─── Lighting ─── */

    /** Use to light the glaive, or to put it out when it is already lit. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // While f_46443_ is set the stack is returned untouched, so the lit state and the Weft
        // change only on the other side.
        if (level.f_46443_) return InteractionResultHolder.m_19096_(stack);

        // Putting it out needs no initiation and no Weft, and the lighting cost is not refunded.
        if (lit(stack)) {                           // using a lit glaive puts it out
            close(stack, level, player);
            return InteractionResultHolder.m_19096_(stack);
        }

        // Only the initiated may light the glaive.
        if (!Initiation.isInitiated(player)) {
            say(player, "message.inkwright.culling_glaive.dead", ChatFormatting.DARK_GRAY);
            return InteractionResultHolder.m_19100_(stack);
        }

        // Lighting costs Weft unless the wright's Weft is infinite.
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return InteractionResultHolder.m_19100_(stack);
        // Infinite Weft skips both the affordability check and the spend.
        if (!weft.isInfinite() && !weft.canAfford(IGNITE)) {
            say(player, "message.inkwright.culling_glaive.dry", ChatFormatting.DARK_AQUA);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.6f, 1.3f);
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!weft.isInfinite()) {
            weft.spend(IGNITE);
            sync(player, weft);
        }

        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128379_(LIT, true);
        // The tick is rewritten on every change, so changedAt reports the latest flip.
        tag.m_128356_(CHANGED_AT, level.m_46467_());

        if (level instanceof ServerLevel server) {
            // A slash and a shockwave just ahead of the wright's eyes.
            Vec3 toward = player.m_20154_().m_82541_();
            Vec3 from   = player.m_146892_().m_82549_(toward.m_82490_(1.6));
            try (var ignored = Sfx.as(LOOK)) {
                Sfx.slash(server, from, toward, 0f, OPEN_MARK, COLOUR);
                Sfx.shockwave(server, from, toward, 1.1, COLOUR);
            }
        }
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 0.6f, 0.8f);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Puts the glaive out; plays a sound only when a player is given. */
    private static void close(ItemStack stack, Level level, @Nullable Player chargedTo) {
        CompoundTag tag = stack.m_41698_(TAG);
        tag.m_128379_(LIT, false);
        tag.m_128356_(CHANGED_AT, level.m_46467_());
        if (chargedTo != null)
            level.m_6263_(null, chargedTo.m_20185_(), chargedTo.m_20186_(), chargedTo.m_20189_(),
                    SoundEvents.f_11937_, SoundSource.PLAYERS, 0.4f, 1.2f);
    }

    /** Drains Weft every tick while the glaive is held lit, and puts it out
     * when it leaves the hands or the Weft runs dry. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_ || !lit(stack)) return;
        if (!(entity instanceof Player player)) return;

        // Out of the hand, out of the light.
        if (player.m_21205_() != stack && player.m_21206_() != stack) {
            // No player is passed, so putting it out this way plays no sound.
            close(stack, level, null);
            return;
        }

        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // Without the Weft capability the glaive cannot stay lit.
        if (weft == null) { close(stack, level, player); return; }
        // Infinite Weft is never drained and never gutters, and nothing is synced.
        if (weft.isInfinite()) return;
        // The check comes before the spend, so a wright with less than DRAIN left gutters instead
        // of being charged a partial tick.
        if (!weft.canAfford(DRAIN)) {
            close(stack, level, player);
            say(player, "message.inkwright.culling_glaive.guttered", ChatFormatting.DARK_AQUA);
            return;
        }

        weft.spend(DRAIN);
        // Weft is drained every tick but synced only when the player's tick counter is a multiple
        // of SYNC_EVERY. The synced value can lag by up to 9 ticks of drain, 9 × 0.6 = 5.4 Weft.
        if (player.f_19797_ % SYNC_EVERY == 0) sync(player, weft);
    }

    /* ─── The swing ─── */

    /** Notes the attack strength before the swing resets it; never cancels the attack. */
    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        if (!player.m_9236_().f_46443_) SWING.put(player, player.m_36403_(0.5f));
        return false;
    }

    /** A lit hit plays the slash; a charged lit hit also reaps the bodies
     * around the target. */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (!lit(stack)) return true;
        if (attacker.m_9236_().f_46443_) return true;
        if (!(attacker.m_9236_() instanceof ServerLevel level) || !(attacker instanceof Player wright)) return true;

        // The comparison is strict: a strength of exactly CHARGED does not reap. Uncharged lit
        // hits still play the smaller slash below.
        Float strength = SWING.remove(wright);
        boolean capped = (strength != null ? strength : wright.m_36403_(0.5f)) > CHARGED;

        // The reap: every reapable body around the target is hurt, with its
        // invulnerability frames cleared first so each one takes the hit.
        float blow = (float) wright.m_21133_(Attributes.f_22281_) * 0.6f;
        // The reap is centred at the target's mid-height, not its feet.
        Vec3 hub = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        int reaped = 0;
        if (capped) for (Entity e : level.m_6249_(wright,
                new AABB(hub, hub).m_82400_(ARC),
                e -> reapable(e, target, wright))) {
            LivingEntity mine = (LivingEntity) e;
            mine.f_19802_ = 0;
            mine.m_6469_(level.m_269111_().m_269075_(wright), blow);
            // This counts bodies hit, whether or not the damage landed. Any count above zero picks
            // the wide slash, the shake and the heavier sound.
            reaped++;
        }

        Vec3 toward = wright.m_20154_().m_82541_();
        try (var ignored = Sfx.as(LOOK)) {
            Sfx.slash(level, hub, toward, 0f, reaped > 0 ? ARC : LONE_MARK, COLOUR);
            if (reaped > 0) Sfx.shake(level, hub, 1.6f, 8, 4);
        }
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                reaped > 0 ? SoundEvents.f_12317_ : SoundEvents.f_144242_,
                SoundSource.PLAYERS, 0.8f, reaped > 0 ? 0.7f : 1.2f);
        // True is returned on every path, including dormant, unhandled-side and non-player
        // attackers.
        return true;
    }

    /** The reap's rule: a living, pickable body that is neither the struck
     * target nor the wright, not an armour stand, and not a tamed animal the
     * wright owns. */
    private static boolean reapable(Entity e, LivingEntity struck, Player wright) {
        if (!(e instanceof LivingEntity mob) || mob == struck || mob == wright) return false;
        if (!mob.m_6084_() || !mob.m_6087_()) return false;
        if (mob instanceof ArmorStand) return false;
        // Only the wright's own tamed animals are spared; other players' tamed animals are reaped.
        if (mob instanceof TamableAnimal tame && wright.equals(tame.m_269323_())) return false;
        return true;
    }

    /* ─── Numbers & glint ─── */

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Only the main hand gets the glaive's numbers. A glaive lit in the off hand still drains
        // Weft each tick, but it adds no damage, swing or reach.
        if (slot != EquipmentSlot.MAINHAND) return super.getAttributeModifiers(slot, stack);

        boolean lit = lit(stack);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> built = ImmutableMultimap.builder();
        // The lit and dormant values share one id per attribute, so switching state replaces the
        // modifier rather than stacking a second one.
        built.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Culling Glaive",
                lit ? LIT_DAMAGE : DARK_DAMAGE, AttributeModifier.Operation.ADDITION));
        built.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Culling Glaive",
                lit ? LIT_SWING : DARK_SWING, AttributeModifier.Operation.ADDITION));
        // REACH_ID is fixed for the same reason, so the reach bonus exists only while lit and
        // never doubles.
        if (lit) built.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(
                REACH_ID, "Culling Glaive", LIT_REACH, AttributeModifier.Operation.ADDITION));
        return built.build();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return lit(stack);
    }

    /* ─── State ─── */

    /** Whether this glaive is lit, read from the stack alone. */
    public static boolean lit(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A stack with no glaive tag reads as dormant.
        return tag != null && tag.m_128471_(LIT);
    }

    /** Game tick of the last lit-state change, or {@link Long#MIN_VALUE} if
     * there has been none. */
    public static long changedAt(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag != null && tag.m_128441_(CHANGED_AT) ? tag.m_128454_(CHANGED_AT) : Long.MIN_VALUE;
    }

    private static void sync(Player player, Weft weft) {
        if (player instanceof ServerPlayer sp) InkwrightNetwork.syncTo(sp, weft);
    }

    private static void say(Player player, String key, ChatFormatting colour) {
        player.m_5661_(Component.m_237115_(key).m_130940_(colour), true);
    }

    /* ─── Tooltip ─── */

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        boolean lit = lit(stack);
        tooltip.add(Component.m_237115_(lit
                ? "tooltip.inkwright.culling_glaive.armed"
                : "tooltip.inkwright.culling_glaive.dormant").m_130940_(lit ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.inkwright.culling_glaive.cost",
                (int) IGNITE, String.format("%.0f", 12.0f)).m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("tooltip.inkwright.culling_glaive.fails").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /* ─── Held pose ─── */

    /** Changing slot or item replays the equip animation; lighting and
     * putting out the glaive do not. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Only the item is compared, not the tag, so rewriting LIT and CHANGED_AT does not count
        // as a new item.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    /* ─── Client ─── */

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            // The client class is referenced only inside this lambda, so it is not run on a
            // dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ImbuedArmsClient.attachCullingGlaive(consumer));
    }
}

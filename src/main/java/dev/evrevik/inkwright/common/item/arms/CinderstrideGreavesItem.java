package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.client.render.item.WornArmsClient;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.WornArms;
import dev.evrevik.inkwright.common.spell.Ground;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * <b>The Cinderstride</b>: Weft-woven leggings. While the wearer sprints on the ground
 * with Weft to spare, the greaves light up and every new block stepped on gets a burning
 * ember. For a while afterwards, anything but the wearer standing on an ember is set
 * alight.
 */
public class CinderstrideGreavesItem extends ArmorItem {

    /** Weft spent per ember laid. */
    public static final float TILE_COST = 2F;
    /** Ticks an ember keeps burning. */
    public static final int TILE_LIFE = 70;
    /** Seconds a creature standing on an ember is set alight for. */
    public static final int BURN_SECONDS = 4;

    /** The most embers kept at once; the oldest are dropped first. */
    private static final int CEILING = 200;

    /** The greaves' tint. */
    public static final int COLOUR = 0xFF9EDBFF;

    /** The look the effects use. */
    public static final String LOOK = "arm_cinderstride_greaves";

    private static final String TAG = "inkwright:cinderstride";
    private static final String LIT = "lit";

    public CinderstrideGreavesItem(Properties props) {
        super(WornArms.WEFT_WEAVE, ArmorItem.Type.LEGGINGS, props);
    }

    // ── The lit state ────────────────────────────────────────────────────

    /** Whether the greaves are lit right now. */
    public static boolean isLit(ItemStack weave) {
        CompoundTag tag = weave.m_41737_(TAG);
        return tag != null && tag.m_128471_(LIT);
    }

    private static void setLit(ItemStack weave, boolean lit) {
        // Writes only on a change, so unlit greaves without a tag never get one.
        if (isLit(weave) == lit) return;
        weave.m_41698_(TAG).m_128379_(LIT, lit);
    }

    @Override
    public void m_6883_(ItemStack weave, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(weave, level, entity, slot, selected);
        // Greaves held anywhere but the legs slot go dark.
        if (entity instanceof ServerPlayer wright && wright.m_6844_(EquipmentSlot.LEGS) != weave) {
            setLit(weave, false);
        }
    }

    // ── The embers ───────────────────────────────────────────────────────

    /**
     * One ember: the dimension and block it lies on, who laid it, and the game time it
     * goes out.
     */
    private record Ember(ResourceKey<Level> dimension, BlockPos where, UUID owner, long dieAt) {}

    /**
     * One queue shared by all wearers and dimensions, oldest first; it lives only in memory.
     */
    private static final Deque<Ember> EMBERS = new ArrayDeque<>();

    /**
     * One tick of worn greaves: they are lit while the wearer sprints on the ground, is
     * initiated and can pay. While lit, a new ember is laid and paid for unless the
     * wearer's latest ember already lies on this block.
     */
    private static void stride(ServerPlayer wright, ItemStack weave) {
        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        // Lit needs the Weft capability, initiation and at least TILE_COST (2) unless the Weft is
        // infinite.
        boolean fed = weft != null && Initiation.isInitiated(wright)
                && (weft.isInfinite() || weft.canAfford(TILE_COST));
        boolean lit = wright.m_20142_() && wright.m_20096_() && fed;

        // The sound plays only when the lit state flips, not every tick.
        if (lit != isLit(weave)) {
            setLit(weave, lit);
            wright.m_284548_().m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                    lit ? SoundEvents.f_11936_ : SoundEvents.f_11937_,
                    SoundSource.PLAYERS, 0.4F, lit ? 1.4F : 1.7F);
        }
        if (!lit) return;

        BlockPos under = wright.m_20183_();
        // Only the wearer's latest ember is compared, so stepping back onto an older ember's block
        // lays and pays for a new one.
        if (standing(wright.m_9236_().m_46472_(), wright.m_20148_(), under)) return; // burning ground is free

        if (weft != null && !weft.isInfinite()) weft.spend(TILE_COST);
        lay(wright.m_284548_(), wright.m_20148_(), under, wright.m_146908_());
    }

    /** Record an ember under the feet and draw a flame and a burnt footprint, left or
     *  right by the block's parity. */
    private static void lay(ServerLevel level, UUID owner, BlockPos under, float yRot) {
        while (EMBERS.size() >= CEILING) EMBERS.pollFirst();
        EMBERS.addLast(new Ember(level.m_46472_(), under, owner, level.m_46467_() + TILE_LIFE));
        Vec3 at = Vec3.m_82539_(under).m_82520_(0D, 0.05D, 0D);
        // Neighbouring blocks differ in parity, so a straight walk alternates feet: x 3, z 4 sums
        // to 7, odd, so right.
        boolean left = ((under.m_123341_() + under.m_123343_()) & 1) == 0;

        // Each footprint is shifted sideways, to the left or right of the walking line.
        double theta = Math.toRadians(yRot + 90F);
        Vec3 out = new Vec3(-Math.sin(theta), 0D, Math.cos(theta)).m_82490_(left ? -0.14D : 0.14D);
        try (Sfx.As done = Sfx.as(LOOK)) {
            // The flame lasts TILE_LIFE, as long as the ember burns.
            Sfx.flame(level, at.m_82549_(out), 0.9D, 0xFFE8ECF2, TILE_LIFE);
            Sfx.decal(level, at.m_82549_(out), Sfx.UP, 0.19D,
                    left ? Ground.BURNT_LEFT : Ground.BURNT_RIGHT,
                    yRot + 90F, 0xFFE8ECF2, 190);
        }
    }

    /** Whether the owner's most recent ember lies on this block in this dimension. */
    private static boolean standing(ResourceKey<Level> dimension, UUID owner, BlockPos under) {
        Iterator<Ember> it = EMBERS.descendingIterator();
        while (it.hasNext()) {
            Ember e = it.next();
            if (e.owner().equals(owner)) {
                return e.dimension().equals(dimension) && e.where().equals(under);
            }
        }
        return false;
    }

    /**
     * Drop the oldest embers that have gone out or whose dimension is gone, then set
     * alight every creature but the owner standing on an ember in a loaded chunk.
     */
    private static void burn(MinecraftServer server) {
        // Pruning drops dead heads, or heads whose dimension isn't loaded, and stops at the first
        // live one.
        while (true) {
            Ember head = EMBERS.peekFirst();
            if (head == null) return;
            ServerLevel laidIn = server.m_129880_(head.dimension());
            if (laidIn != null && laidIn.m_46467_() < head.dieAt()) {
                break;
            } else {
                EMBERS.pollFirst();
            }
        }

        for (Ember ember : EMBERS) {
            ServerLevel level = server.m_129880_(ember.dimension());
            if (level == null) continue;
            if (!level.m_46805_(ember.where())) continue; // an unloaded chunk holds its fire
            // The box reaches 0.35 above and below the block: a block at y 64 spans 63.65 to
            // 65.35, taking in creatures standing on top of it.
            AABB column = new AABB(ember.where()).m_82377_(0D, 0.35D, 0D);
            for (LivingEntity living : level.m_45976_(LivingEntity.class, column)) {
                if (living.m_20148_().equals(ember.owner())) continue; // your own embers never burn you
                // Fire-immune creatures are passed over.
                if (living.m_5825_()) continue;
                // Reapplied every tick while standing, so the burn lasts 4 s after stepping off.
                living.m_20254_(BURN_SECONDS);
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class StrideHooks {

        private StrideHooks() {}

        /** Checks the worn greaves at the end of every server player tick. */
        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // Tick events fire at both the start and the end of a tick; only the end is handled,
            // so each tick is handled once.
            if (event.phase != TickEvent.Phase.END) return;
            if (!(event.player instanceof ServerPlayer wright)) return;
            // Only greaves worn in the legs slot stride.
            ItemStack legs = wright.m_6844_(EquipmentSlot.LEGS);
            if (!(legs.m_41720_() instanceof CinderstrideGreavesItem)) return;
            stride(wright, legs);
        }

        /** Burns the embers at the end of every server tick while any are laid. */
        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            // With no embers laid, burn() isn't called at all.
            if (EMBERS.isEmpty()) return;
            burn(event.getServer());
        }

        /** Embers don't outlive the server. */
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // The queue is static, so without this a later server in the same process would
            // inherit old embers.
            EMBERS.clear();
        }
    }

    // ── Tooltip + animation ──────────────────────────────────────────────

    @Override
    public void m_7373_(ItemStack weave, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_(isLit(weave)
                ? "tooltip.inkwright.cinderstride_greaves.armed"
                : "tooltip.inkwright.cinderstride_greaves.dormant",
                (int) TILE_COST).m_130940_(isLit(weave) ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("tooltip.inkwright.cinderstride_greaves.trade")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.cinderstride_greaves.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Nullable
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The same leggings texture for every wearer, slot and layer type.
        return "inkwright:textures/models/armor/cinderstride_greaves_layer_2.png";
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // The greaves glint only while lit.
        return isLit(stack);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldWeave, ItemStack newWeave, boolean slotChanged) {
        // The lit flag toggles the tag while worn, so the same greaves in the same slot don't
        // replay the equip animation.
        return slotChanged || oldWeave.m_41720_() != newWeave.m_41720_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                WornArmsClient.attachCinderstrideGreaves(consumer));
    }
}

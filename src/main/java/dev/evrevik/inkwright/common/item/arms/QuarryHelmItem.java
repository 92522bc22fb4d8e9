package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.client.render.item.WornArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.WornArms;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.HashMap;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Quarry Helm</b> — a helmet that marks hunted mobs.
 *
 * <p>The helm opens while an initiated wearer crouches with enough weft for a mark. While open,
 * holding the aim on a huntable living target within {@link #REACH} blocks drains weft every tick;
 * after {@link #SIGHT_TICKS} ticks on the same target the helm spends {@link #MARK_COST} weft and
 * marks it for {@link #MARK_TICKS} ticks. While the mark lasts and the helm is worn, the wearer's
 * hits on that target deal {@link #MARK_BITE} times the damage.
 */
public class QuarryHelmItem extends ArmorItem {

    /** Weft to mark one quarry. */
    public static final float MARK_COST = 6.0F;
    /** Weft drained each tick the aim rests on an unmarked quarry. */
    public static final float SIGHT_DRAIN = 0.25F;
    /** Ticks of keeping the aim on a quarry before the helm marks it. */
    public static final int SIGHT_TICKS = 14;
    /** Ticks a mark lives (13s). */
    public static final int MARK_TICKS = 260;
    /** How far the sighting scan reaches, in blocks. */
    public static final double REACH = 28.0;
    /** Damage multiplier for the hunter's hits on a quarry it has marked. */
    public static final float MARK_BITE = 1.3F;
    /** Colour of the helm's effects. */
    public static final int COLOUR = 0xFF9EDBFF;
    /** Effect style key for the helm's visuals. */
    public static final String LOOK = "arm_quarry_helm";

    /** Arc strength when the aim first rests on a quarry. */
    public static final float GAZE = 1.0F;
    /** Arc strength when a mark is laid. */
    public static final float LINE = 2.0F;
    /** Slash scale when a mark is laid. */
    public static final double BRAND_MARK = 1.2;
    /** Slash scale when a marked quarry is struck. */
    public static final double BITE_MARK = 0.9;

    /**
     * Sub-tag holding the open flag. If it is absent, isOpen() reads false.
     */
    private static final String TAG = "inkwright:quarry_helm";
    /** Whether the helm is open (wearer crouching with enough weft). */
    private static final String OPEN = "open";

    public QuarryHelmItem(Item.Properties properties) {
        super(WornArms.WEFT_WEAVE, Type.HELMET, properties);
    }

    // ---- open / shut -------------------------------------------------------------

    /** Whether the helm is currently open. */
    public static boolean isOpen(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        return tag != null && tag.m_128471_(OPEN);
    }

    /** Writes the flag only when it changes — called per tick. */
    private static void setOpen(ItemStack stack, boolean open) {
        if (isOpen(stack) == open) return;
        stack.m_41698_(TAG).m_128379_(OPEN, open);
    }

    // ---- the hunt (server; driven from HelmHooks) -------------------------------

    /** Server-side model of "is this wearer presently aimed at something, and for how long."
     *  Keyed by player (weak) so dropped players lose their state. */
    private static final Map<Player, Sighting> SIGHTS = new WeakHashMap<>();

    /**
     * held counts the ticks spent on the mob in at. It resets to 0 on a new target, on no target
     * or a marked one, and after every mark attempt.
     */
    private static final class Sighting {
        /** Which mob the aim is currently resting on, or null between targets. */
        @Nullable private UUID at;
        /** Ticks the aim has been held on it. */
        private int held;
    }

    /** One player tick: open or shut the helm by crouch and weft, and while open, score the
     *  aimed quarry and mark it once the aim has been held long enough. */
    private static void hunt(ServerPlayer wright, ItemStack helm) {
        Weft weft = wright.getCapability(WeftCapability.WEFT).orElse(null);
        // The helm may only open with enough weft for a mark.
        boolean able = weft != null && Initiation.isInitiated(wright)
                && (weft.isInfinite() || weft.canAfford(MARK_COST));

        // Crouching opens the helm.
        boolean open = wright.m_6047_() && able;
        // The open and shut sound plays only on a change, not on every tick.
        if (open != isOpen(helm)) {
            setOpen(helm, open);
            wright.m_284548_().m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
                    open ? SoundEvents.f_12012_ : SoundEvents.f_12011_, SoundSource.PLAYERS,
                    0.35F, open ? 1.9F : 1.5F);
        }
        if (!open) {
            SIGHTS.remove(wright);   // closing the helm drops the held aim
            return;
        }

        LivingEntity quarry = sighted(wright);
        // The entry is created only while the helm is open, and it is removed again on closing or
        // when the helm leaves the head.
        Sighting sighting = SIGHTS.computeIfAbsent(wright, p -> new Sighting());
        // A target this wearer already has a live mark on counts as nothing, so a live mark is
        // never re-laid or extended.
        if (quarry == null || marked(quarry, wright)) {
            sighting.at = null;
            sighting.held = 0;
            return;   // open, but the line rests on nothing huntable (or nothing unmarked) — no flare, no spend
        }

        // equals(null) is false, so the first target after a reset also flares and starts from 0.
        if (!quarry.m_20148_().equals(sighting.at)) {
            // Aim just came to rest on a new quarry — flare an arc to it and restart the count.
            sighting.at = quarry.m_20148_();
            sighting.held = 0;
            try (Sfx.As ignored = Sfx.as(LOOK)) {
                Sfx.arc(wright.m_284548_(), wright.m_146892_(), middle(quarry), COLOUR, GAZE);
            }
        }

        // Each tick the aim is held on the quarry costs a trickle of weft.
        if (weft != null && !weft.isInfinite()) weft.spend(SIGHT_DRAIN);
        sighting.held += 1;
        if (sighting.held < SIGHT_TICKS) return;   // a passing eye is not a sighting
        // The count resets whether or not lay() succeeds, so a dry attempt waits another 14
        // draining ticks before it tries again.
        sighting.held = 0;

        // A mark costs 14 × 0.25 = 3.5 in drain plus 6, so 9.5 weft in all. With less, the helm
        // shuts partway through the sighting, or lay() reports dry.
        lay(wright, quarry, weft);
    }

    /** The sighting: test the charge, stamp the mark, lay the arc + shockwave + slash. */
    private static void lay(ServerPlayer wright, LivingEntity quarry, @Nullable Weft weft) {
        if (weft != null && !weft.isInfinite()) {
            // The drain taken earlier this tick can leave less than MARK_COST even though the helm
            // opened. In that case nothing is spent and no mark is laid.
            if (!weft.canAfford(MARK_COST)) {
                wright.m_5661_(Component.m_237115_("message.inkwright.quarry_helm.dry")
                        .m_130940_(ChatFormatting.DARK_AQUA), true);
                return;
            }
            weft.spend(MARK_COST);
        }

        ServerLevel level = wright.m_284548_();
        long expires = level.m_46467_() + MARK_TICKS;
        // There is one mark per quarry UUID, and another hunter's mark replaces it. For example, a
        // mark laid at time 1000 expires at 1260 and is live through 1259.
        MARKS.put(quarry.m_20148_(), new Mark(wright.m_20148_(), expires));
        // Outline the marked quarry for as long as the mark lives.
        Outline.mark(level, "quarry_helm", quarry, Outline.Style.LINE, COLOUR, MARK_TICKS);
        try (Sfx.As ignored = Sfx.as(LOOK)) {
            Sfx.arc(level, wright.m_146892_(), middle(quarry), COLOUR, LINE);
            Sfx.shockwave(level, quarry.m_20182_(), quarry.m_20205_() + 0.6, COLOUR);
            Sfx.slash(level, middle(quarry), wright.m_20154_(), 0F, 1.2, COLOUR);
        }
        level.m_6263_(null, quarry.m_20185_(), quarry.m_20186_(), quarry.m_20189_(),
                SoundEvents.f_144245_, SoundSource.PLAYERS, 0.8F, 0.6F);
        wright.m_5661_(Component.m_237110_("message.inkwright.quarry_helm.marked", quarry.m_5446_())
                .m_130940_(ChatFormatting.AQUA), true);
    }

    // ---- sighting ----------------------------------------------------------------

    /** The first huntable living entity along the look line within {@link #REACH}, provided the
     *  wearer has line of sight to it. */
    @Nullable
    private static LivingEntity sighted(ServerPlayer wright) {
        Vec3 eye = wright.m_146892_();
        Vec3 look = wright.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(REACH));
        // The search box is swept from the wearer's bounds along the whole 28-block look vector
        // and grown by 1 on every side. The limit is passed squared, 28 × 28 = 784.
        AABB search = wright.m_20191_().m_82369_(look.m_82490_(REACH)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(wright, eye, end, search,
                e -> e instanceof LivingEntity living && WeftShotEntity.huntable(living, wright),
                REACH * REACH);
        return hit != null && hit.m_82443_() instanceof LivingEntity quarry
                && wright.m_142582_(quarry) ? quarry : null;
    }

    // ---- the marks ledger -------------------------------------------------------

    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    /**
     * The mark holds the hunter's UUID, so only that hunter's sightings and hits see it. Expired
     * entries stay in the map until the sweep removes them.
     */
    private record Mark(UUID hunter, long expires) {}

    /** Is `quarry` marked by this hunter, and is the mark still live? */
    private static boolean marked(LivingEntity quarry, Player hunter) {
        Mark mark = MARKS.get(quarry.m_20148_());
        // Expiry is compared with the quarry's level time, so an expired entry that has not been
        // swept already reads as unmarked.
        return mark != null && mark.hunter().equals(hunter.m_20148_())
                && quarry.m_9236_().m_46467_() < mark.expires();
    }

    /** A point a little above the middle of the entity's height, where the effects land. */
    private static Vec3 middle(LivingEntity entity) {
        // For an entity 1.8 tall, the point is 0.99 above m_20182_.
        return entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.55, 0);
    }

    // ---- worn look ------------------------------------------------------------------

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "inkwright:textures/item/quarry_helm_model.png";
    }

    /** Glints while the helm is open. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return isOpen(stack);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Opening and shutting rewrite the tag on every crouch change, and that never replays the
        // re-equip animation.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    // ---- tooltip ---------------------------------------------------------------

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The cost argument is MARK_COST as an int, 6.
        lines.add(Component.m_237110_(isOpen(stack)
                        ? "tooltip.inkwright.quarry_helm.armed" : "tooltip.inkwright.quarry_helm.dormant",
                        (int) MARK_COST)
                .m_130940_(isOpen(stack) ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA));
        lines.add(Component.m_237115_("tooltip.inkwright.quarry_helm.trade")
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.inkwright.quarry_helm.fails")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Forge event hooks driving the hunt, the bite on marked quarry and the mark sweep. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class HelmHooks {

        private HelmHooks() {}

        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // This runs once per tick, at END and for server players only. Any other head item
            // clears the held aim, so taking the helm off restarts the count.
            if (event.phase != TickEvent.Phase.END
                    || !(event.player instanceof ServerPlayer wright)) return;
            ItemStack helm = wright.m_6844_(EquipmentSlot.HEAD);
            if (helm.m_41720_() instanceof QuarryHelmItem) {
                QuarryHelmItem.hunt(wright, helm);
            } else {
                // No helm on the head: forget the held aim.
                SIGHTS.remove(wright);
            }
        }

        /** A marked quarry takes more from its hunter. */
        @SubscribeEvent
        public static void onHurt(LivingHurtEvent event) {
            // Only hits credited to a ServerPlayer can bite.
            if (!(event.getSource().m_7639_() instanceof ServerPlayer wright)) return;
            // Marks outlive the helm, so the bite only applies while the helm is worn.
            if (!(wright.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD).m_41720_()
                    instanceof QuarryHelmItem)) return;
            LivingEntity quarry = event.getEntity();
            if (!marked(quarry, wright)) return;
            // For example, a 10-damage hit on the hunter's live mark becomes 13.
            event.setAmount(event.getAmount() * MARK_BITE);
            if (quarry.m_9236_() instanceof ServerLevel level) {
                try (Sfx.As ignored = Sfx.as(LOOK)) {
                    Sfx.slash(level, middle(quarry), wright.m_20154_(), 45F, BITE_MARK, COLOUR);
                }
            }
        }

        /** Ticks between sweeps of expired marks (2s). */
        private static final int SWEEP = 40;

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Nothing is done while no marks exist.
            if (event.phase != TickEvent.Phase.END || QuarryHelmItem.MARKS.isEmpty()) return;
            long now = event.getServer().m_129783_().m_46467_();
            // The sweep runs every 40 ticks of m_129783_ time. Between sweeps, expired entries
            // linger, but marked() already ignores them.
            if (now % SWEEP != 0) return;
            var marks = QuarryHelmItem.MARKS.entrySet().iterator();
            while (marks.hasNext()) {
                if (now >= marks.next().getValue().expires()) marks.remove();
            }
        }

        /** A server stopping takes the ledger with it. */
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // Both maps are static, so without this they would carry over into the next server
            // started in the same process, such as a reopened single-player world.
            QuarryHelmItem.MARKS.clear();
            QuarryHelmItem.SIGHTS.clear();
        }
    }

    /** Client render hooks, attached only on the client. */
    @Override
    @SuppressWarnings("removal")
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WornArmsClient.attachQuarryHelm(consumer));
    }
}

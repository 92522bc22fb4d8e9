package dev.evrevik.inkwright.common.item.arms;

import dev.evrevik.inkwright.client.render.item.ReachingArmsClient;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The Hollow Bow.
 *
 * <p>There is no combo and no trigger — only how long the string is drawn. The draw sets the bolt's
 * damage, pierce, homing and speed.
 *
 * <h2>The draw is continuous</h2>
 *
 * Held {@code 0.0} to {@code 1.0}, and scaled in exactly one place: {@link #pull}.
 */
public class HollowbowItem extends Item {

    /** What the loose costs, paid before the bolt exists. */
    public static final float COST = 10.0f;

    /** Ticks to full draw. */
    public static final int DRAW_TICKS = 20;

    /** Below this draw nothing is loosed. */
    public static final float MIN_DRAW = 0.25f;

    public static final int COLOUR = 0xFF9EDBFF;
    public static final String LOOK = "arm_hollowbow";

    /** Size of the muzzle slash, growing with the draw. */
    public static final double LOOSE_BASE = 0.4;
    public static final double LOOSE_PER_DRAW = 0.7;

    public static final String WAKE = "arm_hollow_wake";

    /** Speed of the loose itself, draw added to it below. */
    private static final double BASE_SPEED = 1.5;
    private static final double DRAW_SPEED = 2.3;

    private static final float BASE_DAMAGE = 4.0f;
    private static final float DRAW_DAMAGE = 8.0f;

    private static final float FULL_HOMING = 0.45f;

    private static final int COOLDOWN = 12;

    public HollowbowItem(Properties props) {
        super(props);
    }

    /** Held pull, {@code 0} (slack) to {@code 1} (full). */
    public static float pull(int usingTicks) {
        // Ten ticks held gives 0.5. Holding past 20 ticks stays at 1.0, so a longer hold adds
        // nothing.
        return Mth.m_14036_(usingTicks / (float) DRAW_TICKS, 0.0f, 1.0f);
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    /** Effectively forever: the draw stops when we stop holding, never when the clock does. */
    public int m_8105_(ItemStack stack) {
        // The release works out ticks held as this value minus timeLeft, so both sides must come
        // from this one method.
        return 72000;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /**
     * The loose, decided on the server.
     *
     * <p>A draw that the cost gate turns away looses nothing and spends nothing.
     */
    public void m_5551_(ItemStack stack, Level level, LivingEntity holder, int timeLeft) {
        // Only a ServerLevel with a ServerPlayer holder goes on, so nothing is decided on the
        // client.
        if (level.f_46443_ || !(level instanceof ServerLevel sl) || !(holder instanceof ServerPlayer sp)) {
            return;
        }
        if (!Initiation.isInitiated(sp)) {
            say(sp, "dead", ChatFormatting.DARK_GRAY);
            return;
        }
        Weft weft = sp.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) {
            return;
        }
        // Affordability is checked before the draw, but the spend waits until the draw passes
        // MIN_DRAW. A refused or slack release therefore costs nothing.
        if (!weft.isInfinite() && !weft.canAfford(COST)) {
            say(sp, "dry", ChatFormatting.DARK_AQUA);
            return;
        }

        // MIN_DRAW of 0.25 needs 5 ticks held, and 4 ticks only plays the slack sound.
        float pull = pull(m_8105_(stack) - timeLeft);
        if (pull < MIN_DRAW) {
            say(sp, "slack", ChatFormatting.DARK_GRAY);
            sl.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.5f, 1.4f);
            return;
        }

        // An infinite weft is neither charged nor synced.
        if (!weft.isInfinite()) {
            weft.spend(COST);
            InkwrightNetwork.syncTo(sp, weft);
        }

        // Nock the bolt just in front of and slightly below the eyes, along the look direction.
        Vec3 look = sp.m_20154_().m_82541_();
        Vec3 start = sp.m_146892_().m_82549_(look.m_82490_(0.45)).m_82492_(0.0, 0.16, 0.0);

        WeftShotEntity bolt = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), sl, sp);
        bolt.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        bolt.setForm(2);
        bolt.setTint(COLOUR);
        // Damage runs from 4 at no draw to 12 at full, and is 8 at half. Pierce needs 12 ticks for
        // one (0.6) and 18 for two (0.9). 17 ticks is exactly 0.85 and still pierces once. Homing
        // is 0.45 at full but about 0.11 at half.
        bolt.setShotDamage(BASE_DAMAGE + DRAW_DAMAGE * pull);
        // A weak loose does not pierce; a full draw pierces twice.
        bolt.setPierce(pull > 0.85f ? 2 : pull > 0.55f ? 1 : 0);
        // Squared, so the homing also rewards the draw rather than merely arriving with it.
        bolt.setHoming(FULL_HOMING * pull * pull);
        bolt.setLook(LOOK);
        // Speed runs from 1.5 to 3.8, and is 2.65 at half draw.
        bolt.fire(look, BASE_SPEED + DRAW_SPEED * pull);
        sl.m_7967_(bolt);
        stack.m_41622_(1, sp, broken -> broken.m_21190_(sp.m_7655_()));

        // The muzzle slash fires at the shot's origin; the wake rides the live bolt.
        try (Sfx.As sfx = Sfx.as(LOOK)) {
            // The slash grows from 0.4 to 1.1 at full draw.
            Sfx.slash(sl, start, look, 90f, LOOSE_BASE + LOOSE_PER_DRAW * pull, COLOUR);
            Sfx.vfxFollow(sl, bolt, WAKE, look, 1.0f,
                    Sfx.handleFor(bolt, "wake"), true);
        }

        // Pitch drops with the draw: 1.3 at the minimum draw, 1.0 at full.
        sl.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11687_, SoundSource.PLAYERS, 0.9f, 1.4f - 0.4f * pull);
        // The cooldown is set only after a real loose. Every early return above leaves the bow
        // ready.
        sp.m_36335_().m_41524_(this, COOLDOWN);
    }

    private static void say(ServerPlayer sp, String key, ChatFormatting colour) {
        sp.m_5661_(Component.m_237115_("message.inkwright.hollowbow." + key).m_130940_(colour), true);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.inkwright.hollowbow.dormant").m_130940_(ChatFormatting.DARK_GRAY));
        // Shows the cost truncated to 10 and the cooldown of 12.
        tooltip.add(Component.m_237110_("tooltip.inkwright.hollowbow.armed",
                (int) COST, COOLDOWN).m_130940_(ChatFormatting.AQUA));
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) {
        // Replays only on a slot change or when m_41720_ differs, so a stack updated in place
        // while held does not replay it.
        return slotChanged || from.m_41720_() != to.m_41720_();
    }

    /** Client-only: the client extensions are attached only on the client dist. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ReachingArmsClient.attachHollowbow(consumer));
    }
}

/*
 * Defines one item class shared by every forged weapon kind, with all per-kind numbers read from
 * ForgedWeaponKind. Right-click goes through the use override: a non-bow used while sneaking in
 * the main hand raises a guard through WeaponCombat, the bow starts drawing, and any other use
 * calls activate. activate charges Weft through pay, starts the item cooldown, and runs the kind's
 * area, ray or chain ability between SpiritResonance.invoking and invocationEnded. The bow instead
 * fires a ForgedArrowEntity when the draw is released. The per-stack ForgeQuality tag, clamped to
 * 0 to 2, scales ability damage and arrow damage.
 */
package dev.evrevik.inkwright.common.forge;

import dev.evrevik.inkwright.client.render.rig.ForgedWeaponRenderer;
import dev.evrevik.inkwright.client.render.rig.WeaponMotion;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.resonance.SpiritResonance;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

public final class ForgedWeaponItem extends SwordItem {
    public final ForgedWeaponKind kind;

    public ForgedWeaponItem(ForgedWeaponKind kind) {
        // The damage modifier is kind.damage - 4 because the netherite tier adds its own bonus of
        // 4. For example, HAMMER gives 6 + 4 = 10.
        super(Tiers.NETHERITE, kind.damage - 4, kind.speed,
                new Properties().m_41503_(1200).m_41486_().m_41497_(Rarity.RARE));
        this.kind = kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The busy checks cover every use except a main-hand sneak with a non-bow, so guarding
        // stays possible during an attack combo or while the ability cooldown runs.
        if (kind == ForgedWeaponKind.BOW || hand != InteractionHand.MAIN_HAND || !player.m_6144_()) {
            if (player instanceof ServerPlayer sp && WeaponCombat.attacking(sp)) return InteractionResultHolder.m_19100_(stack);
            if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);
        }
        // Starting to use the bow only begins the draw; the shot happens in the release override
        // further down.
        if (kind == ForgedWeaponKind.BOW) { player.m_6672_(hand); return InteractionResultHolder.m_19096_(stack); }
        if (hand == InteractionHand.MAIN_HAND && player.m_6144_()) {
            // Only the server raises the real guard; the client just starts using the item
            // locally.
            if (player instanceof ServerPlayer sp) WeaponCombat.guard(sp); else player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        if (!level.f_46443_ && activate((ServerLevel) level, player, stack, hand)) return InteractionResultHolder.m_19096_(stack);
        // The client always reports success because it cannot know the server's outcome; the
        // server reports failure whenever activate declined.
        return level.f_46443_ ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    /**
     * Players whose f_35937_ ability flag is set skip the Weft check, the spend and the durability
     * loss, but they still get the cooldown.
     */
    private boolean pay(Player player, ItemStack stack, InteractionHand hand) {
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        // A missing Weft capability counts as unaffordable. The cast truncates the cost, so 12F
        // shows as "12".
        if (!player.m_150110_().f_35937_ && (weft == null || !weft.canAfford(kind.cost))) {
            player.m_5661_(Component.m_237113_("Not enough Weft (" + (int) kind.cost + " required)."), true);
            return false;
        }
        // The spent Weft is synced to the client at once; losing durability calls back to break
        // the item in the hand that used it.
        if (!player.m_150110_().f_35937_) { weft.spend(kind.cost); if (player instanceof ServerPlayer sp) InkwrightNetwork.syncTo(sp, weft); stack.m_41622_(1, player, p -> p.m_21190_(hand)); }
        player.m_36335_().m_41524_(this, kind.cooldown);
        return true;
    }

    /**
     * Must run on the server. It returns false, without charging anything, when the player is
     * mid-attack, staggered, in a spirit trial, taken over, or on cooldown.
     */
    public boolean activate(ServerLevel level, Player player, ItemStack stack, InteractionHand hand) {
        if (player instanceof ServerPlayer sp && (WeaponCombat.attacking(sp) || WeaponCombat.staggered(sp) || SpiritTrials.active(sp) || SpiritResonance.takenOver(sp))) return false;
        // The cooldown is checked before pay so that a blocked use never spends Weft.
        if (player.m_36335_().m_41519_(this) || !pay(player, stack, hand)) return false;
        // ForgeQuality is clamped to 0..2, so scale is 1.0, 1.1 or 1.2; a stored 5 still gives
        // 1.2.
        float scale = 1F + 0.1F * Math.min(2, Math.max(0, stack.m_41784_().m_128451_("ForgeQuality")));
        player.m_21011_(hand, true);
        Vec3 look = player.m_20154_();
        // invoking is paired with invocationEnded in the finally block, so the invocation ends
        // even if a hit throws.
        SpiritResonance.invoking(stack);
        try {
        switch (kind) {
            case AXE, SWORD -> {
                for (var target : near(level, player, player.m_20182_(), kind == ForgedWeaponKind.AXE ? 3.5D : 4D)) {
                    Vec3 to = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                    // Both vectors are unit length, so a dot product above 0.1 keeps only targets
                    // within about 84 degrees of the look direction. At quality 2, an axe deals 10
                    // × 1.2 = 12.
                    if (to.m_82526_(look) > .1D) hit(player, target, (kind == ForgedWeaponKind.AXE ? 10 : 8) * scale, 1D);
                }
            }
            case HAMMER -> {
                // Every target in a 4-block radius takes 12 × scale damage, is knocked back by
                // 1.5, and gets an effect for 50 ticks at amplifier 2.
                for (var target : near(level, player, player.m_20182_(), 4D)) { hit(player, target, 12 * scale, 1.5D); target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 2, false, false, true)); }
                WeaponVfx.play(level, "forge_hammer_slam", player.m_20182_(), look, 4F);
            }
            case ORB -> { for (var t : near(level, player, player.m_20182_(), 4D)) hit(player, t, 6*scale, 2D); player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,70,0,false,false,true)); WeaponVfx.play(level, "forge_orb_pulse", player.m_20182_().m_82520_(0D, 1D, 0D), look, 4F); }
            // The field is centred where the 10-block look ray first hits a block, or at the ray's
            // end. Knockback 0 makes hit() skip the push, so bound targets stay in place.
            case TOME -> { Vec3 c=end(level,player,10D); for (var t:near(level,player,c,3D)) { hit(player,t,7*scale,0D); t.m_7292_(new MobEffectInstance(MobEffects.f_19597_,80,3,false,false,true)); t.m_7292_(new MobEffectInstance(MobEffects.f_19613_,80,0,false,false,true)); } WeaponVfx.play(level,"forge_tome_seal",WeaponVfx.groundCageAnchor(level,player,c),look,3F); }
            case DAGGER, SPEAR, WAND, STAFF -> {
                // DAGGER reaches 4 blocks, SPEAR 7, and both WAND and STAFF 22.
                double range = kind == ForgedWeaponKind.DAGGER ? 4D : kind == ForgedWeaponKind.SPEAR ? 7D : 22D;
                // distance holds the squared distance to the nearest hit along the ray
                Vec3 start=player.m_146892_(), tip=end(level,player,range), impact=tip; LivingEntity first=null; double distance=start.m_82557_(tip);
                // Each candidate's box is grown by 0.25 and clipped against the ray. A hit
                // replaces first when it is no farther than the best so far, so the nearest target
                // wins. Starting from the full ray length lets any hit qualify.
                for (var target : level.m_6443_(LivingEntity.class, new AABB(start,tip).m_82400_(.5D), e->valid(player,e))) { var hit=target.m_20191_().m_82400_(.25D).m_82371_(start,tip); if (hit.isPresent() && start.m_82557_(hit.get())<=distance){first=target;distance=start.m_82557_(hit.get());}}
                if (first != null) {
                    // distance is squared, so a value of 9 places the impact 3 blocks along the
                    // look vector from the eye.
                    impact=start.m_82549_(look.m_82490_(Math.sqrt(distance)));
                    hit(player, first, (kind == ForgedWeaponKind.WAND ? 5 : kind == ForgedWeaponKind.SPEAR ? 10 : 8) * scale, .4D);
                    // The lunge pushes 0.65 of the look direction horizontally, only when the
                    // shifted bounding box collides with nothing. Setting the flag makes the
                    // server send the new velocity to the client.
                    if (kind == ForgedWeaponKind.DAGGER) { first.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, false, true)); Vec3 dash = look.m_82542_(.65D, 0D, .65D); if (level.m_45756_(player, player.m_20191_().m_82383_(dash))) { player.m_5997_(dash.f_82479_, 0.08D, dash.f_82481_); player.f_19864_ = true; } }
                    // The chain makes at most two jumps, each from the latest target to the
                    // nearest unvisited target it can see within 5 blocks. Jump damage is 6 then
                    // 5, times scale, which gives three targets in total; the chain stops early
                    // when no target qualifies.
                    if (kind == ForgedWeaponKind.STAFF) { Set<LivingEntity> visited=new HashSet<>(); visited.add(first); LivingEntity pos=first; for(int i=0;i<2;i++){LivingEntity origin=pos; LivingEntity next=near(level,player,origin.m_20182_(),5D).stream().filter(t->!visited.contains(t)&&origin.m_142582_(t)).min(Comparator.comparingDouble(origin::m_20280_)).orElse(null); if(next==null)break; WeaponVfx.beam(level,"forge_staff_arc",origin.m_146892_(),next.m_146892_()); hit(player,next,(6-i)*scale,.2D); visited.add(next); pos=next;}}
                }
                // The beam is drawn even on a miss, ending at the block hit or at the ray's end.
                WeaponVfx.castBeam(level, kind == ForgedWeaponKind.STAFF ? "forge_staff_arc" : kind == ForgedWeaponKind.SPEAR ? "forge_spear_thrust" : kind == ForgedWeaponKind.DAGGER ? "forge_dagger_thrust" : "forge_wand_bolt", player, kind, hand, impact);
                WeaponVfx.impact(level, kind, impact, look.m_82490_(-1D));
            }
            // BOW has no invoked ability; its shot comes only from the draw release.
            default -> { }
        }
        } finally { SpiritResonance.invocationEnded(); }
        // The sound plays whenever the ability ran, even if nothing was hit; the hammer's pitch is
        // lower.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, .8F, kind == ForgedWeaponKind.HAMMER ? .5F : 1.2F);
        return true;
    }

    static boolean valid(Player p, LivingEntity e) {
        // Excludes the user, spirit-bonded or tamed creatures the user owns, dead entities, and
        // allies in either direction. Other players count only when the server allows PvP (or none
        // is present), the user may harm them, and they are neither creative nor spectators.
        return e != p && !SpiritBonds.isOwnedBy(e, p.m_20148_()) && e.m_6084_() && !e.m_7307_(p) && !p.m_7307_(e) && (!(e instanceof Player other) || (p.m_20194_() == null || p.m_20194_().m_129799_()) && p.m_7099_(other) && !other.m_7500_() && !other.m_5833_())
                && (!(e instanceof TamableAnimal a) || !p.m_20148_().equals(a.m_21805_()));
    }
    /**
     * The box query is followed by a true squared-distance check, so the area is a sphere of
     * radius r. Line of sight is also required.
     */
    private static List<LivingEntity> near(ServerLevel l, Player p, Vec3 c, double r) { return l.m_6443_(LivingEntity.class, new AABB(c,c).m_82400_(r), e -> valid(p,e) && e.m_20238_(c) <= r*r && p.m_142582_(e)); }
    /**
     * Clips against block colliders, ignoring fluids. It returns the first block hit, or the
     * full-range point when nothing is hit.
     */
    private static Vec3 end(ServerLevel l, Player p, double range) { return l.m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_(); }
    /**
     * Knockback is applied only when the damage was accepted and k is positive.
     */
    private static void hit(Player p, LivingEntity e, float damage, double k) { if (e.m_6469_(p.m_269291_().m_269075_(p), damage) && k > 0D) e.m_147240_(k, p.m_20185_()-e.m_20185_(), p.m_20189_()-e.m_20189_()); }

    @Override public boolean onEntitySwing(ItemStack stack, LivingEntity user) {
        // Returning true cancels the vanilla swing while a WeaponCombat attack is running.
        if (user instanceof ServerPlayer sp && WeaponCombat.attacking(sp)) return true;
        if (user.m_9236_().f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WeaponMotion.begin(user, stack, kind));
        else if (user instanceof Player p && user.m_9236_() instanceof ServerLevel l) { long now=l.m_46467_(); CompoundTag t=p.getPersistentData(); if(!t.m_128441_("inkwrightWeaponSwing")||now-t.m_128454_("inkwrightWeaponSwing")>=4L){t.m_128356_("inkwrightWeaponSwing",now);WeaponVfx.swing(l,p,kind,p.m_21206_()==stack?InteractionHand.OFF_HAND:InteractionHand.MAIN_HAND);}}
        return false;
    }
    /**
     * Starts a combo, or a heavy attack when sneaking. It returns true in every case, so vanilla
     * left-click damage never applies.
     */
    @Override public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) { if (player instanceof ServerPlayer sp && !SpiritTrials.active(sp)) WeaponCombat.begin(sp, sp.m_6144_()); return true; }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return kind == ForgedWeaponKind.BOW ? UseAnim.BOW : UseAnim.NONE; }
    @Override public void m_5551_(ItemStack bow, Level level, LivingEntity user, int remaining) {
        if (kind != ForgedWeaponKind.BOW || !(user instanceof Player player) || level.f_46443_) return;
        // Draw power comes from the ticks held. Below 0.1 the shot is dropped before pay, so
        // nothing is charged.
        float power = BowItem.m_40661_(m_8105_(bow)-remaining); if (power < .1D || player.m_36335_().m_41519_(this) || !pay(player,bow,player.m_7655_())) return;
        ForgedArrowEntity arrow = new ForgedArrowEntity(level, player);
        // Copies the bow's spirit seal tag onto the arrow, but only when SpiritResonance reports
        // the bow as sealed.
        if(player instanceof ServerPlayer sp&&SpiritResonance.sealed(sp,bow)!=null)arrow.getPersistentData().m_128365_("InkwrightSpiritSeal",bow.m_41783_().m_128469_("InkwrightSpiritSeal").m_6426_());
        // Damage is 3 + 0.3 per quality level, times 1.25 at full draw; quality 2 at full draw
        // gives 3.6 × 1.25 = 4.5.
        arrow.m_36781_((3D + Math.min(2, Math.max(0, bow.m_41784_().m_128451_("ForgeQuality")))*.3D) * (power >= 1F ? 1.25D : 1D)); arrow.m_36767_((byte) 1); arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // The arrow leaves a clear muzzle point and is aimed at the block under the crosshair up
        // to 64 blocks away, so it converges on what the eye sees. Speed is power × 3.2 with no
        // spread.
        Vec3 target=end((ServerLevel)level,player,64D); Vec3 muzzle=WeaponVfx.clearMuzzle((ServerLevel)level,player,kind,player.m_7655_(),target); arrow.m_146884_(muzzle); Vec3 aim=target.m_82546_(muzzle).m_82541_(); arrow.m_6686_(aim.f_82479_,aim.f_82480_,aim.f_82481_,power*3.2F,0F); level.m_7967_(arrow); player.m_21011_(player.m_7655_(),true); level.m_5594_(null,player.m_20183_(),SoundEvents.f_11687_,SoundSource.PLAYERS,1F,1F);
    }
    @Override public float m_8102_(ItemStack stack, BlockState state) { return kind == ForgedWeaponKind.AXE && state.m_204336_(BlockTags.f_144280_) ? 8F : super.m_8102_(stack,state); }
    /**
     * The forging label clamps the stored quality to 0..2 so the name array index stays in bounds.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { SpiritResonance.tooltip(stack,tooltip); tooltip.add(Component.m_237113_("Attack: combo | Sneak-attack: heavy | Sneak-use: guard")); tooltip.add(Component.m_237113_(kind.ability+" | "+(int)kind.cost+" Weft")); tooltip.add(Component.m_237113_(kind==ForgedWeaponKind.BOW?"Hold to draw; release to fire.":"Right-click to invoke.")); if(stack.m_41782_()&&stack.m_41783_().m_128441_("ForgeQuality"))tooltip.add(Component.m_237113_("Forging: "+new String[]{"Sound","Fine","Masterwork"}[Math.max(0,Math.min(2,stack.m_41783_().m_128451_("ForgeQuality")))])); }
    /**
     * The re-equip animation replays only on a slot change or a different item, not when only
     * stack data such as durability changes.
     */
    @Override public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slot) { return slot || from.m_41720_()!=to.m_41720_(); }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ForgedWeaponRenderer.attach(consumer)); }
}

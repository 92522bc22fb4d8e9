package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.resonance.SpiritTrials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Stand-in mob that shows the auctioneer rig in a preview.
 *
 * <p>It keeps no goals and plays a synced animation clip; clip, loop
 * flag and start time travel to clients through the entity data.</p>
 */
public class AuctioneerPreviewEntity extends PathfinderMob {

  private static final EntityDataAccessor<String> CLIP =
      SynchedEntityData.m_135353_(
          AuctioneerPreviewEntity.class, EntityDataSerializers.f_135030_);

  private static final EntityDataAccessor<Boolean> LOOP =
      SynchedEntityData.m_135353_(
          AuctioneerPreviewEntity.class, EntityDataSerializers.f_135035_);

  private static final EntityDataAccessor<Long> START =
      SynchedEntityData.m_135353_(
          AuctioneerPreviewEntity.class, EntityDataSerializers.f_244073_);

  public AuctioneerPreviewEntity(
      EntityType<? extends AuctioneerPreviewEntity> type, Level level) {
    super(type, level);
    m_21530_();
  }

  public static AttributeSupplier.Builder attributes() {
    return PathfinderMob.m_21552_()
        .m_22268_(Attributes.f_22276_, 20.0D)
        .m_22268_(Attributes.f_22279_, 0.0D);
  }

  @Override
  protected void m_8099_() {
    // No goals: the preview stands still.
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    // Matches idleClip(), so a fresh entity starts on its idle clip.
    f_19804_.m_135372_(CLIP, "Combat_Stance");
    f_19804_.m_135372_(LOOP, true);
    f_19804_.m_135372_(START, 0L);
  }

  public String rigId() {
    return "auctioneer";
  }

  public String idleClip() {
    return "Combat_Stance";
  }

  public float renderScale() {
    return 2f;
  }

  /**
   * Only the real auctioneer animates in place; the preview does not.
   */
  public boolean inPlaceAnimation() {
    return this instanceof AuctioneerEntity;
  }

  /**
   * How far the culling box is grown: 1.5 for in-place animation, 8
   * otherwise.
   */
  public double cullInflate() {
    // inPlaceAnimation is false for a plain preview, so the preview always gets the wider margin
    // of 8.
    return inPlaceAnimation() ? 1.5D : 8D;
  }

  public float renderLiftFor(String clip) {
    return 0f;
  }

  public float drawYaw(float partial) {
    return Mth.m_14189_(partial, f_20884_, f_20883_);
  }

  public float clipEndYaw(String clip) {
    return 0f;
  }

  public float emissiveScale(float partial) {
    return 1f;
  }

  public boolean hurtFlash() {
    return f_20916_ > 0;
  }

  public float dissolve(float partial) {
    return 0f;
  }

  public String clip() {
    return f_19804_.m_135370_(CLIP);
  }

  public boolean loop() {
    return f_19804_.m_135370_(LOOP);
  }

  public long animationStart() {
    return f_19804_.m_135370_(START);
  }

  /**
   * Plays a clip, but only while {@link SpiritTrials#actor} allows this
   * entity to act.
   */
  public void trialPose(String clip, boolean loop) {
    // When actor refuses, the request is dropped; nothing is queued to play later.
    if (SpiritTrials.actor(this)) {
      animate(clip, loop);
    }
  }

  protected void animate(String next, boolean looping) {
    // Asking for the clip and loop flag already playing does nothing, so the start time is not
    // restamped and a running clip does not jump back to its first frame.
    if (next.equals(clip()) && looping == loop()) {
      return;
    }
    f_19804_.m_135381_(CLIP, next);
    f_19804_.m_135381_(LOOP, looping);
    // The start time is the level's game time at the moment the clip changes.
    f_19804_.m_135381_(START, m_9236_().m_46467_());
  }

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128359_("Clip", clip());
    tag.m_128379_("Loop", loop());
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // A missing key leaves the value set up in m_8097_, by default "Combat_Stance" looping.
    if (tag.m_128441_("Clip")) f_19804_.m_135381_(CLIP, tag.m_128461_("Clip"));
    if (tag.m_128441_("Loop")) f_19804_.m_135381_(LOOP, tag.m_128471_("Loop"));
    // The start time is never written by m_7380_, so on load it is restamped with the current
    // level time and the restored clip plays from its beginning.
    f_19804_.m_135381_(START, m_9236_().m_46467_());
  }
}

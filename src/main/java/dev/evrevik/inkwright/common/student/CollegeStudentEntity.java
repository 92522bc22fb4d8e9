/*
 * A stationary, never-despawning mob that stands for one college as a student, professor or
 * representative. Its role and the two rank flags live in synced entity data, so clients read the
 * same values; each setter renames the entity from whichever rank wins. A main-hand click on the
 * server sends the player to one of four handlers by rank and held item. Saving writes the role by
 * id, both flags and, when set, the campus placement; loading feeds them back through the setters
 * so names and flag exclusivity are rebuilt.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * A named college student, professor or representative.
 *
 * <p>Which of the three it is decides its name and the menu opened when a player talks to it.
 */
public class CollegeStudentEntity extends PathfinderMob {

   /** Where this student stands, and which way it faces. Null until set. */
   @Nullable
   private BlockPos campusOrigin;

   /**
    * Keeps NONE unless setCampus or a save holding an origin replaces it.
    */
   private Rotation campusRotation = Rotation.NONE;

   /**
    * Whether this student is a professor; the setters never leave this and REPRESENTATIVE both
    * true.
    */
   private static final EntityDataAccessor<Boolean> PROFESSOR =
      SynchedEntityData.m_135353_(CollegeStudentEntity.class, EntityDataSerializers.f_135035_);

   /** Whether this student is the college's representative. */
   private static final EntityDataAccessor<Boolean> REPRESENTATIVE =
      SynchedEntityData.m_135353_(CollegeStudentEntity.class, EntityDataSerializers.f_135035_);

   /** Which college this student stands for, as the role's ordinal. */
   private static final EntityDataAccessor<Integer> ROLE =
      SynchedEntityData.m_135353_(CollegeStudentEntity.class, EntityDataSerializers.f_135028_);

   public CollegeStudentEntity(EntityType<? extends CollegeStudentEntity> type, Level level) {
      super(type, level);
      // Students never despawn.
      this.m_21530_();
   }

   public static AttributeSupplier.Builder attributes() {
      return PathfinderMob.m_21552_()
         .m_22268_(Attributes.f_22276_, 20.0D)
         .m_22268_(Attributes.f_22279_, 0.25D)
         .m_22268_(Attributes.f_22277_, 16.0D);
   }

   @Override
   protected void m_8097_() {
      super.m_8097_();
      // Fresh entities start at role index 0 with neither rank, so they name and behave as plain
      // students.
      this.f_19804_.m_135372_(ROLE, 0);
      this.f_19804_.m_135372_(PROFESSOR, false);
      this.f_19804_.m_135372_(REPRESENTATIVE, false);
   }

   public StudentRole role() {
      // An index with no matching role makes byIndex return null; falling back to ASHFALL keeps
      // role() from returning null.
      StudentRole role = StudentRole.byIndex(this.f_19804_.m_135370_(ROLE));
      return role == null ? StudentRole.ASHFALL : role;
   }

   /** Sets the college this student stands for and renames it to match. */
   public void setRole(StudentRole role) {
      this.f_19804_.m_135381_(ROLE, role.ordinal());
      this.updateName();
      this.m_20340_(true);
   }

   public boolean isProfessor() {
      return this.f_19804_.m_135370_(PROFESSOR);
   }

   public boolean isRepresentative() {
      return this.f_19804_.m_135370_(REPRESENTATIVE);
   }

   /**
    * Only turning the flag on clears REPRESENTATIVE; setProfessor(false) leaves a representative
    * as it is.
    */
   public void setProfessor(boolean professor) {
      this.f_19804_.m_135381_(PROFESSOR, professor);
      if (professor) {
         this.f_19804_.m_135381_(REPRESENTATIVE, false);
      }
      this.updateName();
   }

   public void setRepresentative(boolean representative) {
      this.f_19804_.m_135381_(REPRESENTATIVE, representative);
      if (representative) {
         this.f_19804_.m_135381_(PROFESSOR, false);
      }
      this.updateName();
   }

   /**
    * The representative name wins over the professor name, which wins over the student name, each
    * taken from the current role.
    */
   private void updateName() {
      String name = this.isRepresentative()
                    ? this.role().representativeName()
                    : this.isProfessor() ? this.role().professorName() : this.role().studentName();
      this.m_6593_(Component.m_237113_(name));
      this.m_20340_(true);
   }

   /** Records where this student stands and which way it faces. */
   public void setCampus(BlockPos origin, Rotation rotation) {
      this.campusOrigin = origin.m_7949_();
      this.campusRotation = rotation;
   }

   /** Null until {@link #setCampus} has been called. */
   @Nullable
   public BlockPos campusOrigin() {
      return this.campusOrigin;
   }

   public Rotation campusRotation() {
      return this.campusRotation;
   }

   @Override
   protected void m_8099_() {
      // Only these two look goals are registered, and neither moves the entity, so a student turns
      // to watch players within 8 blocks but stays put.
      this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
   }

   /** Never removed for being far from players. */
   @Override
   public boolean m_6785_(double distance) {
      return false;
   }

   @Override
   public boolean m_6673_(DamageSource source) {
      // Only damage that bypasses invulnerability can hurt a student.
      return super.m_6673_(source) || !source.m_269533_(DamageTypeTags.f_268738_);
   }

   @Override
   protected InteractionResult m_6071_(Player player, InteractionHand hand) {
      // Handle only the main hand so one click acts once.
      if (hand != InteractionHand.MAIN_HAND) {
         return InteractionResult.PASS;
      }
      // Menus open only on the server; the branch order means a letter-holding player is handled
      // by the reward path, and a representative is never treated as a professor.
      if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
         // A representative takes a letter of introduction before opening its menu.
         if (this.isRepresentative()
             && player.m_21120_(hand).m_41720_() instanceof LetterOfIntroductionItem) {
            AcademyRewards.present(sp, this, player.m_21120_(hand));
         } else if (this.isRepresentative()) {
            CampusNetwork.open(sp, this);
         } else if (this.isProfessor()) {
            AcademyQuests.open(sp, this);
         } else {
            StudentQuests.open(sp, this);
         }
      }
      // m_19078_ is given the side flag and never yields PASS, so the off-hand check above is the
      // only way a click falls through.
      return InteractionResult.m_19078_(this.m_9236_().f_46443_);
   }

   @Override
   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      // Saved as the role's id, while the synced value holds its ordinal; loading maps the id back
      // through byId.
      tag.m_128359_("StudentRole", this.role().id());
      tag.m_128379_("Professor", this.isProfessor());
      tag.m_128379_("Representative", this.isRepresentative());
      // Rotation is written only with an origin, matching the load path, which reads it only when
      // CampusOrigin exists.
      if (this.campusOrigin != null) {
         tag.m_128356_("CampusOrigin", this.campusOrigin.m_121878_());
         tag.m_128359_("CampusRotation", this.campusRotation.name());
      }
   }

   @Override
   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      // A missing or unknown id gives null, and the current role is then kept.
      StudentRole role = StudentRole.byId(tag.m_128461_("StudentRole"));
      if (role != null) {
         this.setRole(role);
      }
      // Order matters: with both flags saved true, setProfessor(true) clears the representative
      // flag, then setRepresentative(true) clears the professor flag, so the student loads as a
      // representative only.
      this.setProfessor(tag.m_128471_("Professor"));
      this.setRepresentative(tag.m_128471_("Representative"));
      if (tag.m_128441_("CampusOrigin")) {
         this.campusOrigin = BlockPos.m_122022_(tag.m_128454_("CampusOrigin"));
         try {
            // An unrecognised rotation name falls back to NONE instead of failing the load.
            this.campusRotation = Rotation.valueOf(tag.m_128461_("CampusRotation"));
         } catch (IllegalArgumentException ignored) {
            this.campusRotation = Rotation.NONE;
         }
      }
   }

   @Override
   protected SoundEvent m_7515_() {
      return SoundEvents.f_12503_;
   }

   @Override
   protected SoundEvent m_7975_(DamageSource source) {
      return SoundEvents.f_12506_;
   }

   @Override
   protected SoundEvent m_5592_() {
      return SoundEvents.f_12505_;
   }
}

package dev.evrevik.inkwright.common.student;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A letter of introduction that names the role it comes from.
 */
public final class LetterOfIntroductionItem extends Item {

   /**
    * Tag key written by from() and read by school().
    */
   private static final String FROM = "From";

   public LetterOfIntroductionItem(Properties properties) {
      super(properties);
   }

   /** A letter of introduction from {@code role}. */
   public static ItemStack from(StudentRole role) {
      ItemStack stack = new ItemStack((ItemLike) CanonContent.LETTER.get());
      // Stores the role's id.
      stack.m_41784_().m_128359_(FROM, role.id());
      return stack;
   }

   /** Which role the letter is from, or null when it names none. */
   @Nullable
   public static StudentRole school(ItemStack stack) {
      // A stack with no tag, or with an id that StudentRole doesn't know, yields null.
      CompoundTag tag = stack.m_41783_();
      return tag == null ? null : StudentRole.byId(tag.m_128461_(FROM));
   }

   @Override
   public void m_7373_(
      ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag
   ) {
      StudentRole from = school(stack);
      // A letter naming no role shows only the usage line.
      if (from != null) {
         tooltip.add(
            Component.m_237110_("item.inkwright.letter_of_introduction.from",
                                Component.m_237115_(from.school().translationKey()))
               .m_130940_(ChatFormatting.GOLD)
         );
      }
      tooltip.add(Component.m_237115_("item.inkwright.letter_of_introduction.use").m_130940_(ChatFormatting.GRAY));
   }
}

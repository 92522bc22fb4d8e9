// Stand-in for Forge 47's net.minecraftforge.event.ForgeEventFactory: only what Inkwright uses; not the real class.
package net.minecraftforge.event;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.brewing.PotionBrewEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;

public class ForgeEventFactory {
    /** The experience a dying entity drops after LivingExperienceDropEvent (0 when a listener cancels it). */
    public static int getExperienceDrop(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        LivingExperienceDropEvent event = new LivingExperienceDropEvent(entity, attackingPlayer, originalExperience);
        if (MinecraftForge.EVENT_BUS.post(event)) return 0;
        return event.getDroppedExperience();
    }

    /** Posts ProjectileImpactEvent; true when a listener cancelled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray));
    }

    /** Posts PotionBrewEvent.Pre; true when a listener cancelled the brew. */
    public static boolean onPotionAttemptBrew(NonNullList<ItemStack> stacks) {
        NonNullList<ItemStack> tmp = NonNullList.m_122780_(stacks.size(), ItemStack.f_41583_);
        for (int x = 0; x < tmp.size(); x++) tmp.set(x, stacks.get(x).m_41777_());
        PotionBrewEvent.Pre event = new PotionBrewEvent.Pre(tmp);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            for (int x = 0; x < stacks.size(); x++) stacks.set(x, event.getItem(x));
            return true;
        }
        return false;
    }

    public static void onPotionBrewed(NonNullList<ItemStack> brewingItemStacks) {
        MinecraftForge.EVENT_BUS.post(new PotionBrewEvent.Post(brewingItemStacks));
    }
}

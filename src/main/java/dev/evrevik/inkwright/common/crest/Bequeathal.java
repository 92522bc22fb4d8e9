/*
 * Lets a player hand their active crest to another player through an offer followed by an
 * acceptance. offer records one pending offer per recipient in a static map, and accept checks
 * that offer against the live state of both players before moving the crest between their crest
 * capabilities and recomputing both health costs. Offers expire after a fixed number of game
 * ticks, are pruned whenever a new offer is made, and are dropped when the server stops or either
 * party logs out.
 */
package dev.evrevik.inkwright.common.crest;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Diagram;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Crest transfer between players. Crests live in a capability, not in an inventory.
 */
public final class Bequeathal
{
  /**
   * Offer lifetime in game ticks, counted from the giver's level time.
   */
  private static final int OFFER_TICKS = 600;
  /**
   * Largest distance, in blocks, allowed between the two players at acceptance.
   */
  private static final double REACH = 5.0;

  /**
   * crestIndex and crest together pin the offered slot; accept drops the offer if that slot later
   * holds a different crest object.
   */
  private record Offer(UUID giver, int crestIndex, Crest crest, long expiresAt) {}

  // Pending offers, keyed by recipient.
  private static final Map<UUID, Offer> OFFERS = new HashMap<>();

  private Bequeathal()
  {
  }

  public static void offer(ServerPlayer giver, ServerPlayer recipient)
  {
    Crests crests = giver.getCapability(CrestCapability.CRESTS).orElse(null);
    if (crests == null || crests.isEmpty())
    {
      say(giver, Component.m_237115_("message.inkwright.crest.none"), ChatFormatting.GRAY);
      return;
    }

    Crest active = crests.active();
    if (active == null) return;

    // Gall crests cannot be offered at all.
    if (active.gall())
    {
      say(giver, Component.m_237115_("message.inkwright.bequeath.gall"), ChatFormatting.DARK_PURPLE);
      return;
    }

    // Expired offers are swept here, so lapsed entries from players who never accept do not pile
    // up.
    prune(giver.m_9236_().m_46467_());
    // Keyed by recipient, so a second offer to the same player replaces the first, even one from
    // another giver.
    OFFERS.put(recipient.m_20148_(),
      new Offer(giver.m_20148_(), crests.activeIndex(), active, giver.m_9236_().m_46467_() + OFFER_TICKS));

    Component name = describe(active);
    say(giver, Component.m_237110_("message.inkwright.bequeath.offered", name, recipient.m_5446_()),
      ChatFormatting.GOLD);
    // The cost is halved for display, as two health points make one heart.
    recipient.m_5661_(Component.m_237110_(
      "message.inkwright.bequeath.offer", giver.m_5446_(), name, active.healthCost() / 2f
    ).m_130940_(ChatFormatting.GOLD), false);
  }

  public static void accept(ServerPlayer recipient, ServerPlayer giver)
  {
    Offer standing = OFFERS.get(recipient.m_20148_());
    // The offer must exist and come from the named giver; an offer from someone else is left in
    // place.
    if (standing == null || !standing.giver().equals(giver.m_20148_()))
    {
      say(recipient, Component.m_237115_("message.inkwright.bequeath.nothing"), ChatFormatting.GRAY);
      return;
    }

    long now = recipient.m_9236_().m_46467_();
    // An expired offer, or one accepted from too far away, is discarded rather than kept for a
    // later try.
    if (now > standing.expiresAt() || recipient.m_20270_(giver) > REACH)
    {
      OFFERS.remove(recipient.m_20148_());
      say(recipient, Component.m_237115_("message.inkwright.bequeath.lapsed"), ChatFormatting.GRAY);
      return;
    }

    Crests giving = giver.getCapability(CrestCapability.CRESTS).orElse(null);
    Crests taking = recipient.getCapability(CrestCapability.CRESTS).orElse(null);
    if (giving == null || taking == null
        || standing.crestIndex() < 0 || standing.crestIndex() >= giving.count())
    {
      OFFERS.remove(recipient.m_20148_());
      say(recipient, Component.m_237115_("message.inkwright.bequeath.lapsed"), ChatFormatting.GRAY);
      return;
    }

    // The slot must still hold the very crest that was offered.
    Crest crest = giving.all().get(standing.crestIndex());
    // Reference comparison: an equal but different crest object in that slot still lapses the
    // offer.
    if (crest != standing.crest())
    {
      OFFERS.remove(recipient.m_20148_());
      say(recipient, Component.m_237115_("message.inkwright.bequeath.lapsed"), ChatFormatting.GRAY);
      return;
    }

    // The recipient must be able to bear the crest's health cost, or the offer ends here.
    if (!CarveCost.canAfford(recipient.m_21233_(), crest.healthCost()))
    {
      OFFERS.remove(recipient.m_20148_());
      say(recipient, Component.m_237115_("message.inkwright.carve.no_room"), ChatFormatting.DARK_RED);
      say(giver, Component.m_237110_("message.inkwright.bequeath.refused", recipient.m_5446_()),
        ChatFormatting.GRAY);
      return;
    }

    // The offer is removed before the transfer, so it cannot be accepted twice.
    OFFERS.remove(recipient.m_20148_());
    Crest moved = giving.bequeath(standing.crestIndex());
    // If the giver's side yields no crest, nothing is added and no messages are sent.
    if (moved == null) return;

    taking.add(moved);

    // Both sides recompute their health cost after the move.
    CrestEvents.applyHealthCost(giver);
    CrestEvents.applyHealthCost(recipient);
    // Costs the recipient one point of durability on the main-hand item.
    recipient.m_21205_().m_41622_(1, recipient, p -> p.m_21190_(InteractionHand.MAIN_HAND));

    // Lights the recipient's crests for 100 ticks from now; both players' glow is then sent to
    // clients.
    taking.light(now + 100);
    InkwrightNetwork.syncCrestGlow(giver);
    InkwrightNetwork.syncCrestGlow(recipient);
    recipient.m_9236_().m_5594_(null, recipient.m_20183_(), SoundEvents.f_276532_,
      SoundSource.PLAYERS, 0.8f, 0.6f);

    Component name = describe(moved);
    recipient.m_5661_(Component.m_237110_(
      "message.inkwright.bequeath.taken", name, moved.healthCost() / 2f
    ).m_130940_(ChatFormatting.GOLD), false);
    giver.m_5661_(Component.m_237110_(
      "message.inkwright.bequeath.given", name, recipient.m_5446_()
    ).m_130940_(ChatFormatting.GOLD), false);
  }

  private static Component describe(Crest crest)
  {
    Diagram diagram = crest.diagram();
    MutableComponent name = diagram.isValid()
      ? Component.m_237115_(diagram.bearing().translationKey())
          .m_130946_(" ").m_7220_(Component.m_237115_(diagram.verb().translationKey()))
      : Component.m_237115_("tooltip.inkwright.unreadable");
    return name;
  }

  private static void prune(long now)
  {
    Iterator<Map.Entry<UUID, Offer>> entries = OFFERS.entrySet().iterator();
    while (entries.hasNext())
    {
      // Strictly later than expiresAt: an offer is still live on its expiry tick.
      if (now > entries.next().getValue().expiresAt()) entries.remove();
    }
  }

  @Mod.EventBusSubscriber(modid = "inkwright")
  public static final class Hooks
  {
    private Hooks()
    {
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event)
    {
      // Offers exist only in memory and do not outlast the server.
      OFFERS.clear();
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event)
    {
      UUID gone = event.getEntity().m_20148_();
      OFFERS.remove(gone);
      // Also drops every offer the departed player made to others.
      OFFERS.values().removeIf(offer -> offer.giver().equals(gone));
    }
  }

  private static void say(ServerPlayer player, Component text, ChatFormatting style)
  {
    // A styled copy goes to the action bar, not to chat.
    player.m_5661_(text.m_6881_().m_130940_(style), true);
  }
}

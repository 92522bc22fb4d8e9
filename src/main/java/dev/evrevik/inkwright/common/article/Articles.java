/*
 * Keeps one player's covenant state: the set of filed articles, the set of forsworn ones, and a
 * non-negative revocation debt, all stored on a Forge capability attached to each player. Castings
 * read this state through discountFor and change it through judge, which strikes and forswears any
 * article the casting violated. The state is saved and loaded as lists of enum constant names plus
 * an integer. The nested Events class attaches the provider, carries the state across player
 * clones, and calls applyRevocationDebt to replace the maximum-health modifier at login, respawn
 * and dimension change.
 */
package dev.evrevik.inkwright.common.article;

import dev.evrevik.inkwright.common.glyph.Verb;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The articles one player has filed, the ones they have broken, and the maximum health they have
 * given up by revoking articles. Attached to every player as a capability.
 */
public class Articles {

    /**
     * These keys name the saved NBT entries; renaming one makes previously saved data read back as
     * empty.
     */
    private static final String TAG_FILED = "Filed";
    private static final String TAG_FORSWORN = "Forsworn";
    private static final String TAG_DEBT = "RevocationDebt";

    /**
     * EnumSet iterates in declaration order, so saved lists and broken-article messages always
     * come out as ASHBOUND, NIGHTWRIGHT, UNSPENT, OPENHANDED.
     */
    private final Set<Article> filed = EnumSet.noneOf(Article.class);
    /** Articles broken by a casting; these can not be filed again. */
    private final Set<Article> forsworn = EnumSet.noneOf(Article.class);
    /** Maximum health permanently given up by revoking articles. */
    private int revocationDebt;

    /**
     * Returns a copy, so changes only go through file, strike, revoke, judge, load and copyFrom.
     */
    public Set<Article> filed() { return Set.copyOf(this.filed); }

    public boolean has(final Article article) { return this.filed.contains(article); }

    public boolean isForsworn(final Article article) { return this.forsworn.contains(article); }

    public int revocationDebt() { return this.revocationDebt; }

    /**
     * Returns false if the article is already filed; it does not check the forsworn set, which
     * Filing tests before calling.
     */
    public boolean file(final Article article) {
        return this.filed.add(article);
    }

    /** Removes an article without any health cost. */
    public boolean strike(final Article article) {
        return this.filed.remove(article);
    }

    /** Voluntary, and permanent in both directions: the mark comes off, the health stays down. */
    public boolean revoke(final Article article, final int healthCost) {
        if (!this.filed.remove(article)) return false;
        // Negative costs count as zero, so the debt never goes down; revoking twice at cost 4
        // leaves a debt of 8.
        this.revocationDebt += Math.max(0, healthCost);
        return true;
    }

    /** The standing discount this casting earned, as a cost multiplier. Several articles
     * compose. */
    public float discountFor(final Level level, final Player caster, final Verb verb) {
        // Discounts multiply. With ASHBOUND and UNSPENT filed and a verb other than Kindle or
        // Sever, 0.60 × 0.70 gives 0.42. With nothing filed, or no article permitting, the result
        // is 1. An overdraw does not remove UNSPENT's discount here; judge deals with that.
        float multiplier = 1F;
        for (final Article article : this.filed) {
            if (article.permits(level, caster, verb)) {
                multiplier *= article.discount();
            }
        }
        return multiplier;
    }

    /**
     * Test the casting against every filed article. Anything an article broke is struck and
     * forsworn, and the player is told which.
     *
     * @param overdrew whether the casting overdrew, which breaks UNSPENT
     * @return true if anything was broken
     */
    public boolean judge(final Level level, final Player caster, final Verb verb, final boolean overdrew) {
        boolean torn = false;
        // The loop runs over a copy so that removing from filed inside it is allowed. The empty
        // case supplies an EnumSet because the ternary's type makes this the Collection overload
        // of EnumSet.copyOf, which throws on an empty collection that is not an EnumSet.
        for (final Article article : EnumSet.copyOf(this.filed.isEmpty()
                ? EnumSet.noneOf(Article.class) : this.filed)) {
            // Example: NIGHTWRIGHT is filed and the day time is 6000, outside 13000 to 23000, so
            // permits is false and the article moves from filed to forsworn.
            if (!article.permits(level, caster, verb) || article.brokenBy(overdrew)) {
                this.filed.remove(article);
                this.forsworn.add(article);
                torn = true;
                // Only a server player is messaged; any other Player still loses the article,
                // silently.
                if (caster instanceof ServerPlayer server) {
                    server.m_5661_(Component.m_237110_("message.inkwright.article.broken",
                            new Object[]{Component.m_237115_(article.translationKey())})
                            .m_130940_(ChatFormatting.DARK_RED), false);
                }
            }
        }
        return torn;
    }

    // --- persistence --------------------------------------------------------------------------

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        // Constants are written by name, so reordering the enum does not change what saved data
        // means.
        tag.m_128365_(TAG_FILED, names(this.filed));
        tag.m_128365_(TAG_FORSWORN, names(this.forsworn));
        tag.m_128405_(TAG_DEBT, this.revocationDebt);
        return tag;
    }

    public void load(final CompoundTag tag) {
        // 8 is the string tag type
        readNames(tag.m_128437_(TAG_FILED, 8), this.filed);
        readNames(tag.m_128437_(TAG_FORSWORN, 8), this.forsworn);
        // A negative stored debt is read as zero.
        this.revocationDebt = Math.max(0, tag.m_128451_(TAG_DEBT));
    }

    private static ListTag names(final Set<Article> articles) {
        final ListTag list = new ListTag();
        for (final Article article : articles) list.add(StringTag.m_129297_(article.name()));
        return list;
    }

    private static void readNames(final ListTag list, final Set<Article> into) {
        // Clearing first makes load replace the set rather than merge into it. A stored name that
        // matches no constant is dropped without error.
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            final String name = list.m_128778_(i);
            for (final Article article : Article.values()) {
                if (article.name().equals(name)) {
                    into.add(article);
                    break;
                }
            }
        }
    }

    /**
     * The contents are copied into this instance's own sets, so the two players never share a set.
     */
    public void copyFrom(final Articles other) {
        this.filed.clear();
        this.filed.addAll(other.filed);
        this.forsworn.clear();
        this.forsworn.addAll(other.forsworn);
        this.revocationDebt = other.revocationDebt;
    }

    // --- capability wiring ----------------------------------------------------------------------

    public static final Capability<Articles> ARTICLES = CapabilityManager.get(new CapabilityToken<>() {});

    public static void register(final RegisterCapabilitiesEvent event) {
        // Registers the Articles type with Forge; the ARTICLES handle is obtained from the token
        // above.
        event.register(Articles.class);
    }

    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final Articles articles = new Articles();
        private final LazyOptional<Articles> handle = LazyOptional.of(() -> this.articles);

        @Override
        public <T> LazyOptional<T> getCapability(final Capability<T> capability, final @Nullable Direction side) {
            // Each provider hands out one lazy handle, and only for ARTICLES; any other capability
            // gets an empty optional.
            return capability == ARTICLES ? this.handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() { return this.articles.save(); }

        @Override
        public void deserializeNBT(final CompoundTag tag) { this.articles.load(tag); }
    }

    /**
     * Because the UUID is fixed, each call removes the modifier added last time, so repeated calls
     * replace the modifier instead of stacking it.
     */
    private static final UUID DEBT_MODIFIER = UUID.fromString("3f8d2c1a-7b64-4e09-9a5d-c40e6d21b7f3");

    /** Put the debt back in force: the maximum health modifier, refreshed from the ledger. Run
     * on login, respawn, dimension change, and after a revocation. */
    public static void applyRevocationDebt(final Player player) {
        final AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        // A player without this attribute instance is left unchanged.
        if (health == null) return;
        // Removal happens before the debt is read, so a debt of zero or a missing capability
        // leaves no modifier at all. A debt of 8 adds −8 by addition, which takes a maximum of 20
        // down to 12.
        health.m_22120_(DEBT_MODIFIER);
        player.getCapability(ARTICLES).ifPresent(articles -> {
            if (articles.revocationDebt() > 0) {
                health.m_22118_(new AttributeModifier(DEBT_MODIFIER, "Inkwright revoked articles",
                        -articles.revocationDebt(), AttributeModifier.Operation.ADDITION));
            }
        });
        // Clamp current health to the lowered maximum.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Events {
        private static final ResourceLocation ID = new ResourceLocation("inkwright", "articles");

        private Events() {}

        @SubscribeEvent
        public static void attach(final AttachCapabilitiesEvent<Entity> event) {
            // Entities that already expose ARTICLES are skipped, so the provider id is never added
            // twice.
            if (event.getObject() instanceof Player && !event.getObject().getCapability(ARTICLES).isPresent()) {
                event.addCapability(ID, new Provider());
            }
        }

        @SubscribeEvent
        public static void onClone(final PlayerEvent.Clone event) {
            // A dead player's capabilities have to be revived before they can be read.
            if (event.isWasDeath()) event.getOriginal().reviveCaps();

            // State is copied only when both the old and the new player expose the capability;
            // otherwise the new player keeps its empty state.
            event.getOriginal().getCapability(ARTICLES).ifPresent(from ->
                    event.getEntity().getCapability(ARTICLES).ifPresent(to -> to.copyFrom(from)));

            // Invalidate them again once copied.
            if (event.isWasDeath()) event.getOriginal().invalidateCaps();
        }

        @SubscribeEvent
        public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
            applyRevocationDebt(event.getEntity());
        }

        /**
         * onClone copies the debt but does not touch attributes; the modifier is put back by this
         * handler and by the other two entry points.
         */
        @SubscribeEvent
        public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
            applyRevocationDebt(event.getEntity());
        }

        @SubscribeEvent
        public static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
            applyRevocationDebt(event.getEntity());
        }
    }
}

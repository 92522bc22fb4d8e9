package dev.evrevik.inkwright.common.spell;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Outlines on marked entities and blocks. Each is keyed by its target and style through
 * {@link Sfx}, so it can be ended again.
 */
public final class Outline {

    private Outline() {}

    /** How an outline is drawn. */
    public enum Style {
        SOFT, FACET, EDGE, LINE, BANDS, SHEEN, VEINS, CROSS, STAIN, FLAME, SWEEP, HALF, TIGHTEN,
        FLASH, BLIND, BOUND;

        /** Whether this style shows through walls. */
        public boolean throughWalls() {
            // Only the first four styles show through walls.
            return this == SOFT || this == FACET || this == EDGE || this == LINE;
        }
    }

    /** What an outline's motes draw. */
    public enum Shape {
        RING, SPIRAL, LATTICE, CHEVRONS, SCATTER, CROSS, COLUMNS, PETALS;

        /** A figure's form as a shape, wrapping round when there are more forms; RING without one. */
        public static Shape of(@Nullable FigureInk.Form form) {
            // Forms wrap by ordinal. A form with ordinal 9 gives 9 % 8 = 1, which is SPIRAL.
            return form == null ? RING : values()[form.ordinal() % values().length];
        }
    }

    /** The target a tracked outline carries in its yaw. */
    public static int targetOf(Sfx.Effect fx) { return Math.round(fx.yaw()); }

    /** The {@link Style} carried in an outline's pitch; SOFT when out of range. */
    public static Style styleOf(Sfx.Effect fx) {
        Style[] all = Style.values();
        int at = Math.round(fx.pitch());
        // The pitch is rounded, so 2.4 reads as EDGE. Negative values and values of 16 or more
        // read as SOFT.
        return at >= 0 && at < all.length ? all[at] : Style.SOFT;
    }

    /** The {@link Shape} carried in an outline's roll; RING when out of range. */
    public static Shape shapeOf(Sfx.Effect fx) {
        Shape[] all = Shape.values();
        int at = Math.round(fx.roll());
        return at >= 0 && at < all.length ? all[at] : Shape.RING;
    }

    /** The block an outline sits on. */
    public static BlockPos seatOf(Sfx.Effect fx) {
        // Each coordinate is floored to the block that contains it.
        return BlockPos.m_274561_(fx.x(), fx.y(), fx.z());
    }

    // --- draw -----------------------------------------------------------------------------------

    /** Marks an entity in the figure's own style and ink. */
    public static void reveal(ServerLevel level, @Nullable Spell figure, net.minecraft.world.entity.Entity found, int ticks) {
        reveal(level, figure, found, styleFor(figure), inkOf(figure), ticks);
    }

    /** LINE for {@code cast_shadow}, SOFT for everything else. */
    public static Style styleFor(@Nullable Spell figure) {
        // Only the id's path is compared; the namespace is ignored.
        return figure != null && "cast_shadow".equals(figure.id().m_135815_()) ? Style.LINE : Style.SOFT;
    }

    public static void reveal(ServerLevel level, @Nullable Spell figure, net.minecraft.world.entity.Entity found, Style style, int colorARGB, int ticks) {
        mark(level, figure, found, style, colorARGB, ticks);
    }

    /** Marks a block, keyed by its position and style. */
    public static void reveal(ServerLevel level, @Nullable Spell figure, BlockPos seat, Style style, int colorARGB, int ticks) {
        // The key is built from the position and the style, so one block can carry one outline per
        // style. end builds the same key to remove it.
        int key = Sfx.standingKey(seat, style);
        Shape shape = Shape.of(formOf(figure));
        // The Sfx.as scope wraps just this one outline call and closes after it.
        try (Sfx.As as = Sfx.as(figure, key, ticks)) {
            Sfx.outline(level, Vec3.m_82512_(seat), 0, style, shape, colorARGB, ticks);
        }
    }

    /** Marks a body in the figure's own ink. */
    public static void onBody(ServerLevel level, @Nullable Spell figure, LivingEntity body, Style style, int ticks) {
        mark(level, figure, body, style, inkOf(figure), ticks);
    }

    /** {@link #onBody}, in an explicit ink. */
    public static void onBody(ServerLevel level, @Nullable Spell figure, LivingEntity body, Style style, int colorARGB, int ticks) {
        mark(level, figure, body, style, colorARGB, ticks);
    }

    /** A mark keyed by a name rather than a figure, always drawn as a ring. */
    public static void mark(ServerLevel level, String name, net.minecraft.world.entity.Entity body, Style style, int colorARGB, int ticks) {
        // Uses the same UUID-and-style key as the figure marks, so the named end finds it.
        int key = Sfx.standingKey(body.m_20148_(), style);
        Sfx.outline(level, name, key, body, style, Shape.RING, colorARGB, ticks);
    }

    /** Ends a figure's outline on an entity. */
    public static void end(ServerLevel level, @Nullable Spell figure, Entity body, Style style) {
        // The key must match the one mark built: the entity's UUID together with the style.
        Sfx.unstand(level, body.m_20182_(), figure, Sfx.standingKey(body.m_20148_(), style), 1.0);
    }

    /** Ends a named outline on an entity. */
    public static void end(ServerLevel level, String name, Entity body, Style style) {
        Sfx.unstand(level, body.m_20182_(), name, Sfx.standingKey(body.m_20148_(), style), 1.0);
    }

    /** Ends a figure's outline on a block. */
    public static void end(ServerLevel level, @Nullable Spell figure, BlockPos seat, Style style) {
        Sfx.unstand(level, Vec3.m_82512_(seat), figure, Sfx.standingKey(seat, style), 1.0);
    }

    private static void mark(ServerLevel level, @Nullable Spell figure, net.minecraft.world.entity.Entity body, Style style, int colorARGB, int ticks) {
        int key = Sfx.standingKey(body.m_20148_(), style);
        Shape shape = Shape.of(formOf(figure));
        try (Sfx.As as = Sfx.as(figure, key, ticks)) {
            Sfx.outline(level, body, style, shape, colorARGB, ticks);
        }
    }

    /** The opaque ink a figure marks in: its {@link InkShade} ink, or its verb's colour when that
     *  has none. White when there is no figure. */
    public static int inkOf(@Nullable Spell figure) {
        if (figure == null) return 0xFFFFFFFF;
        int ink = InkShade.inkOf(figure.id().m_135815_());
        // An ink of 0 counts as none, and the verb's colour is used instead.
        if (ink == 0) ink = figure.verb().colour();
        // The alpha is forced opaque, so 0x80336699 becomes 0xFF336699.
        return 0xFF000000 | (ink & 0x00FFFFFF);
    }

    /** The colour at thirty-five percent of each channel, fully opaque. */
    public static int dark(int colorARGB) {
        // Integer division truncates: a channel of 255 becomes 89 and 200 becomes 70. The input
        // alpha is dropped.
        int r = ((colorARGB >> 16) & 0xFF) * 35 / 100;
        int g = ((colorARGB >> 8) & 0xFF) * 35 / 100;
        int b = (colorARGB & 0xFF) * 35 / 100;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** The form {@link InkShade} gives a figure, if any. */
    private static @Nullable FigureInk.Form formOf(@Nullable Spell figure) {
        if (figure == null) return null;
        FigureInk.Look look = InkShade.lookOf(figure.id().m_135815_());
        return look == null ? null : look.form();
    }

}

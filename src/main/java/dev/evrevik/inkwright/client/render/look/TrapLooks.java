package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.Bindings;
import dev.evrevik.inkwright.client.render.prop.Chains;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Traps' own figures, drawn with {@link Props} and {@link Chains}. Each
 * returns {@code false} when the props it needs are not loaded.
 */
final class TrapLooks {

    private TrapLooks() {}

    /**
     * The live level; {@code null} where there isn't one or the client is not
     * available.
     */
    private static ClientLevel level() {
        // Any failure reaching the client counts as no level, so callers only need a null check.
        try {
            Minecraft mc = Minecraft.m_91087_();
            return mc == null ? null : mc.f_91073_;
        } catch (Throwable none) {
            return null;
        }
    }

    /**
     * On failure, 0 is used, so followed entities are placed without partial-tick smoothing.
     */
    private static float partial() {
        try {
            return Minecraft.m_91087_().getPartialTick();
        } catch (Throwable none) {
            return 0f;
        }
    }

    /** The nearest mob within {@code reach}, or {@code null}. */
    static Mob nearestMob(Vec3 at, double reach) {
        ClientLevel level = level();
        if (level == null) return null;
        Mob best = null;
        // Starting at reach² keeps only mobs strictly closer than reach. This also drops the
        // corners of the cube-shaped search box.
        double bestSqr = reach * reach;
        for (Mob mob : level.m_45976_(
                Mob.class, new AABB(at, at)
                        .m_82400_(reach))) {
            double d = mob.m_20182_().m_82557_(at);
            if (d < bestSqr) {
                bestSqr = d;
                best = mob;
            }
        }
        return best;
    }

    /** The nearest player within {@code reach}, or {@code null}. */
    static AbstractClientPlayer nearestPlayer(Vec3 at, double reach) {
        ClientLevel level = level();
        if (level == null) return null;
        AbstractClientPlayer best = null;
        double bestSqr = reach * reach;
        // Every player in the level is scanned; only the distance test limits it.
        for (AbstractClientPlayer p : level.m_6907_()) {
            double d = p.m_20182_().m_82557_(at);
            if (d < bestSqr) {
                bestSqr = d;
                best = p;
            }
        }
        return best;
    }

    /** The entity with this id, or {@code null} for no level or a non-positive id. */
    static Entity byId(int id) {
        ClientLevel level = level();
        // Ids of 0 or below never look anything up.
        return level == null || id <= 0 ? null : level.m_6815_(id);
    }

    // -- kennel ---------------------------------------------------------------

    /** The fraction of the window over which the kennel's stakes are driven up. */
    static final float KENNEL_FORMED = 0.25f;

    /** Stake slots around the kennel's circle; the first two are left open. */
    static final int KENNEL_STAKES = 18;
    static final float HOBBLE_CLOSED = 0.1f;
    static final int CALTROPS = 12;

    /**
     * {@code kennel} — a ring of {@code grounding_stake}s at {@code radius}
     * around {@code c}, rising out of the ground one after another, each roped to
     * the previous one once both stand at full height. The first two slots stay
     * empty as the opening.
     */
    static boolean kennel(PoseStack pose, MultiBufferSource buffers,
                          Sfx.Effect fx, float t, Vec3 eye, Vec3 c, double radius) {
        if (Props.get("grounding_stake") == null) return false;
        float scale = 1.3f;
        // How deep a stake starts below ground, and the height of its rope ring.
        double tall = 0.90625 * scale;
        double eyeAt = 0.8125 * scale;
        float alpha = FigureLook.held(t, KENNEL_FORMED);
        // Reaches 1 at t = 0.25 (KENNEL_FORMED) and holds there.
        float driven = Math.min(1f, t / KENNEL_FORMED);
        int light = Props.lightAt(c.m_82520_(0, 0.5, 0));
        Vec3 last = null;
        // Starting at slot 2 leaves slots 0 and 1 (a 40° gap) as the opening. Slots are 20° apart.
        for (int i = 2; i < KENNEL_STAKES; i++) {
            double angle = 2 * Math.PI * i / KENNEL_STAKES;
            // Each stake starts a little later than the one before it.
            float own = Math.max(0f, Math.min(1f, (driven * 1.6f
                    - (i - 2) * 0.6f / (KENNEL_STAKES - 2)) / 1.0f));
            // Later slots always start later, so once one has not started, none after it has.
            if (own <= 0f) break;
            // Quadratic rise: at own 0.5 the stake is still a quarter of tall below its final
            // height.
            double sink = (1 - own) * (1 - own) * tall;
            Vec3 foot = c.m_82520_(Math.cos(angle) * radius, -sink, Math.sin(angle) * radius);
            Props.draw("grounding_stake", pose, buffers,
                    Props.at(foot).facing(c.m_82546_(foot))
                            .scale(scale).light(light).alpha(alpha));
            Vec3 ring = foot.m_82520_(0, eyeAt, 0);
            // Rope only joins two neighbours that both stand fully. Nothing closes the ring across
            // the opening.
            if (last != null && own >= 1f) {
                Chains.cord(pose, buffers, "rope", last, ring, 0.12,
                        3, 1f, light, alpha);
            }
            // A stake still rising resets the chain, so no rope is ever tied to a moving stake.
            last = own >= 1f ? ring : null;
        }

        return true;
    }

    /**
     * {@code hobble} — {@code cuffs} on the legs of the nearest mob to
     * {@code sentFeet}, following it while it is there; with no mob they sit at
     * {@code sentFeet}, sized from the effect's radius. Tall bodies get one pair,
     * others a front and a hind pair.
     */
    static boolean hobble(PoseStack pose, MultiBufferSource buffers,
                          Sfx.Effect fx, float t, Vec3 sentFeet) {
        if (Props.get("cuffs") == null) return false;
        // Only mobs within 2 blocks are followed.
        Mob beast = nearestMob(sentFeet, 2.0);
        Vec3 feet = sentFeet;
        // With no mob, the size comes from the radius but is never below 0.6. Height equals width,
        // so the two-pair layout is used.
        double width = Math.max(0.6, fx.radius()), height = width;
        float yaw = 0f;
        if (beast != null) {
            float pt = partial();
            feet = beast.m_20318_(pt);
            width = beast.m_20205_();
            height = beast.m_20206_();
            yaw = Mth.m_14189_(pt, beast.f_20884_, beast.f_20883_);
        }
        double yr = Math.toRadians(yaw);
        // Yaw 0 gives +z and yaw 90 gives -x.
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr)); // the body's nose
        Vec3 right = new Vec3(Math.cos(yr), 0, Math.sin(yr));
        // The cuffs close in the first tenth and hold after.
        float closing = Math.min(1f, t / HOBBLE_CLOSED);
        float alpha = FigureLook.held(t, HOBBLE_CLOSED);
        int light = Props.lightAt(feet.m_82520_(0, 0.3, 0));

        float cuff = Bindings.cuffFor(width * 0.24);
        // The chain is 0.8 × width, held within 0.45 to 0.9: width 0.6 gives 0.48.
        float chain = Math.max(0.45f, Math.min(0.9f, (float) width * 0.8f));

        Vec3 ankle = feet.m_82520_(0, 0.14, 0);
        // A body counts as tall only when it is more than 1.4 times as high as it is wide.
        if (height > width * 1.4) {
            // Tall body: one pair across the feet.
            double side = width * 0.22;
            Bindings.pair(pose, buffers, ankle.m_82549_(right.m_82490_(-side)),
                    ankle.m_82549_(right.m_82490_(side)), cuff, closing, 0.04, chain, light, alpha);
        } else {
            // Long body: a pair front and a pair hind.
            double side = width * 0.28;
            double along = width * 0.34;
            // end is -1 then +1: the hind pair and the front pair, each 0.34 × width from the
            // centre.
            for (int end = -1; end <= 1; end += 2) {
                Vec3 mid = ankle.m_82549_(fwd.m_82490_(along * end));
                Bindings.pair(pose, buffers, mid.m_82549_(right.m_82490_(-side)),
                        mid.m_82549_(right.m_82490_(side)), cuff, closing, 0.05, chain, light, alpha);
            }
        }
        return true;
    }

    // -- rein -----------------------------------------------------------------

    /**
     * {@code rein} — {@code bit_reins} at the mount's mouth and a rope from
     * there to the wright's hand. When the effect is standing and its roll names
     * a living entity, the bit follows that entity's head and the hand follows
     * the nearest player to {@code from}; otherwise it is drawn between
     * {@code from} and {@code to}.
     */
    static boolean rein(PoseStack pose, MultiBufferSource buffers,
                        Sfx.Effect fx, float t, Vec3 from, Vec3 to) {
        if (Props.get("rope") == null || Props.get("bit_reins") == null) return false;
        float pt = partial();
        Vec3 hand = from, mouth = to;
        Vec3 face = from.m_82546_(to).m_82490_(-1);
        double width = 0.9;
        // Needs roll > 0.5, so the rounded id is at least 1. The roll is only read as an id while
        // the effect is standing.
        Entity led = fx.standing() != 0 && fx.roll() > 0.5f
                ? byId(Math.round(fx.roll())) : null;
        // A missing or non-living entity fails this test and falls back to from and to.
        if (led instanceof LivingEntity body) {
            width = body.m_20205_();
            float headYaw = Mth.m_14189_(pt, body.f_20886_, body.f_20885_);
            double yr = Math.toRadians(headYaw);
            face = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
            // The bit sits 0.55 × width in front of the head and 0.12 below it.
            mouth = body.m_20299_(pt).m_82549_(face.m_82490_(width * 0.55)).m_82492_(0, 0.12, 0);
            AbstractClientPlayer wright =
                    nearestPlayer(from, 32.0);
            // With no player within 32 blocks, the hand stays at from.
            if (wright != null) hand = wright.m_20318_(pt).m_82520_(0, 1.1, 0);
        }
        Vec3 flatFace = new Vec3(face.f_82479_, 0, face.f_82481_);
        // A facing with almost no horizontal part falls back to -z instead of normalising a zero
        // vector.
        flatFace = flatFace.m_82556_() < 1.0e-8 ? new Vec3(0, 0, -1) : flatFace.m_82541_();

        // Solid, fading out over the last tenth.
        float alpha = t < 0.9f ? 1f : Math.max(0f, (1f - t) / 0.1f);
        // The bridle scales with the body's width, within limits.
        float bit = (float) Math.max(0.8, Math.min(2.2, width * 1.6));
        int light = Props.lightAt(hand.m_82549_(mouth).m_82490_(0.5));
        Props.draw("bit_reins", pose, buffers,
                Props.at(mouth)
                        .facing(flatFace).scale(bit).light(light).alpha(alpha));
        // The rope ties on behind the bit, slightly below it.
        Vec3 knot = mouth.m_82546_(flatFace.m_82490_(0.50 * bit)).m_82492_(0, 0.03125 * bit, 0);
        // Rope thickness is 3% of the span. Segments are 1.5 per block and never fewer than 4: a
        // 10-block span gets 15.
        double span = hand.m_82554_(knot);
        Chains.cord(pose, buffers, "rope", hand, knot, span * 0.03,
                Math.max(4, (int) (span * 1.5)), 1.3f, light, alpha);
        return true;
    }

    // -- caltrops -------------------------------------------------------------

    /**
     * {@code caltrops} — a scatter of {@link #CALTROPS} caltrop props within
     * {@code reach} of {@code c}, laid out deterministically from the position.
     */
    static boolean caltrops(PoseStack pose, MultiBufferSource buffers,
                            float t, Vec3 c, double reach) {
        if (Props.get("caltrop") == null) return false;
        // Solid, fading out over the last 15%.
        float alpha = t < 0.85f ? 1f : Math.max(0f, (1f - t) / 0.15f);
        int light = Props.lightAt(c.m_82520_(0, 0.3, 0));
        // Seeded by position so the same spot always shows the same scatter.
        int seed = (int) Math.floor(c.f_82479_ * 7) * 31 + (int) Math.floor(c.f_82481_ * 7) * 17;
        for (int i = 0; i < CALTROPS; i++) {
            // Steps of about 2.4 radians (the golden angle) keep neighbours apart. A hashed offset
            // scaled by 0.6 breaks up the pattern.
            double angle = i * 2.399963 + Shapes.hash(seed, i) * 0.6; // ~golden angle
            // The square root spreads the props evenly over the disk's area rather than crowding
            // the centre.
            double out = reach * Math.sqrt((i + 0.4 + Shapes.hash(seed, i + 40) * 0.5) / CALTROPS);
            Vec3 p = c.m_82520_(Math.cos(angle) * out, 0, Math.sin(angle) * out);
            double turn = Shapes.hash(seed, i + 80) * Math.PI * 2;
            Props.draw("caltrop", pose, buffers,
                    Props.at(p)
                            .facing(
                                    new Vec3(Math.cos(turn), 0, Math.sin(turn)))
                            .scale(1.25f).light(light).alpha(alpha));
        }
        return true;
    }

    // -- trip -----------------------------------------------------------------

    /**
     * {@code trip} — two {@code grounding_stake} props facing each other, set a
     * little below {@code from} and {@code to}, with a wire between them.
     */
    static boolean trip(PoseStack pose, MultiBufferSource buffers,
                        float t, Vec3 from, Vec3 to) {
        if (Props.get("wire") == null || Props.get("grounding_stake") == null) return false;
        float scale = 0.7f;
        // The stakes stand 0.35 below the ends, while the wire runs between the ends themselves.
        Vec3 footA = from.m_82492_(0, 0.35, 0);
        Vec3 footB = to.m_82492_(0, 0.35, 0);
        int light = Props.lightAt(from.m_82549_(to).m_82490_(0.5));
        // Fully solid until t = 0.9, then a linear fade: t = 0.95 gives 0.5.
        float alpha = t < 0.9f ? 1f : Math.max(0f, (1f - t) / 0.1f);
        Props.draw("grounding_stake", pose, buffers,
                Props.at(footA)
                        .facing(to.m_82546_(from))
                        .scale(scale).light(light).alpha(alpha));
        Props.draw("grounding_stake", pose, buffers,
                Props.at(footB)
                        .facing(from.m_82546_(to))
                        .scale(scale).light(light).alpha(alpha));
        Chains.cord(pose, buffers, "wire", from, to, 0.02, 6, 1.0f, light, alpha);
        return true;
    }
}

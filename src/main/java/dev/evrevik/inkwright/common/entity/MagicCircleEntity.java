package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.ModSpells;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

/**
 * A hovering magic circle showing a diagram.  It lives for {@link #getLifetime()} ticks, fading in
 * and out, and sheds motes off its rim while it holds a valid diagram.
 *
 * <p>A circle {@link #armSigil armed} by a caster performs its diagram's spell when its lifetime
 * runs out.
 */
public class MagicCircleEntity extends Entity {

    /** Debug hook: {@code -Dinkwright.circle.smooth=off} renders the raw stepped state. */
    private static final boolean SMOOTH =
            !"off".equals(System.getProperty("inkwright.circle.smooth"));
    /** Default life and fade ramps, in ticks. */
    public static final int DEFAULT_LIFETIME = 60;
    public static final int FADE_IN_TICKS = 8;
    public static final int FADE_OUT_TICKS = 12;
    /** Fade-in of a circle held in a hand. */
    public static final int HELD_FADE_IN_TICKS = 2;

    private static final EntityDataAccessor<Boolean> DATA_GATHERS =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135029_);
    /** {@code 0xAARRGGBB}; defaults to white. */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135028_);
    /** Spin speed; never negative. */
    private static final EntityDataAccessor<Float> DATA_SPIN =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135029_);
    /** The saved diagram; an empty tag means none. */
    private static final EntityDataAccessor<CompoundTag> DATA_DIAGRAM =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135042_);
    /** The spell id, or empty. */
    private static final EntityDataAccessor<String> DATA_SPELL =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135030_);
    /** Hand held: 0 = placed, 1 = right hand, 2 = left hand. */
    public static final int HAND_NONE = 0, HAND_RIGHT = 1, HAND_LEFT = 2;
    private static final EntityDataAccessor<Byte> DATA_HAND =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135027_);
    /** Packed sigil state: bits {@code 0-1} {@link #circleState}, bits {@code 2-5} {@link #element}
     *  (+1, so 0 = unset), bits {@code 8-15} {@link #charge} (1/255 steps). */
    public static final int STATE_NONE = 0;
    /**
     * Only the low two bits are read, so values above 3 wrap.
     */
    public static final int STATE_CHARGING = 1;
    public static final int STATE_BROKEN = 2;
    public static final int STATE_RELEASED = 3;
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.m_135353_(MagicCircleEntity.class, EntityDataSerializers.f_135028_);

    /** The {@link #age} at which the current circle state was entered. */
    private float stateSince;
    public static final int HELD_LIFETIME = 30;
    private int age;
    /** When true, the diagram is cast once {@link #age} passes {@link #getLifetime()}.  Set by
     *  {@link #armSigil}. */
    private boolean pendingCast;
    private UUID casterId;
    private int seenState;
    @Nullable
    private UUID holderId;
    /** Diagram decoded from the synced tag, and the tag it was decoded from. */
    private Diagram cachedDiagram;
    private CompoundTag cachedDiagramTag;

    public MagicCircleEntity(EntityType<? extends MagicCircleEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_GATHERS, false);
        f_19804_.m_135372_(DATA_SCALE, 2.0f);
        f_19804_.m_135372_(DATA_COLOR, 0xFFFFFFFF);
        f_19804_.m_135372_(DATA_LIFETIME, DEFAULT_LIFETIME);
        f_19804_.m_135372_(DATA_SPIN, 1.0f);
        f_19804_.m_135372_(DATA_DIAGRAM, new CompoundTag());
        f_19804_.m_135372_(DATA_SPELL, "");
        f_19804_.m_135372_(DATA_HAND, (byte) HAND_NONE);
        f_19804_.m_135372_(DATA_STATE, STATE_NONE);
    }

    /** Records the {@link #age} at which the synced circle state changed. */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Element and charge share the DATA_STATE key. stateSince therefore resets only when the
        // two state bits change, not when the charge or element updates.
        if (DATA_STATE.equals(key)) {
            int s = circleState();
            if (s != seenState) {
                seenState = s;
                stateSince = age;
            }
        }
    }

    /** The sigil state, {@link #STATE_NONE} to {@link #STATE_RELEASED}. */
    public int circleState() {
        return f_19804_.m_135370_(DATA_STATE) & 3;
    }

    public void setCircleState(int state) {
        int packed = f_19804_.m_135370_(DATA_STATE);
        // This keeps the element and charge bits and masks the state to two bits.
        f_19804_.m_135381_(DATA_STATE, (packed & ~3) | (state & 3));
    }

    /** The element index, or -1 if unset. */
    public int element() {
        return ((f_19804_.m_135370_(DATA_STATE) >> 2) & 0xF) - 1;
    }

    public void setElement(int index) {
        int packed = f_19804_.m_135370_(DATA_STATE);
        // Indices outside 0..14 are stored as 0 and read back as -1. For example, index 3 is
        // stored as nibble 4, which is the packed value 16. Bits 6 and 7 are unused.
        int nibble = (index >= 0 && index <= 14) ? index + 1 : 0;   // 0 = unset, elements 0..14
        f_19804_.m_135381_(DATA_STATE, (packed & ~(0xF << 2)) | (nibble << 2));
    }

    /** Normalized charge 0..1. */
    public float charge() {
        return ((f_19804_.m_135370_(DATA_STATE) >> 8) & 0xFF) / 255f;
    }

    public void setCharge(float charge) {
        int packed = f_19804_.m_135370_(DATA_STATE);
        // The charge is clamped and then rounded to 8 bits. For example, 0.5 becomes 128 and reads
        // back as 128 / 255 ≈ 0.502.
        int q = Math.round(Mth.m_14036_(charge, 0f, 1f) * 255f);
        f_19804_.m_135381_(DATA_STATE, (packed & ~(0xFF << 8)) | (q << 8));
    }

    /** Ticks since the current circle state was entered. */
    public float stateAge(float partialTick) {
        // The clamp keeps the result from going negative when stateSince lies after the current
        // age.
        return Math.max(0f, age + partialTick - stateSince);
    }

    /** Client-side interpolation endpoints: {@code ...O} the previous tick's value, {@code ...Now}
     *  the current one.  NaN until the first client tick. */
    private float scaleO = Float.NaN, scaleNow = Float.NaN;
    private float chargeO = Float.NaN, chargeNow = Float.NaN;

    /** Scale interpolated between the last two client ticks. */
    public float scaleAt(float partialTick) {
        return SMOOTH && !Float.isNaN(scaleO) ? Mth.m_14179_(partialTick, scaleO, scaleNow) : getScale();
    }

    /** Charge interpolated the same way as {@link #scaleAt}. */
    public float chargeAt(float partialTick) {
        return SMOOTH && !Float.isNaN(chargeO) ? Mth.m_14179_(partialTick, chargeO, chargeNow) : charge();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        age++;
        if (m_9236_().f_46443_) {
            float s = getScale(), c = charge();
            // On the first client tick there is no previous value, so the current one is used.
            // This keeps NaN out of the interpolation.
            scaleO = Float.isNaN(scaleNow) ? s : scaleNow;
            chargeO = Float.isNaN(chargeNow) || c < chargeNow ? c : chargeNow;   // a falling charge snaps
            scaleNow = s;
            chargeNow = c;
        }
        // The server only acts once age exceeds the lifetime, so a circle lasts lifetime + 1
        // ticks. The cast has to run before removal.
        if (!m_9236_().f_46443_ && age > getLifetime()) {
            if (pendingCast) fireSigil();
            m_146870_();
            return;
        } else if (m_9236_() instanceof ServerLevel sl && age % 3 == 0) {
            emitRimMotes(sl);
        }
    }

    /** Sheds one mote at a random point of the rim. */
    private void emitRimMotes(ServerLevel sl) {
        if (!getDiagram().isValid()) return;
        // A scale of 2 gives a rim radius of 0.9 blocks.
        double radius = getScale() * 0.45;
        double theta = f_19796_.m_188500_() * Math.PI * 2.0;
        double x = m_20185_() + Math.cos(theta) * radius;
        double z = m_20189_() + Math.sin(theta) * radius;
        // One mote in four uses the first variant and spawns slightly higher.
        if (f_19796_.m_188503_(4) == 0) {
            sl.m_8767_(new MoteOptions(getColorARGB(), 0.75f, 0, 34, 4),
                    x, m_20186_() + 0.08, z, 1, 0.0, 0.02, 0.0, 0.01);
        } else {
            sl.m_8767_(new MoteOptions(getColorARGB(), 0.8f), x,
                    m_20186_() + 0.05, z, 1, 0.0, 0.03, 0.0, 0.01);
        }
    }

    /** Casts the diagram for the arming player, if the diagram is valid and the player is present. */
    private void fireSigil() {
        // The flag is cleared first, so the circle casts at most once, even when it returns early
        // below.
        pendingCast = false;
        var diagram = getDiagram();
        if (!diagram.isValid() || casterId == null || !(m_9236_() instanceof ServerLevel sl)) return;
        // The caster must be a player present in this level when the lifetime ends. Otherwise
        // nothing is cast.
        var caster = sl.m_46003_(casterId);
        if (caster == null) return;
        Casting.perform(diagram, sl, caster,
                m_20182_(), ModSpells.byId(ResourceLocation.m_135820_(getSpellId())));
    }

    public void armSigil(Player caster) {
        pendingCast = true;
        casterId = caster.m_20148_();
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // The NaN guard keeps the comparison below meaningful.
        double size = Math.max(m_20191_().m_82309_(), getScale());
        if (Double.isNaN(size)) {
            size = 1.0;
        }
        // For example, a scale of 2 at view scale 1 gives a reach of 128 blocks, which is compared
        // against 16384 as a squared distance.
        double reach = size * 64.0 * m_20150_();
        return distanceSqr < reach * reach;
    }

    @Override
    public AABB m_6921_() {
        // The box is widened by the full scale on every side, so the drawn circle is not culled by
        // the small hitbox.
        return m_20191_().m_82400_(getScale());
    }

    public int getAge() {
        return age;
    }

    public boolean gathers() {
        return f_19804_.m_135370_(DATA_GATHERS);
    }

    public void setGathers(boolean gathers) {
        f_19804_.m_135381_(DATA_GATHERS, gathers);
    }

    public float getScale() {
        return f_19804_.m_135370_(DATA_SCALE);
    }

    public float getSpin() {
        return f_19804_.m_135370_(DATA_SPIN);
    }

    public void setSpin(float spin) {
        f_19804_.m_135381_(DATA_SPIN, Math.max(0f, spin));
    }

    public String getSpellId() {
        return f_19804_.m_135370_(DATA_SPELL);
    }

    public void setSpellId(String id) {
        f_19804_.m_135381_(DATA_SPELL, id == null ? "" : id);
    }

    public void setScale(float scale) {
        f_19804_.m_135381_(DATA_SCALE, scale);
    }

    public int getColorARGB() {
        return f_19804_.m_135370_(DATA_COLOR);
    }

    public void setColorARGB(int argb) {
        f_19804_.m_135381_(DATA_COLOR, argb);
    }

    /** The synced diagram, decoded again only when its tag changes. */
    public Diagram getDiagram() {
        CompoundTag tag = f_19804_.m_135370_(DATA_DIAGRAM);
        if (cachedDiagram == null || !tag.equals(cachedDiagramTag)) {
            // A copy is stored, so the comparison is made against the tag as it was when decoded.
            cachedDiagramTag = tag.m_6426_();
            cachedDiagram = Diagram.load(tag);
        }
        return cachedDiagram;
    }

    public void setDiagram(Diagram diagram) {
        // The value goes through synced data, so clients see the new diagram and decode it lazily
        // in getDiagram.
        f_19804_.m_135381_(DATA_DIAGRAM, diagram.save());
    }

    public int hand() {
        return f_19804_.m_135370_(DATA_HAND);
    }

    public void setHand(int hand) {
        f_19804_.m_135381_(DATA_HAND, (byte) hand);
    }

    @Nullable
    public UUID holder() {
        return holderId;
    }

    public void setHolder(@Nullable UUID holder) {
        holderId = holder;
    }

    public int getLifetime() {
        return f_19804_.m_135370_(DATA_LIFETIME);
    }

    public void setLifetime(int lifetime) {
        f_19804_.m_135381_(DATA_LIFETIME, lifetime);
    }

    /** Opacity 0..1: ramps in over the fade-in, out over the last {@link #FADE_OUT_TICKS}. */
    public float getFade(float partialTick) {
        float t = age + partialTick;
        float lifetime = getLifetime();
        // A held circle fades in over 2 ticks, and a placed one over 8.
        float in = hand() != HAND_NONE ? HELD_FADE_IN_TICKS : FADE_IN_TICKS;
        // The fade-in is checked first, so it wins when the lifetime is shorter than both ramps.
        // For example, with a lifetime of 60, t = 4 gives 0.5, t = 54 gives 0.5, and t ≥ 60 gives
        // 0.
        if (t < in) {
            return Mth.m_14036_(t / in, 0f, 1f);
        }
        float remaining = lifetime - t;
        if (remaining < FADE_OUT_TICKS) {
            return Mth.m_14036_(remaining / FADE_OUT_TICKS, 0f, 1f);
        }
        return 1f;
    }

    // --- sync / persistence ----------------------------------------------------------------------------

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        // A tag without Spin keeps the default of 1.0.
        if (tag.m_128441_("Spin")) setSpin(tag.m_128457_("Spin"));
        setScale(tag.m_128457_("Scale"));
        setColorARGB(tag.m_128451_("Color"));
        setLifetime(tag.m_128451_("Lifetime"));
        f_19804_.m_135381_(DATA_DIAGRAM, tag.m_128469_("Diagram"));
        setSpellId(tag.m_128461_("Spell"));
        setHand(tag.m_128445_("Hand"));
        // The packed value is restored whole, covering state, element and charge.
        f_19804_.m_135381_(DATA_STATE, tag.m_128451_("State"));
        pendingCast = tag.m_128471_("PendingCast");
        casterId = tag.m_128403_("Caster") ? tag.m_128342_("Caster") : null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128350_("Spin", getSpin());
        tag.m_128350_("Scale", getScale());
        tag.m_128405_("Color", getColorARGB());
        tag.m_128405_("Lifetime", getLifetime());
        tag.m_128365_("Diagram", f_19804_.m_135370_(DATA_DIAGRAM));
        tag.m_128359_("Spell", getSpellId());
        tag.m_128344_("Hand", (byte) hand());
        tag.m_128405_("State", f_19804_.m_135370_(DATA_STATE));
        tag.m_128379_("PendingCast", pendingCast);
        if (casterId != null) tag.m_128362_("Caster", casterId);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // A modded entity needs Forge's spawn packet to appear on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}

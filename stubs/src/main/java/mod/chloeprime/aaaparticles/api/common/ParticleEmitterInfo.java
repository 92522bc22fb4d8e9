// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.common.ParticleEmitterInfo: only what Inkwright uses; not the real class. What a play asks for: effect, optional emitter name, position, rotation (radians), scale, speed, bound entity and dynamic inputs.
package mod.chloeprime.aaaparticles.api.common;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ParticleEmitterInfo {
    public final ResourceLocation effek;
    @Nullable
    public final ResourceLocation emitterName;
    protected Vec3 position = Vec3.f_82478_;
    protected boolean positionSet;
    protected Vec3 rotation = Vec3.f_82478_;
    protected boolean rotationSet;
    protected Vec3 scale = new Vec3(1.0, 1.0, 1.0);
    protected boolean scaleSet;
    protected float speed = 1.0F;
    protected int boundEntity = -1;
    protected final List<DynamicParameter> parameters = new ArrayList<>();

    public ParticleEmitterInfo(ResourceLocation effek, @Nullable ResourceLocation emitterName) {
        this.effek = effek;
        this.emitterName = emitterName;
    }

    public static ParticleEmitterInfo create(Level level, ResourceLocation effek) {
        return new ParticleEmitterInfo(effek, null);
    }

    public static ParticleEmitterInfo create(Level level, ResourceLocation effek, ResourceLocation emitterName) {
        return new ParticleEmitterInfo(effek, emitterName);
    }

    public ParticleEmitterInfo position(Vec3 position) {
        this.position = position;
        this.positionSet = true;
        return this;
    }

    public ParticleEmitterInfo position(double x, double y, double z) {
        return position(new Vec3(x, y, z));
    }

    public ParticleEmitterInfo rotation(float x, float y, float z) {
        this.rotation = new Vec3(x, y, z);
        this.rotationSet = true;
        return this;
    }

    /** Turns local +Z onto the direction: pitch about X, then yaw about Y (radians). */
    public ParticleEmitterInfo rotationFromForward(Vec3 forward) {
        double length = Math.sqrt(forward.f_82479_ * forward.f_82479_ + forward.f_82480_ * forward.f_82480_ + forward.f_82481_ * forward.f_82481_);
        if (length < 1e-8 || !Double.isFinite(length)) return this;
        double yaw = Math.atan2(forward.f_82479_, forward.f_82481_);
        double pitch = -Math.asin(Math.max(-1.0, Math.min(1.0, forward.f_82480_ / length)));
        return rotation((float) pitch, (float) yaw, 0.0F);
    }

    public ParticleEmitterInfo scale(float x, float y, float z) {
        this.scale = new Vec3(x, y, z);
        this.scaleSet = true;
        return this;
    }

    public ParticleEmitterInfo speed(float speed) {
        this.speed = speed;
        return this;
    }

    public ParticleEmitterInfo bindOnEntity(Entity entity) {
        this.boundEntity = entity.m_19879_();
        return this;
    }

    public ParticleEmitterInfo parameter(int index, float value) {
        parameters.removeIf(p -> p.index() == index);
        parameters.add(new DynamicParameter(index, value));
        return this;
    }

    public boolean hasEmitterName() {
        return emitterName != null;
    }

    public Vec3 position() {
        return position;
    }

    public boolean isPositionSet() {
        return positionSet;
    }

    public Vec3 rotation() {
        return rotation;
    }

    public boolean isRotationSet() {
        return rotationSet;
    }

    public Vec3 scale() {
        return scale;
    }

    public boolean isScaleSet() {
        return scaleSet;
    }

    public float speed() {
        return speed;
    }

    public boolean hasBoundEntity() {
        return boundEntity >= 0;
    }

    public int boundEntity() {
        return boundEntity;
    }

    public List<DynamicParameter> parameters() {
        return List.copyOf(parameters);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(effek);
        buf.writeBoolean(emitterName != null);
        if (emitterName != null) buf.m_130085_(emitterName);
        buf.writeBoolean(positionSet);
        writeVec(buf, position);
        buf.writeBoolean(rotationSet);
        writeVec(buf, rotation);
        buf.writeBoolean(scaleSet);
        writeVec(buf, scale);
        buf.writeFloat(speed);
        buf.writeInt(boundEntity);
        buf.writeInt(parameters.size());
        for (DynamicParameter p : parameters) {
            buf.writeInt(p.index());
            buf.writeFloat(p.value());
        }
    }

    protected ParticleEmitterInfo(FriendlyByteBuf buf) {
        this.effek = buf.m_130281_();
        this.emitterName = buf.readBoolean() ? buf.m_130281_() : null;
        this.positionSet = buf.readBoolean();
        this.position = readVec(buf);
        this.rotationSet = buf.readBoolean();
        this.rotation = readVec(buf);
        this.scaleSet = buf.readBoolean();
        this.scale = readVec(buf);
        this.speed = buf.readFloat();
        this.boundEntity = buf.readInt();
        int count = buf.readInt();
        for (int i = 0; i < count; i++) parameters.add(new DynamicParameter(buf.readInt(), buf.readFloat()));
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.f_82479_);
        buf.writeDouble(v.f_82480_);
        buf.writeDouble(v.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}

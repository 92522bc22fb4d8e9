package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.prop.BakedProp;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.common.prop.PropModel;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Props for the craft effects: each draws its baked prop with motion taken from the effect's
 * own time, and returns false when the prop's art is missing.
 */
final class CraftProps {
    /**
     * Several of these equal values written inline below, such as the 1.3 bell scale, the 0.85 end
     * and the 1.9 kiln scale. The drawing code reads the inline values.
     */
    static final float WETHER_BELL=1.3f;
    static final int BELLSTROKE_LIFE=36;
    static final float BELLSTROKE_END=0.85f;
    static final float BELL_LARGE=0.55f;
    static final double BELL_AHEAD=1.25;
    static final double BELL_SIDE=0.55;
    static final double BELL_DROP=0.55;
    static final float STRIKE=0.18f;
    static final float KILN_SCALE=1.9f;
    static final float TANK=1.1f;
    static final float CISTERN_FILL=1200f;
    static final int SILAGE_LIFE=100;
    static final float SILAGE_END=0.85f;
    static final float BALE=1.5f;
    static final float LARDER=1.4f;
    static final int HANDWASH_LIFE=40;
    static final float HANDWASH_END=0.8f;
    static final float BASIN=1.2f;
    static final float RENDER_TUB=1.3f;
    static final float TROWEL=1.6f;
    static final int OVEN_LIFE=40;
    static final float OVEN_END=0.8f;
    static final int SALVAGE_LIFE=200;
    static final float CRATE=1.3f;

    private CraftProps() {}

    /**
     * World game time plus the frame's partial tick, so motion runs with the world; outside a
     * world, {@code t} scaled by the effect's ticks.
     */
    static float clock(Sfx.Effect fx, float t){
        try{
            Minecraft mc=Minecraft.m_91087_();
            if(mc!=null&&mc.f_91073_!=null)return mc.f_91073_.m_46467_()+mc.m_91296_();
        }catch(Throwable ignored){}
        // Outside a world, the clock is t times the effect's ticks, with zero or negative ticks
        // treated as 1: t=0.5 over 40 ticks gives 20. Any throw while reaching the client also
        // lands here.
        return t*Math.max(1,fx.ticks());
    }

    /** The client level, or null when there is none. */
    static ClientLevel level(){
        try{
            Minecraft mc=Minecraft.m_91087_();
            return mc==null?null:mc.f_91073_;
        }catch(Throwable none){return null;}
    }

    /** This frame's partial-tick fraction, or 0 without a client. */
    static float partial(){
        // Any throw, including having no client, gives 0.
        try{return Minecraft.m_91087_().m_91296_();}
        catch(Throwable none){return 0f;}
    }

    /**
     * Progress of a one-shot prop: rises to {@code end} over its life less ten ticks, where
     * {@code stood} is the time it has been on screen.
     */
    static float oneShot(float stood,int life,float end){
        // A life of 11 ticks or less gives a span of 1. For life 36 and end 0.85 the span is 26,
        // so 13 ticks stood gives 0.425 and 26 or more gives 0.85.
        float span=Math.max(1,life-10);
        return end*Math.min(1f,stood/span);
    }

    /** {@link FigureLook#held} with the given end. */
    static float fadeAfter(float t,float end){
        return FigureLook.held(t,end);
    }
    static Vec3 at(Sfx.Effect fx){return new Vec3(fx.x(),fx.y(),fx.z());}
    /** A horizontal unit perpendicular to a facing. */
    static Vec3 rightOf(Vec3 dir){Vec3 d=new Vec3(dir.f_82479_,0,dir.f_82481_);if(d.m_82556_()<1e-9)return new Vec3(1,0,0);d=d.m_82541_();return new Vec3(-d.f_82481_,0,d.f_82479_);}
    /**
     * A face for effects with no orientation of their own: hashed from the cast location and
     * snapped to ninety degrees, so props of a kind stand square with their neighbours.
     */
    static Vec3 settled(Vec3 place){
        // Only the block column counts (floored x and z), so every point in one column gets the
        // same face.
        double a=Shapes.hash((int)Math.floor(place.f_82479_)*31+(int)Math.floor(place.f_82481_)*17,7)*Math.PI*2;
        // Snapped to a quarter turn, the result is one of +X, -X, +Z or -Z, up to rounding in cos
        // and sin.
        a=Math.round(a/(Math.PI/2))*(Math.PI/2);
        return new Vec3(Math.cos(a),0,Math.sin(a));
    }
    static float red(Sfx.Effect fx){return BookLooksA.red(fx);}
    static float green(Sfx.Effect fx){return BookLooksA.green(fx);}
    static float blue(Sfx.Effect fx){return BookLooksA.blue(fx);}

    private static PropModel.Motion motion(String prop,String group){
        // Null when the prop's art is missing.
        BakedProp p=Props.get(prop);return p==null?null:p.motion(group);
    }

    /** The wether's small bell with its expanding rings. */
    static boolean bellWether(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return bellWether(pose,buffers,fx,t,eye,true);
    }

    /**
     * The wether's small bell, hung at the neck of the living bearer the effect names, or at the
     * effect itself; {@code rings=false} leaves out the expanding ring.
     */
    static boolean bellWether(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean rings){
        BakedProp bell=Props.get("bell_small");
        if(bell==null)return false;
        Vec3 neck=at(fx);
        Vec3 ahead=new Vec3(1,0,0);
        // The effect's roll carries the bearer's entity id; follow its body when it is alive.
        Entity leader=TrapLooks.byId(Math.round(fx.roll()));
        if(leader instanceof LivingEntity body&&body.m_6084_()){
            float p=partial();
            // Body yaw is blended between the previous and current tick by the partial tick. Yaw 0
            // faces +Z and yaw 90 faces -X.
            float yaw=body.f_20884_+(body.f_20883_-body.f_20884_)*p;
            double r=Math.toRadians(yaw);
            ahead=new Vec3(-Math.sin(r),0,Math.cos(r));
            // The neck is half the body's width ahead of its position and 0.62 of its height up.
            neck=body.m_20318_(p).m_82549_(ahead.m_82490_(body.m_20205_()*0.5)).m_82520_(0,body.m_20206_()*0.62,0);
        }
        // The end passed to the fade is this kind's heldAt plus 0.01.
        float alpha=fadeAfter(t,FigureLook.heldAt(fx.kind())+.01f);
        float now=clock(fx,t);
        PropModel.Motion swing=bell.motion("bell"),clap=bell.motion("clapper");
        // The bell hangs 7 model px below the neck, at its scale.
        double drop=7/16d*1.3f;
        Props.Placement at=Props.at(neck.m_82492_(0,drop,0)).facing(ahead).scale(1.3f).light(Props.lightAt(neck)).alpha(alpha);
        if(swing!=null)at.turn(swing,swing.swing(now));
        if(clap!=null)at.turn(clap,clap.swing(now));
        Props.draw(bell,pose,buffers,at);
        if(!rings)return true;
        // ...and a ring spreading from the mouth on each strike.
        float strike=((now+4f)%8f)/8f;
        // The mouth sits 0.15 of the drop above the bell's hanging point, with the drop = 7/16 ×
        // 1.3 ≈ 0.569.
        Vec3 mouth=neck.m_82492_(0,drop*0.85,0);
        Shapes.hoop(pose,buffers,mouth,0.16f+strike*0.55f,red(fx),green(fx),blue(fx),(1-strike)*0.55f*alpha);
        return true;
    }

    /** Three rings running outward from the effect. */
    static boolean wetherPeal(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t){
        Vec3 c=at(fx);
        for(int i=0;i<3;i++){
            // Ring i runs while 0<1.4t-0.2i<1, so the third ring ends exactly at t=1.
            float f=t*1.4f-i*0.2f;if(f<=0||f>=1)continue;
            Shapes.hoop(pose,buffers,c,0.2f+f*fx.radius()*1.6f,red(fx),green(fx),blue(fx),(1-f)*0.7f);
        }
        return true;
    }

    /**
     * The large bell set ahead of and beside the effect on its own {@code yaw}, struck once and
     * recoiling, with the sound leaving the mouth as expanding rings.
     */
    static boolean bellstroke(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return bellstroke(pose,buffers,fx,t,eye,true);
    }

    static boolean bellstroke(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean rounds){
        BakedProp bell=Props.get("bell_large");
        if(bell==null)return false;
        Vec3 chest=at(fx),flat=bellHeading(fx),foot=bellFoot(fx);
        // p reaches 1 at t=0.85, the same end the fade uses.
        float p=Math.min(1,t/0.85f),alpha=fadeAfter(t,0.85f);
        // The bell leans into the stroke and unwinds on the recoil; the clapper swings against it.
        float swing;
        // In the wind-up the swing is 0 at f=0 and -24+48=24° at f=1, dipping back first. The
        // recoil starts from the same 24°, so the halves join without a jump, then swings one and
        // a half times while dying to 0.
        if(p<0.18f){float f=p/0.18f;swing=-24*(float)Math.sin(f*Math.PI*0.5)+48*f*f;}
        else{float f=(p-0.18f)/0.82f;swing=24*(float)Math.cos(f*Math.PI*3)*(1-f);}
        // The clapper runs opposite the bell, at 0.6 of the swing before the strike and 1.2 after.
        float clapper=p<0.18f?-swing*0.6f:-swing*1.2f;
        Props.draw(bell,pose,buffers,Props.at(foot).facing(flat).scale(0.55f)
            .light(Props.lightAt(chest)).turn("bell",swing,0,0).turn("clapper",clapper,0,0).alpha(alpha));
        // The strike leaves the mouth (6 model px above the foot, at the 0.55 scale) as
        // concentric hoops racing out along the heading.
        Vec3 mouth=foot.m_82520_(0,6/16d*0.55f,0);
        float r=red(fx),g=green(fx),b=blue(fx);
        for(int i=0;i<3;i++){
            // Ring i starts at p=0.18+0.12i and ends 0.55 later, so the third ring ends at p=0.97,
            // just inside the life.
            float f=(p-0.18f-i*0.12f)/0.55f;if(f<=0||f>=1)continue;
            Vec3 ring=mouth.m_82549_(flat.m_82490_(f*fx.radius()*0.6));
            float radius=0.4f+f*fx.radius();
            // The refraction ring is drawn whether or not rounds is set. It fades in over the
            // first 0.08 of each ring.
            if(rounds){
                Shapes.hoop(pose,buffers,ring,radius,(float)flat.f_82479_,0,(float)flat.f_82481_,r,g,b,(1-f)*0.6f*alpha);
            }
            // A refraction ring travelling with each hoop.
            Shapes.refractRing(pose,ring,flat,radius,0.08f,(1-f)*Math.min(1,f/0.08f));
        }
        return true;
    }

    /** The horizontal heading of the effect's yaw. */
    static Vec3 bellHeading(Sfx.Effect fx){Vec3 dir=Shapes.along(fx.yaw(),0f);return new Vec3(dir.f_82479_,0,dir.f_82481_).m_82541_();}
    /** Ahead of the effect, to the right of its heading, and below it. */
    static Vec3 bellFoot(Sfx.Effect fx){
        // The foot is 1.25 ahead, 0.55 right and 0.55 down: the values of BELL_AHEAD, BELL_SIDE
        // and BELL_DROP.
        Vec3 flat=bellHeading(fx),right=new Vec3(-flat.f_82481_,0,flat.f_82479_);
        return at(fx).m_82549_(flat.m_82490_(1.25)).m_82549_(right.m_82490_(0.55)).m_82492_(0,0.55,0);
    }
    /**
     * This is the same offset as the mouth in bellstroke: 6/16 × 0.55 ≈ 0.206 up from the foot.
     */
    static Vec3 bellMouth(Sfx.Effect fx){return bellFoot(fx).m_82520_(0,6/16d*0.55f,0);}

    /** The kiln with its glowing mouth. */
    static boolean kiln(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return kiln(pose,buffers,fx,t,eye,false);
    }

    /**
     * The kiln standing below the effect, lower still when the effect is standing; its mouth
     * flickers and heat shimmers over the flue and the mouth. {@code effect} leaves out the
     * mouth's flare and core.
     */
    static boolean kiln(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp kiln=Props.get("kiln");
        if(kiln==null)return false;
        Vec3 c=at(fx);
        // A standing effect puts the kiln 1.5 below it, otherwise 1.0.
        Vec3 base=c.m_82492_(0,fx.standing()!=0?1.5:1.0,0);
        // The kiln stands squared to the field, not the caster.
        Vec3 front=settled(base);
        // The fade is timed on HAZE's hold point, whatever this effect's kind.
        float alpha=fadeAfter(t,FigureLook.heldAt(Sfx.Kind.HAZE)+.01f);
        Props.draw(kiln,pose,buffers,Props.at(base).facing(front).scale(1.9f)
            .light(Props.lightAt(base.m_82520_(0,1,0))).alpha(alpha));

        float now=clock(fx,t);
        // Two incommensurate waves, so the flicker never cycles visibly.
        float flicker=0.8f+0.2f*(float)Math.sin(now*0.9)*(float)Math.sin(now*0.37+1);
        // The mouth on the art's front face, placed at the body's scale.
        Vec3 mouth=base.m_82549_(front.m_82490_(0.9737499877810477)).m_82520_(0,0.1899999976158142,0);
        float r=red(fx),g=green(fx),b=blue(fx);
        if(!effect){
            // A warm flare tinted toward the fire's colour, with a low core behind it.
            Shapes.flare(pose,buffers,mouth,0.55f*flicker,now*2.0f,Math.min(1f,r+.4f),Math.min(1f,g+.25f),b,.75f*alpha);
            Shapes.bead(pose,buffers,mouth.m_82549_(front.m_82490_(-0.15)),0.30f,r,g,b,.5f*alpha*flicker); // the low core
        }
        // Heat shimmer over the flue and rising from the mouth.
        Vec3 flue=base.m_82520_(0,17/16.0*1.9f,0);
        // The flue top is 17/16 at scale 1.9, about 2.02 above the base.
        Shapes.shimmer(pose,flue,eye,1.8f,fx.radius()*0.3f,0.1f,alpha);
        Shapes.shimmerBetween(pose,mouth,mouth.m_82549_(front.m_82490_(0.5)).m_82520_(0,1.4,0),eye,0.35f,0.07f,alpha);
        return true;
    }

    /** The rain cistern, its water at {@code fill}. */
    static boolean cistern(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,float fill){
        return cistern(pose,buffers,fx,t,eye,fill,false);
    }

    /**
     * The tank and its water, filled to {@code fill}, with rain streaking into it while the
     * level is raining (or always when there is no level). {@code effect} leaves out the rain.
     */
    static boolean cistern(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,float fill,boolean effect){
        BakedProp tank=Props.get("cistern_tank");
        if(tank==null)return false;
        // Seated at the far end of the effect's reach.
        Vec3 seat=at(fx).m_82549_(Shapes.along(fx.yaw(),fx.pitch()).m_82490_(fx.radius()));
        float alpha=fadeAfter(t,.81f);
        int light=Props.lightAt(seat.m_82520_(0,0.5,0));
        // The tank faces settled(seat), not the effect's heading.
        Props.draw(tank,pose,buffers,Props.at(seat).facing(settled(seat)).scale(1.1f).light(light).alpha(alpha));
        // The water level: 1.2 to 9.6 model px up the tank, at the tank's scale.
        double level=(1.2+fill*8.4)/16.0*1.1f;
        Props.draw("water",pose,buffers,Props.at(seat.m_82520_(0,level,0))
            .scale(0.82500005f).light(light).alpha(0.85f*alpha));
        // Rain wherever the sky over this cistern is raining; with no level to ask, it is
        // drawn catching rain.
        boolean raining=true;ClientLevel world=level();
        if(world!=null)raining=world.m_46471_();
        if(raining&&!effect){
            float r=red(fx),g=green(fx),b=blue(fx);float now=clock(fx,t);
            Vec3 mouth=seat.m_82520_(0,level,0);
            for(int i=0;i<6;i++){
                // From a ring above the rim, each drop landing inward of its start.
                double a=i*Math.PI*2/6+0.4;
                Vec3 top=mouth.m_82520_(Math.cos(a)*1.4,4.5,Math.sin(a)*1.4);
                Vec3 into=mouth.m_82520_(Math.cos(a)*0.2,0,Math.sin(a)*0.2);
                for(int k=0;k<3;k++){
                    // Each drop takes 14 ticks from top to water. There are three per column, a
                    // third of a cycle apart, with a per-column phase from the hash.
                    double f=(now/14.0+Shapes.hash(301,i)+k/3.0)%1;
                    // A streak, not a dot.
                    Vec3 head=top.m_82549_(into.m_82546_(top).m_82490_(f));
                    // The tail trails 0.12 of the fall behind and is clamped at the top, so a
                    // streak is shorter for its first 0.12.
                    Vec3 tail=top.m_82549_(into.m_82546_(top).m_82490_(Math.max(0,f-0.12)));
                    Shapes.string(pose,buffers,tail,head,eye,0.02f,r,g,b,0.55f*alpha);
                }
            }
            // Small rings on the water while it rains.
            float ring=(now%10)/10f;
            // A 10-tick ring cycle.
            Shapes.hoop(pose,buffers,mouth.m_82520_(0,0.02,0),0.1f+ring*0.35f,r,g,b,(1-ring)*0.5f*alpha);
        }
        return true;
    }

    /** Six bales stacked in three courses, each dropping onto its course in turn. */
    static boolean silage(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return silage(pose,buffers,fx,t,eye,false);
    }

    /**
     * The stack set where {@code fx} casts it and squared to the field ({@link #settled}), not
     * to the caster's yaw. {@code effect} leaves out the ground ring.
     */
    static boolean silage(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp bale=Props.get("bale");if(bale==null)return false;
        Vec3 c=at(fx);
        // along is one of the four axes, and across is its quarter turn.
        Vec3 along=settled(c),across=rightOf(along);
        float p=Math.min(1f,t/0.85f),alpha=fadeAfter(t,0.85f);
        int light=Props.lightAt(c.m_82520_(0,0.5,0));
        double tall=0.58125;
        double[][]stack={{-0.73,0},{0,0},{0.73,0},{-0.365,1},{0.365,1},{0,2}};
        for(int k=0;k<stack.length;k++){
            // Bale k starts at p=0.09k and lands 0.16 later. The sixth starts at 0.45 and lands at
            // 0.61, about t=0.52.
            float own=(p-k*0.09f)/0.16f;
            if(own<=0)continue;own=Math.min(1f,own);
            // Each bale drops onto its course — a little height to fall, a small bump as it lands.
            double lift=own<.7f?(1-own/.7)*(1-own/.7)*1.4:Math.sin((own-.7)/.3*Math.PI)*0.05;
            // Courses sit 0.57125 apart. The across offsets are ±0.73 on the bottom course, ±0.365
            // on the second and 0 on top.
            Vec3 foot=c.m_82549_(across.m_82490_(stack[k][0])).m_82520_(0,stack[k][1]*(tall-0.01)+lift,0);
            // A bale rolls up to 8°, alternating sign by index, and lies level once landed.
            Props.draw(bale,pose,buffers,Props.at(foot).facing(across).scale(1.5f)
                .light(light).alpha(alpha)
                .roll(own<1?(1-own)*8*(k%2==0?1:-1):0));
        }
        if(!effect)Shapes.hoop(pose,buffers,c.m_82520_(0,0.02,0),fx.radius()*0.5f,red(fx)*0.6f,green(fx)*0.6f,blue(fx)*0.6f,0.3f*alpha);
        return true;
    }

    /**
     * The larder box on a patch of frost, squared to the field, its lid opening every so often
     * with a cold plume.
     */
    static boolean coldLarder(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return coldLarder(pose,buffers,fx,t,eye,false);
    }

    /** {@code effect} leaves out the vapour. */
    static boolean coldLarder(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp box=Props.get("larder_box");if(box==null)return false;
        Vec3 c=at(fx);
        float alpha=fadeAfter(t,FigureLook.heldAt(Sfx.Kind.FROST)+.01f);
        // A FROST copy of the effect, so GroundDecals draws frost whatever this effect's kind.
        // Every field is copied except the kind and the 2.4 that follows roll.
        Sfx.Effect ground=new Sfx.Effect(Sfx.Kind.FROST,c.f_82479_,c.f_82480_,c.f_82481_,fx.yaw(),fx.pitch(),fx.roll(),2.4f,fx.colorARGB(),fx.ticks(),fx.figure(),fx.standing());
        // t is capped at 0.2, so the decal stops changing after that.
        GroundDecals.frost(ground,Math.min(t,0.2f),pose,buffers,0.85f,0.93f,1f);
        float now=clock(fx,t);
        PropModel.Motion lid=box.motion("lid");
        // A 120-tick cycle counted in 30-tick beats, from 0 to under 4. The lid opens only in the
        // first beat and is widest at tick 15.
        float breath=(now%120)/30f;
        Props.Placement at=Props.at(c).facing(settled(c)).scale(1.4f).light(Props.lightAt(c.m_82520_(0,0.5,0))).alpha(alpha);
        if(lid!=null&&breath<1)at.turn(lid,lid.angle((float)Math.sin(breath*Math.PI)*0.8f));
        Props.draw(box,pose,buffers,at);
        // Vapour around the box while the lid is open, drifting down and out; the window runs a
        // little past the lid's open beat.
        if(breath<1.3f&&!effect)for(int i=0;i<7;i++){
            double f=Math.min(1,breath/1.3+Shapes.hash(311,i)*0.3);
            double a=Shapes.hash(312,i)*Math.PI*2;
            // Vapour falls from 0.85 up to 0.05 up and spreads out by 0.4, wider across X than Z.
            Vec3 p=c.m_82520_(Math.cos(a)*(0.55+f*0.4),0.85-f*0.8,Math.sin(a)*(0.45+f*0.4));
            Shapes.bead(pose,buffers,p,0.07f,0.9f,0.96f,1f,(float)(1-f)*0.45f*alpha);
        }
        return true;
    }

    /** A basin set before the washer, filled by a pour from the hand. */
    static boolean handwash(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return handwash(pose,buffers,fx,t,eye,false);
    }

    /**
     * The washer's feet and heading, read from the nearest player when one is close enough,
     * else taken below the effect facing +X.
     */
    static Vec3[]washer(Sfx.Effect fx){
        Vec3 feet=at(fx).m_82492_(0,1.2,0);Vec3 ahead=new Vec3(1,0,0);
        AbstractClientPlayer player=TrapLooks.nearestPlayer(feet,1.5);
        // The heading stays +X when the look is near vertical, but the feet still move to the
        // player.
        if(player!=null){Vec3 v=player.m_20252_(partial());if(v.f_82479_*v.f_82479_+v.f_82481_*v.f_82481_>1e-6)ahead=new Vec3(v.f_82479_,0,v.f_82481_).m_82541_();feet=player.m_20318_(partial());}
        return new Vec3[]{feet,ahead};
    }

    /**
     * The basin settling in front of the washer and filling, a pour running from the hand into
     * it, and drips falling early on. {@code effect} leaves out the pour and drips.
     */
    static boolean handwash(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp basin=Props.get("basin");if(basin==null)return false;
        Vec3[]aw=washer(fx);Vec3 feet=aw[0],ahead=aw[1];
        float p=Math.min(1,t/0.8f),alpha=fadeAfter(t,0.8f);
        Vec3 seat=feet.m_82549_(ahead.m_82490_(0.75));
        int light=Props.lightAt(seat.m_82520_(0,0.4,0));
        // The basin drops into place as it appears.
        float set=Math.min(1f,p/0.15f);
        Props.draw(basin,pose,buffers,Props.at(seat.m_82520_(0,(1-set)*0.4,0)).facing(ahead).scale(1.2f)
            .light(light).alpha(alpha*set));
        // The water rises from 2 to 4.4 model px at scale 1.2, which is 0.15 to 0.33, and is full
        // once p reaches about 0.77.
        double level=(2+Math.min(1,p*1.3)*2.4)/16.0*1.2f;
        Props.draw("water",pose,buffers,Props.at(seat.m_82520_(0,level,0)).scale(0.6f)
            .light(light).alpha(0.85f*alpha*set));
        if(effect)return true;
        float r=red(fx),g=green(fx),b=blue(fx);
        // The pour from the hand down to the water's surface.
        if(p>0.1f&&p<0.9f){
            // The hand is 0.35 ahead of the feet and 1.05 up.
            Vec3 from=feet.m_82549_(ahead.m_82490_(0.35)).m_82520_(0,1.05,0);
            Vec3 into=seat.m_82520_(0,level,0);
            // The trail bows outward a little so it reads as liquid falling, not a laser.
            List<Vec3>fall=new ArrayList<>();
            // Nine points, bowed ahead by up to 0.12 at the middle.
            for(int i=0;i<=8;i++){double f=i/8.0;
                fall.add(from.m_82549_(into.m_82546_(from).m_82490_(f)).m_82549_(ahead.m_82490_(Math.sin(f*Math.PI)*0.12)));}
            Shapes.ribbon(pose,buffers,fall,eye,0.035f,Math.min(1,r+0.3f),Math.min(1,g+0.3f),Math.min(1,b+0.3f),0.8f*alpha);
            // A 6-tick splash ring.
            float ring=(clock(fx,t)%6)/6f;
            Shapes.hoop(pose,buffers,into.m_82520_(0,0.01,0),0.06f+ring*0.2f,r,g,b,(1-ring)*0.6f*alpha);
        }
        // Dark drips falling from the hand, only early on.
        for(int i=0;i<6;i++){double f=(p*2+Shapes.hash(71,i))%1;
            // Drips stop for good once p passes 0.6. Each drip falls 0.8 and cycles twice over p.
            if(p>0.6f)break;
            Vec3 d=feet.m_82549_(ahead.m_82490_(0.35+(Shapes.hash(72,i)-.5)*0.3))
                .m_82520_((Shapes.hash(73,i)-.5)*0.2,1.05-f*0.8,0);
            Shapes.bead(pose,buffers,d,0.05f,0.2f,0.18f,0.16f,(float)(1-f)*0.8f*alpha);}
        return true;
    }

    /**
     * The render tub behind the effect and a trowel working a sheet of render as it moves out
     * along the effect's heading.
     */
    static boolean render(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return render(pose,buffers,fx,t,eye,false);
    }

    /** {@code effect} leaves out the sheet. */
    static boolean render(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp tub=Props.get("render_tub");BakedProp trowel=Props.get("trowel");
        if(tub==null||trowel==null)return false;
        Vec3 c=at(fx),face=Shapes.along(fx.yaw(),0f);face=new Vec3(face.f_82479_,0,face.f_82481_).m_82541_();
        Vec3 across=rightOf(face);
        // Full until 0.8, then fading out.
        float alpha=t<0.8f?1f:(1-t)/0.2f;
        int light=Props.lightAt(c.m_82520_(0,0.5,0));
        // The tub sits 0.9 behind the effect, facing along the heading.
        Props.draw(tub,pose,buffers,Props.at(c.m_82546_(face.m_82490_(0.9))).facing(face).scale(1.3f).light(light).alpha(alpha));
        float r=red(fx),g=green(fx),b=blue(fx);
        // A fading sheet of render moving out in front of the tub.
        Vec3 front=c.m_82549_(face.m_82490_(t*fx.radius()*2)).m_82520_(0,1,0);
        // The sheet moves out 2 radii over the life at height 1, and its alpha falls from 0.35 to
        // 0.
        if(!effect)Shapes.sheet(pose,buffers,front,face,fx.radius(),0.9f,r,g,b,(1-t)*0.35f);
        // The trowel strokes across the sheet on the clock.
        float now=clock(fx,t);
        // At 0.45 rad a tick, one stroke takes about 14 ticks and spans ±0.7 radius across. With
        // cos on the height, the blade traces an ellipse.
        double stroke=Math.sin(now*0.45)*fx.radius()*0.7;
        Vec3 blade=front.m_82549_(across.m_82490_(stroke)).m_82520_(0,Math.cos(now*0.45)*0.25,0).m_82546_(face.m_82490_(0.05));
        // The trowel faces back toward the tub.
        Props.draw(trowel,pose,buffers,Props.at(blade).facing(face.m_82490_(-1)).pitch(-90f)
            .roll((float)Math.sin(now*0.45)*12f).scale(1.6f).light(light).alpha(alpha));
        // Shimmer across the whole breadth of the work.
        for(int i=-1;i<=1;i++)Shapes.shimmer(pose,c.m_82549_(across.m_82490_(i*fx.radius()*0.5)),eye,1.4f,fx.radius()*0.3f,0.055f,Shapes.envelope(t,0.1f,0.3f));
        return true;
    }

    /** An oven door swinging open and shut, with fire and heat at the mouth while it is open. */
    static boolean ovenDoor(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return ovenDoor(pose,buffers,fx,t,eye,false);
    }

    /** {@code effect} leaves out the fire flare. */
    static boolean ovenDoor(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp door=Props.get("oven_door");
        if(door==null)return false;
        Vec3 centre=at(fx).m_82492_(0,0.6,0);
        // The mouth faces out along the block's horizontal facing, falling back to the side the
        // viewer stands on.
        Vec3 out=null;ClientLevel world=level();
        // Only a block at the centre with a horizontal facing sets the mouth.
        if(world!=null){BlockState state=world.m_8055_(BlockPos.m_274446_(centre));
            if(state.m_61138_(BlockStateProperties.f_61374_)){
                Direction d=state.m_61143_(BlockStateProperties.f_61374_);
                out=new Vec3(d.m_122429_(),0,d.m_122431_());}}
        // Otherwise the axis nearer the viewer's horizontal offset wins, Z on a tie. A viewer
        // straight above gives a zero heading.
        if(out==null){Vec3 e=eye.m_82546_(centre);out=Math.abs(e.f_82479_)>Math.abs(e.f_82481_)?new Vec3(Math.signum(e.f_82479_),0,0):new Vec3(0,0,Math.signum(e.f_82481_));}
        float p=Math.min(1,t/0.8f),alpha=fadeAfter(t,0.8f);
        // Open at the start, hold, then swing home before the end.
        float open=p<.25f?p/.25f:p<.7f?1f:Math.max(0,1-(p-.7f)/.25f);
        // An ease-out, so half open raw reads 0.75.
        open=1-(1-open)*(1-open);
        // The door's plate sits out on the face, a little below the centre.
        Vec3 plate=centre.m_82549_(out.m_82490_(0.575)).m_82492_(0,5/16d,0);
        // The door turns by up to 100° at full open.
        Props.draw(door,pose,buffers,Props.at(plate).facing(out)
            .light(Props.lightAt(centre.m_82549_(out)))
            .turn("door",0,-100f*open,0).alpha(alpha));
        float r=red(fx),g=green(fx),b=blue(fx);float now=clock(fx,t);
        Vec3 fire=centre.m_82549_(out.m_82490_(0.56));
        // The fire shows only as far as the door is open.
        if(!effect)Shapes.flare(pose,buffers,fire,0.6f*(0.85f+0.15f*(float)Math.sin(now*1.3)),now*3,r,g,b,0.85f*open*alpha);
        Shapes.shimmerBetween(pose,fire,fire.m_82549_(out.m_82490_(0.4)).m_82520_(0,1.3,0),eye,0.3f,0.06f,open*alpha);
        return true;
    }

    /** A salvaged crate's place and the moment it was drawn, read by {@link #salvagePiece}. */
    private record Crate(Vec3 at,float since){}
    /**
     * Every crate and piece effect on the client shares this list, and it is pruned only when a
     * crate draws. Entries stay until the next crate draws, however old they are.
     */
    private static final List<Crate>CRATES=new ArrayList<>();
    static final int ROUGH_LIFE=20;
    static final float ROUGH_END=0.8f;
    static final float CHISEL=1.3f;
    static final float MALLET=1.0f;
    static final int EVEN_CUT_LIFE=30;
    static final float EVEN_CUT_END=0.8f;
    static final int WHETTED_LIFE=24;
    static final float WHETTED_END=0.8f;

    /**
     * A crate dropping into place with two planks resting on it; it records its place
     * ({@link #remember}) so the salvaged pieces can fly to it.
     */
    static boolean salvageCrate(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t){
        BakedProp crate=Props.get("crate");if(crate==null)return false;
        Vec3 c=at(fx);float now=clock(fx,t);
        remember(c,now);
        float set=Math.min(1f,t/0.06f);
        float alpha=fadeAfter(t,0.9f);
        int light=Props.lightAt(c.m_82520_(0,0.4,0));
        Vec3 front=settled(c);

        Props.draw(crate,pose,buffers,Props.at(c.m_82520_(0,(1-set)*0.6,0))
            .facing(front).scale(1.3f).light(light).alpha(alpha*set));
        // Two planks on the crate: one across it, one along it.
        Vec3 across=rightOf(front);
        Props.draw("plank",pose,buffers,Props.at(c.m_82520_(0,0.08937499672174455,0).m_82549_(across.m_82490_(0.10)))
            .facing(across).pitch(4f).scale(0.715f).light(light).alpha(alpha*set));
        Props.draw("plank",pose,buffers,Props.at(c.m_82520_(0,0.19499999284744263,0).m_82546_(front.m_82490_(0.12)))
            .facing(front).pitch(-12f).scale(0.715f).light(light).alpha(alpha*set));
        return true;
    }

    /** Drops crates that are stale, from the future or at the same place, then records this one. */
    private static void remember(Vec3 c,float now){
        Iterator<Crate>it=CRATES.iterator();
        while(it.hasNext()){Crate k=it.next();
            // Expiry counts from the last frame a crate drew, since salvageCrate re-records itself
            // every frame. A crate recorded later than now means the clock went back. One within
            // 0.1 block (squared 0.01) of the new place is the same crate and gets replaced.
            if(now-k.since()>240f||now<k.since()||k.at().m_82557_(c)<0.01)it.remove();}
        CRATES.add(new Crate(c,now));
    }
    /**
     * A plank flying in an arc to a recently recorded crate within 20 blocks, or rising in place
     * when there is none.
     */
    static boolean salvagePiece(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t){
        BakedProp plank=Props.get("plank");if(plank==null)return false;
        Vec3 from=at(fx);
        Vec3 to=null;float now=clock(fx,t);
        // A squared distance under 400 is 20 blocks. The last match wins, and a re-recorded crate
        // moves to the end, so that is the crate drawn most recently.
        for(Crate k:CRATES)if(k.at().m_82557_(from)<400&&now-k.since()<240f)to=k.at().m_82520_(0,0.35,0);
        float f=Math.min(1f,t/0.55f);
        // The plank is gone once it has landed.
        if(t>0.6f)return true;
        Vec3 p;
        if(to!=null){
            // Lobbed in an arc that grows with the distance.
            double arc=Math.max(1,from.m_82554_(to)*.35);
            p=from.m_82549_(to.m_82546_(from).m_82490_(f)).m_82520_(0,Math.sin(f*Math.PI)*arc,0);
        }else p=from.m_82520_(0,f*1.2,0);
        // The plank tumbles as it flies.
        float spin=f*540f+Shapes.hash(321,(int)(fx.x()*7+fx.z()*13))*180f;
        // The plank is at full alpha until t=0.5, then fades linearly to 0 at 0.6, when it stops
        // being drawn.
        Props.draw(plank,pose,buffers,Props.at(p).along(spin).pitch(spin*0.4f)
            .scale(0.7f).light(Props.lightAt(p)).alpha(t<0.5f?1f:(0.6f-t)/0.1f));
        return true;
    }

    /**
     * A chisel set across the target, sideways to the viewer, and a mallet striking it twice,
     * with chips flying at each blow.
     */
    static boolean roughOut(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return roughOut(pose,buffers,fx,t,eye,false);
    }

    /** {@code effect} leaves out the chips. */
    static boolean roughOut(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp chisel=Props.get("chisel"),mallet=Props.get("mallet");
        if(chisel==null||mallet==null)return false;
        Vec3 c=at(fx),in=c.m_82546_(eye);
        in=new Vec3(in.f_82479_,0,in.f_82481_);
        in=in.m_82556_()<1e-6?new Vec3(1,0,0):in.m_82541_();
        // Sideways to the view, the side picked by the target's block.
        in=rightOf(in).m_82490_(Shapes.hash((int)Math.floor(c.f_82479_)*13+(int)Math.floor(c.f_82481_)*7,(int)Math.floor(c.f_82480_))<0.5?1:-1);
        float p=Math.min(1,t/0.8f),alpha=fadeAfter(t,0.8f);
        int light=Props.lightAt(c);
        // The chisel's tip, just below the target.
        Vec3 tip=c.m_82549_(in.m_82490_(0.42)).m_82492_(0,0.12,0);
        Vec3 origin=tip.m_82546_(in.m_82490_(0.65f)).m_82520_(0,0.18,0);
        Props.draw(chisel,pose,buffers,Props.at(origin).facing(in).pitch(-22f)
            .scale(1.3f).light(light).alpha(alpha));

        // The mallet's head rises over 0.7 of each blow and falls over the rest.
        Vec3 head=origin.m_82546_(in.m_82490_(0.37374998629093165)).m_82520_(0,0.14949999451637266,0);
        // Two blows over the life: blow wraps at p=0.5 and p=1.
        float blow=(2*p)%1f;
        // The head lifts 58° over 0.7 of each blow and drops over the last 0.3.
        float lift=blow<0.7f?58f*(blow/0.7f):58f*(1f-(blow-0.7f)/0.3f);
        Props.draw(mallet,pose,buffers,Props.at(head.m_82520_(0,0.6875,0)).facing(in)
            .pitch(180-lift).scale(1f).light(light).alpha(alpha));

        if(!effect){
            // Chips fly from the tip around each strike.
            if(blow<0.2f||blow>0.97f){
                float f=blow<0.2f?blow/0.2f:0f;
                // The seed steps with the blow (419, then 420), so each blow scatters differently.
                Shapes.sparks(pose,buffers,tip,419+(int)(p*2),7,0.35f,f,0.07f,red(fx),green(fx),blue(fx),(1-f)*0.9f*alpha);
            }
        }
        return true;
    }

    /**
     * A saw guide across the effect's heading and a saw working through it, sinking as it
     * goes, with dust off one end.
     */
    static boolean evenCut(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return evenCut(pose,buffers,fx,t,eye,false);
    }

    /** {@code effect} leaves out the dust. */
    static boolean evenCut(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp guide=Props.get("saw_guide"),saw=Props.get("saw");
        if(guide==null||saw==null)return false;
        Vec3 middle=at(fx);
        Vec3 dir=Shapes.along(fx.yaw(),0f);
        dir=new Vec3(dir.f_82479_,0,dir.f_82481_);dir=dir.m_82556_()<1e-6?new Vec3(1,0,0):dir.m_82541_();
        Vec3 side=rightOf(dir).m_82490_(-1);                 // across the cast heading (the work line)
        Vec3 top=middle.m_82520_(0,0.5,0);
        float p=Math.min(1,t/0.8f),alpha=fadeAfter(t,0.8f);
        int light=Props.lightAt(top.m_82520_(0,0.3,0));
        Props.draw(guide,pose,buffers,Props.at(top).facing(side).light(light).alpha(alpha));
        // rightOf of the negated perpendicular gives back the heading itself: for dir (1,0,0),
        // side is (0,0,-1) and along is (1,0,0).
        Vec3 along=rightOf(side);                          // the saw's travel along the stock line
        // sin(7πp) gives three and a half strokes over the life, ±0.22 about the middle, while the
        // saw sinks up to 0.35.
        double stroke=Math.sin(p*Math.PI*7)*0.22,sink=p*0.35;
        Props.draw(saw,pose,buffers,Props.at(top.m_82549_(along.m_82490_(stroke)).m_82520_(0,0.0825-sink,0))
            .facing(side).light(light).alpha(alpha));
        // The dust phase (7p)%1 restarts every half-stroke, seven puffs in all.
        if(!effect)Shapes.sparks(pose,buffers,top.m_82549_(along.m_82490_(-0.45)),431,4,0.2f,(p*7)%1f,0.05f,0.8f,0.72f,0.5f,0.6f*alpha);
        return true;
    }

    /**
     * A whetstone sliding along the effect's span from the hand, laid flat and rocking; while
     * lit, the edge it has passed glows and sparks fly from the stone.
     */
    static boolean whettedEdge(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return whettedEdge(pose,buffers,fx,t,eye,true);
    }

    /** {@code lit} draws the glowing edge and the sparks. */
    static boolean whettedEdge(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean lit){
        BakedProp hone=Props.get("hone");if(hone==null)return false;
        Vec3 hand=at(fx),along=Shapes.along(fx.yaw(),fx.pitch()).m_82490_(fx.radius());
        Vec3 from=hand.m_82546_(along.m_82490_(0.5));
        float p=Math.min(1,t/0.8f),alpha=fadeAfter(t,0.8f);
        // The stone runs from half a span behind the hand to half a span ahead.
        Vec3 stone=from.m_82549_(along.m_82490_(p));               // the stone sliding along the edge
        float r=red(fx),g=green(fx),b=blue(fx);
        if(lit){
            // The edge behind the stone, and a brighter patch under it.
            Shapes.shard(pose,buffers,from,stone,eye,0.018f,r,g,b,0.85f*alpha);
            Shapes.shard(pose,buffers,stone.m_82546_(along.m_82490_(0.08)),stone.m_82549_(along.m_82490_(0.08)),eye,0.06f,r,g,b,(1-p*0.5f)*alpha);
            // Sparks riding the stone, fading as it goes.
            Shapes.sparks(pose,buffers,stone,7,5,0.22f,p,0.09f,r,g,b,(1-p)*0.9f*alpha);
        }
        // The stone laid flat across the edge, rocking gently about its own forward axis.
        Vec3 flat=new Vec3(along.f_82479_,0,along.f_82481_);
        // rightOf normalises, so the unnormalised flat is enough. A vertical span falls back to
        // +X.
        Vec3 across=rightOf(flat.m_82556_()<1e-6?new Vec3(1,0,0):flat);
        // Three full rocks of ±10° over the life.
        float rock=(float)Math.sin(p*Math.PI*6)*10f;
        Props.draw(hone,pose,buffers,Props.at(stone.m_82520_(0,0.03,0)).facing(across)
            .roll(rock).scale(1.8f).light(Props.lightAt(stone)).alpha(alpha));
        return true;
    }

    /** A scarecrow at the middle of the effect's span, its rags swinging, with glowing eyes. */
    static boolean scarecrow(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return scarecrow(pose,buffers,fx,t,eye,false);
    }

    static boolean scarecrow(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp crow=Props.get("scarecrow");if(crow==null)return false;
        Vec3 from=at(fx),bar=Shapes.along(fx.yaw(),fx.pitch()).m_82490_(fx.radius());
        Vec3 mid=from.m_82549_(bar.m_82490_(0.5));
        // The foot is 1.5 below the span's midpoint.
        Vec3 foot=mid.m_82492_(0,1.5,0);
        Vec3 across=new Vec3(bar.f_82479_,0,bar.f_82481_);across=across.m_82556_()<1e-6?new Vec3(1,0,0):across.m_82541_();
        // front is the reverse of rightOf(across).
        Vec3 front=new Vec3(across.f_82481_,0,-across.f_82479_);
        float alpha=fadeAfter(t,0.02f);float now=clock(fx,t);
        // Each rag swings on its own motion from the art.
        Props.Placement at=Props.at(foot).facing(front).light(Props.lightAt(foot.m_82520_(0,1.2,0))).alpha(alpha);
        for(String rag:new String[]{"rag_l","rag_r","rag_c"}){
            PropModel.Motion m=crow.motion(rag);if(m!=null)at.turn(m,m.swing(now));}
        Props.draw(crow,pose,buffers,at);
        if(effect)return true;
        // The eyes, in the effect's colour.
        Vec3 face=foot.m_82520_(0,27/16d,0).m_82549_(front.m_82490_(0.225));
        // The eyes are 27/16 up and 0.225 forward, 1.6 model px either side of centre.
        for(int s=-1;s<=1;s+=2)Shapes.bead(pose,buffers,face.m_82549_(across.m_82490_(s*1.6/16d)),0.05f,red(fx),green(fx),blue(fx),0.45f*alpha);
        return true;
    }

    /** Two bench dogs rising on either side of the effect, with a ring as they set. */
    static boolean benchDog(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        return benchDog(pose,buffers,fx,t,eye,false);
    }

    static boolean benchDog(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye,boolean effect){
        BakedProp dog=Props.get("bench_dog");if(dog==null)return false;
        Vec3 feet=at(fx);
        float set=Math.min(1f,t/0.5f),alpha=fadeAfter(t,0.5f);
        float s=1.6f;
        for(int k=0;k<2;k++){
            Vec3 out=k==0?new Vec3(1,0,0):new Vec3(-1,0,0);
            // Subtracting a negative raises the foot. Each dog starts 0.8 above the feet and
            // settles to their level as set reaches 1 at t=0.5. The dogs always sit on ±X,
            // whatever the yaw.
            Vec3 foot=feet.m_82549_(out.m_82490_(fx.radius()*0.5+0.15)).m_82492_(0,(1-set*set)*-0.8,0);
            // Each dog faces back toward the effect.
            Props.draw(dog,pose,buffers,Props.at(foot).facing(out.m_82490_(-1)).scale(s)
                .light(Props.lightAt(feet.m_82520_(0,0.5,0))).alpha(alpha));
        }
        // One small ring pressing outward as they set.
        if(t<0.25f&&!effect)Shapes.hoop(pose,buffers,feet.m_82520_(0,0.02,0),fx.radius()*0.5f+t*2f,red(fx),green(fx),blue(fx),(1-t/0.25f)*0.6f);
        return true;
    }

    /**
     * A stepping rule opening at the effect and, after a moment, a second one shutting at the
     * far end of the span.
     */
    static boolean steppingRule(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        BakedProp rule=Props.get("stepping_rule");if(rule==null)return false;
        Vec3 from=at(fx),d=Shapes.along(fx.yaw(),fx.pitch()).m_82490_(fx.radius());
        Vec3 to=from.m_82549_(d);
        Vec3 flat=new Vec3(d.f_82479_,0,d.f_82481_);flat=flat.m_82556_()<1e-6?new Vec3(1,0,0):flat.m_82541_();
        float alpha=fadeAfter(t,0.8f);
        float s=2.0f;
        Vec3 face=new Vec3(flat.f_82481_,0,-flat.f_82479_);
        // The arm swings from -40° to 100° as the near rule opens.
        float opening=Math.min(1f,t/0.35f);
        Props.draw(rule,pose,buffers,Props.at(from.m_82520_(0,0.02,0)).facing(face).scale(s)
            .light(Props.lightAt(from.m_82520_(0,0.3,0))).turn("arm_b",0,140f*opening-40f,0).alpha(alpha));
        if(t>0.3f){
            // The far rule appears at t=0.3 and shuts from 100° back to -40° by t=0.65.
            float shut=Math.min(1f,(t-0.3f)/0.35f);
            Props.draw(rule,pose,buffers,Props.at(to.m_82520_(0,0.02,0)).facing(face).scale(s)
                .light(Props.lightAt(to.m_82520_(0,0.3,0))).turn("arm_b",0,140f*(1f-shut)-40f,0).alpha(alpha));
        }
        return true;
    }

    /** A tether ring driven down into place, its sway settling over the life. */
    static boolean tetherRing(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        BakedProp ring=Props.get("tether_ring");if(ring==null)return false;
        // drive lowers the ring from 0.6 above to its place over t 0–0.15.
        Vec3 at=at(fx);float drive=Math.min(1f,t/0.15f),alpha=fadeAfter(t,0.8f);
        PropModel.Motion sway=ring.motion("ring");
        // The sway dies linearly and is 0 from t=1.
        float settle=Math.max(0f,1f-t);
        Props.Placement p=Props.at(at.m_82520_(0,(1-drive)*0.6,0)).facing(settled(at)).scale(1.5f)
            .light(Props.lightAt(at.m_82520_(0,0.3,0))).alpha(alpha);
        if(sway!=null)p.turn(sway,sway.swing(clock(fx,t))*settle);
        Props.draw(ring,pose,buffers,p);
        return true;
    }

    /** A stake tinting toward rust as it sinks into the ground. */
    static boolean groundingStake(PoseStack pose,MultiBufferSource buffers,Sfx.Effect fx,float t,Vec3 eye){
        BakedProp stake=Props.get("grounding_stake");if(stake==null)return false;
        // The tint reaches (0.75, 0.5, 0.35) at t=0.5. Sinking starts at t=0.3, is 0.9 deep at
        // t=0.9, and is not capped.
        Vec3 at=at(fx);float rust=Math.min(1f,t/0.5f),sink=Math.max(0f,(t-0.3f)/0.6f);
        Props.draw(stake,pose,buffers,Props.at(at.m_82492_(0,sink*sink*0.9,0)).facing(settled(at))
            .tint(1f-rust*0.25f,1f-rust*0.5f,1f-rust*0.65f).light(Props.lightAt(at.m_82520_(0,0.5,0)))
            .alpha(fadeAfter(t,0.7f)));
        return true;
    }
}

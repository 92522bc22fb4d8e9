/*
 * Runs timed combat trials inside a player's mind-space room, keeping one Attempt per player in a
 * static map keyed by player UUID. start checks the pact record and visit state, builds the room
 * once, registers the Attempt and teleports the player; recover reuses start and then shortens the
 * run. The player tick handler drives each run: a three-second countdown, the first targets
 * spawned at age 0, then per-kind logic and win or loss checks that all end in finish, which
 * removes the run, discards its actors and applies ledger and bond progression. The K art and
 * melee attacks are the player's inputs, and the event handlers cancel damage, item use,
 * interaction and drops for actors and active players.
 */
package dev.evrevik.inkwright.common.resonance;

import dev.evrevik.inkwright.common.entity.AuctioneerPreviewEntity;
import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;
import dev.evrevik.inkwright.common.forge.WeaponVfx;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.meditation.MindSpace;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class SpiritTrials {
    /**
     * Persistent-data flag set on every spawned trial mob; actor() tests it, and joined() uses it
     * to decide which spawns to vet.
     */
    public static final String ACTOR = "InkwrightTrialActor";
    /**
     * Live runs keyed by player UUID, filled by start and emptied by finish or server stop, so no
     * run outlives a restart.
     */
    private static final Map<UUID, Attempt> RUNS = new HashMap<>();

    /**
     * Per-enemy state: hp is simulated health shown in the name label, mark is the age until which
     * an auctioneer art deals 8 instead of 4, windup counts down a telegraphed strike, and aim is
     * where the player stood when it began.
     */
    static final class Target { final Mob mob; final String role; double hp; int mark; int windup; Vec3 aim; Target(Mob m, String r, double h) { mob = m; role = r; hp = h; } }
    static final class Attempt {
        /**
         * id is written into each spawned actor so joined() can reject actors that belong to any
         * other run.
         */
        final UUID id = UUID.randomUUID(); final UUID bond; final ServerPlayer player; final String kind; final BlockPos origin; final boolean practice; final boolean repair; final int contract;
        /**
         * Timers are compared against age, which starts at -60 so targets spawn three seconds in
         * at age 0. ward is reused per kind: ward charge for the collector, witness for the
         * redactor, pillar integrity for the cantor. casts is 1000 except under auctioneer
         * contract C.
         */
        final List<Target> targets = new ArrayList<>(); Target volleyTarget; int volleyShots; int volleyAt; int age = -60; int limit; int vitality = 20; int ward = 100; int score; int lot; int casts; int artReady; int meleeReady; int guardUntil; int riposteUntil; int surrender = -1; int parries; int interrupts; boolean carrying; boolean promiseFailed; boolean recovery; int guardReady; int heals = 2; Vec3 fragment;
        /**
         * limit is seconds times 20: debt_collector 100, siege_cantor 60, auctioneer with contract
         * 1 (B) 65, otherwise 90, so a duelist run lasts 1800 ticks.
         */
        Attempt(ServerPlayer p, UUID b, String k, boolean pr, boolean rp, int c) { player=p; bond=b; kind=k; practice=pr; repair=rp; contract=c; origin=SpiritMindRooms.origin(p.m_20148_(),k).m_175288_(95); limit = (k.equals("debt_collector")?100:k.equals("siege_cantor")?60:k.equals("auctioneer")&&c==1?65:90)*20; casts = k.equals("auctioneer")&&c==2?6:1000; }
        /**
         * Arena point at an x/z offset from the origin, at y 96, one block above the floor layer
         * at 95.
         */
        Vec3 point(double x, double z) { return new Vec3(origin.m_123341_()+x,96,origin.m_123343_()+z); }
    }

    private SpiritTrials() { }

    /**
     * True when the persistent tag carries the actor flag.
     */
    public static boolean actor(Entity e) { return e.getPersistentData().m_128471_(ACTOR); }
    public static boolean active(ServerPlayer p) { return RUNS.containsKey(p.m_20148_()); }
    /**
     * Requires a live run, a mind-space level and a position inside that run's arena.
     */
    public static boolean ownsArena(ServerPlayer p) { Attempt a=RUNS.get(p.m_20148_()); return a!=null && MindSpace.isMind(p.m_9236_()) && inside(a,p.m_20182_()); }
    /**
     * Strict interior of the 20-by-26 footprint, so the wall columns at offsets 0, 20 and 26 are
     * outside, and y from 95 up to but not including 105.
     */
    public static boolean arenaContains(BlockPos origin, Vec3 p) { return p.f_82479_>origin.m_123341_()&&p.f_82479_<origin.m_123341_()+20&&p.f_82481_>origin.m_123343_()&&p.f_82481_<origin.m_123343_()+26&&p.f_82480_>=95&&p.f_82480_<105; }
    private static boolean inside(Attempt a, Vec3 p) { return p.f_82479_>a.origin.m_123341_()&&p.f_82479_<a.origin.m_123341_()+20&&p.f_82481_>a.origin.m_123343_()&&p.f_82481_<a.origin.m_123343_()+26&&p.f_82480_>=95&&p.f_82480_<105; }

    /**
     * The default branch covers siege_cantor, as does the default in promise and status.
     */
    public static String objective(String k) { return switch(k){case "auctioneer"->"Defeat three lots. Strike to mark; K delivers Final Bid. Contracts: A no healing, B 65 seconds, C six casts.";case "debt_collector"->"Hook three runners with K, carry each fragment to the gold ward. Interrupt raiders before they strike. 100 seconds.";case "thornbound_duelist"->"Defeat the Duelist, then stop attacking for two seconds when it yields. K parries a telegraphed cut. 90 seconds.";case "redactor"->"Defeat the memory. K interrupts a charging caster. Revisions: A protect witness, B no heavy art damage, C interrupt three casts.";default->"Hit six exposed cores across three movements. K fires a salvo. Sneak on the gold ward to brace against incoming beams. 60 seconds."; }; }
    public static String promise(String k) { return switch(k){case "auctioneer"->"Win under your selected contract.";case "debt_collector"->"Recover all fragments without losing the ward.";case "thornbound_duelist"->"Do not begin an attack after surrender.";case "redactor"->"Choose revision A and preserve the witness.";default->"Finish with pillar integrity above 50."; }; }
    /**
     * Builds the lessons panel from the bond record; a missing record yields only "Unknown pact."
     */
    public static String lesson(ServerPlayer p, UUID id) { CompoundTag r=SpiritBonds.getRecord(p,id); if(r==null) return "Unknown pact."; return "LESSONS\n"+SpiritBonds.trustName(r.m_128451_("Trust"))+" | Attunement "+r.m_128451_("Bond")+" | "+(r.m_128471_("TrialComplete")?"Trial cleared":"Trial uncleared")+"\n"+objective(SpiritResonance.kind(r))+"\nPromise: "+promise(SpiritResonance.kind(r))+" "+(r.m_128471_("PromiseBroken")?"BROKEN: repair available.":r.m_128471_("PromiseActive")?"ACCEPTED.":"Optional: +8 trust; failure -4, repairable.")+"\nPractice grants no rewards. Vitality is simulated. Return to body always exits."; }

    /**
     * Returns an empty string on success, otherwise the first failing check's message, and nothing
     * is changed until every check passes.
     */
    public static String start(ServerPlayer p, UUID bond, int contract, boolean practice, boolean repair) {
        CompoundTag r=SpiritBonds.getRecord(p,bond); CompoundTag visit=p.getPersistentData().m_128469_("InkwrightMindVisit");
        if(active(p)) return "Finish or leave your current trial first.";
        // The player must be in their own room, and the stored visit must name this same bond.
        if(!SpiritMindRooms.ownsRoom(p)||!visit.m_128403_("Bond")||!bond.equals(visit.m_128342_("Bond"))||r==null) return "Visit this spirit's realm first.";
        if(r.m_128451_("Bond")<20) return "Requires attunement 20.";
        // 3600 ticks is the three minutes of remaining dwell time a run needs.
        if(Initiation.of(p)==null||Initiation.of(p).dwellRemaining()<3600) return "Less than three minutes remain. Return to your body and revisit.";
        if(repair&&!r.m_128471_("PromiseBroken")) return "There is no broken promise to repair.";
        if(contract<0||contract>2) return "Invalid contract.";
        String kind=SpiritResonance.kind(r); if(!SpiritMindRooms.KINDS.contains(kind)) return "No trial for this spirit.";
        // An accepted redactor promise forces contract 0 (revision A) on real runs; practice and
        // repair runs are exempt.
        if(!practice&&!repair&&r.m_128471_("PromiseActive")&&kind.equals("redactor")&&contract!=0)return "Your witness promise requires revision A.";
        // The room is built before the run is registered; point(10.5,4.5) is the ward spot above
        // the floor block placed at (10,0,4).
        Attempt a=new Attempt(p,bond,kind,practice,repair,contract); build(p.m_284548_(),a); RUNS.put(p.m_20148_(),a); Vec3 at=a.point(10.5,4.5);
        p.m_8999_(p.m_284548_(),at.f_82479_,at.f_82480_,at.f_82481_,0,0); p.m_5810_(); p.m_5661_(Component.m_237113_("Trial begins in three seconds. K: trial art. J: exit. No real health or item costs."),false); ResonanceNetwork.arrived(p); return "";
    }

    public static String recover(ServerPlayer p, UUID bond) {
        // Only possible with OverloadMemory set. It runs as practice with contract 0, so finish
        // grants no trial or promise progression, only the recovery outcome.
        CompoundTag d=ResonanceLedger.of(p).entry(bond); if(!d.m_128471_("OverloadMemory")) return "There is no unresolved overload to face."; String result=start(p,bond,0,true,false); if(!result.isEmpty())return result;
        // start succeeded, so the attempt is already in RUNS; the limit is reset to 600 ticks.
        Attempt a=RUNS.get(p.m_20148_()); a.recovery=true; a.limit=30*20; p.m_5661_(Component.m_237113_("Recovery contest: 30 seconds. Victory calms pressure; failure locks the advanced technique for 60 seconds. Baseline arts remain."),false); return "";
    }

    /**
     * Builds the arena shell and fixtures relative to the origin, skipping rooms already carrying
     * the marker below the floor.
     */
    private static void build(ServerLevel l, Attempt a) {
        if(l.m_8055_(a.origin.m_7918_(10,-1,13)).m_60713_(Blocks.f_50729_))return; // marker block: the room is already built
        Block floor=switch(a.kind){case "auctioneer"->Blocks.f_50281_;case "debt_collector"->Blocks.f_152510_;case "thornbound_duelist"->Blocks.f_152544_;case "redactor"->Blocks.f_50745_;default->Blocks.f_50333_;};
        // A 21×27×10 shell: floor at y 0, ceiling at y 9, walls on the outer columns, and every
        // other block cleared, which wipes leftovers from earlier runs.
        for(int x=0;x<21;x++)for(int z=0;z<27;z++)for(int y=0;y<10;y++){ boolean wall=x==0||z==0||x==20||z==26; Block b=y==0?floor:y==9?Blocks.f_50386_:wall?Blocks.f_152498_:Blocks.f_50016_; l.m_7731_(a.origin.m_7918_(x,y,z),b.m_49966_(),2);} 
        // Five pillars five blocks high along z 24 at x 2, 6, 10, 14 and 18, with the block chosen
        // by kind.
        for(int x=2;x<19;x+=4)for(int y=1;y<=5;y++)l.m_7731_(a.origin.m_7918_(x,y,24),(a.kind.equals("redactor")?Blocks.f_50078_:a.kind.equals("debt_collector")?Blocks.f_152510_:a.kind.equals("siege_cantor")?Blocks.f_152490_:Blocks.f_50283_).m_49966_(),2);
        // Duelist rooms get a three-wide cap on each pillar at y 6.
        for(int x=2;a.kind.equals("thornbound_duelist")&&x<19;x+=4)for(int d=-1;d<=1;d++)l.m_7731_(a.origin.m_7918_(x+d,6,24),Blocks.f_152471_.m_49966_(),2);
        // The floor block under the ward point, plus two three-high columns at x 4 and 16 in the
        // middle row.
        l.m_7731_(a.origin.m_7918_(10,0,4),Blocks.f_50074_.m_49966_(),2); for(int x:new int[]{4,16})for(int y=1;y<4;y++)l.m_7731_(a.origin.m_7918_(x,y,12),Blocks.f_50283_.m_49966_(),2);
        // The marker is placed last, so it appears only after the rest of the room.
        l.m_7731_(a.origin.m_7918_(10,-1,13),Blocks.f_50729_.m_49966_(),2);
    }

    /**
     * Creates the inkwright entity named after the kind and throws if it is missing or not a Mob.
     * The actor flag, owner and run id are written before the level add so joined() accepts it.
     */
    private static Target spawn(Attempt a, String role, double hp, double x, double z) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("inkwright",a.kind));
        if(!(type!=null&&type.m_20615_(a.player.m_284548_()) instanceof Mob m)) throw new IllegalStateException("Missing trial spirit "+a.kind);
        // The mob faces yaw 180, toward the ward end, and is added to targets and labelled before
        // it enters the level.
        m.getPersistentData().m_128379_(ACTOR,true); m.getPersistentData().m_128362_("TrialOwner",a.player.m_20148_()); m.getPersistentData().m_128362_("TrialId",a.id); m.m_21557_(true); m.m_21530_(); m.m_20225_(true); m.m_20242_(true); Vec3 pos=a.point(x,z); m.m_7678_(pos.f_82479_,pos.f_82480_,pos.f_82481_,180,0); m.m_20340_(true); Target t=new Target(m,role,hp); a.targets.add(t); label(t); if(!a.player.m_284548_().m_7967_(m))throw new IllegalStateException("Trial actor could not spawn"); return t;
    }
    /**
     * Label shows role and health rounded up, so 3.5 shows as 4, plus CHARGING during a windup.
     */
    private static void label(Target t) { t.mob.m_6593_(Component.m_237113_(t.role+" | "+(int)Math.ceil(t.hp)+(t.windup>0?" | CHARGING":""))); }
    /**
     * Arrow cases don't fall through. Recovery shrinks the duelist to 14 hp and leaves the
     * redactor only a 12 hp caster. Cores get 100 hp, but hit ignores the cantor, so cores are
     * scored, never damaged.
     */
    private static void initial(Attempt a) { switch(a.kind){case "auctioneer"->spawn(a,"Lot 1",16,10,18);case "debt_collector"->{spawn(a,"Runner",12,7,18);spawn(a,"Raider",12,14,17);}case "thornbound_duelist"->spawn(a,"Duelist",a.recovery?14:30,10,17);case "redactor"->{if(!a.recovery){spawn(a,"Scribe",12,6,18);spawn(a,"Scribe",12,14,18);}spawn(a,"Caster",a.recovery?12:20,10,22);}default->{spawn(a,"Core 1",100,5,20);spawn(a,"Core 2",100,10,20);spawn(a,"Core 3",100,15,20);}} }

    /**
     * voluntary becomes finish's count flag, so logouts and forced exits apply no progression.
     */
    public static void cancel(ServerPlayer p, boolean voluntary) { Attempt a=RUNS.get(p.m_20148_()); if(a!=null) finish(a,false,voluntary,"Trial ended."); }
    /**
     * The identity check on remove makes finish act once per attempt. Recovery clears
     * OverloadMemory; a win zeroes Pressure, a loss locks the technique 1200 ticks past game time.
     * Real runs: repair grants only on a win; otherwise a win grants trial credit and every
     * counted run applies keep or break, where keep needs a win, no failed promise and, for the
     * cantor, ward above 50.
     */
    private static void finish(Attempt a, boolean win, boolean count, String reason) { if(RUNS.remove(a.player.m_20148_())!=a)return; for(Target t:a.targets)t.mob.m_146870_(); String reward=""; if(count&&a.recovery){CompoundTag d=ResonanceLedger.of(a.player).entry(a.bond);d.m_128379_("OverloadMemory",false);if(win){d.m_128405_("Pressure",0);SpiritBonds.progression(a.player,a.bond,"recovered");reward="Channel calmed. A recovery reflection awaits.";}else{d.m_128356_("TechniqueLockUntil",a.player.f_8924_.m_129783_().m_46467_()+1200L);reward="Advanced technique rests for 60 seconds. Baseline art remains available.";}ResonanceLedger.of(a.player).m_77762_();} if(count&&!a.practice){if(a.repair){if(win)reward=SpiritBonds.progression(a.player,a.bond,"repair");}else{if(win)reward=SpiritBonds.progression(a.player,a.bond,"trial");boolean kept=win&&!a.promiseFailed&&(!a.kind.equals("siege_cantor")||a.ward>50);reward+=" "+SpiritBonds.progression(a.player,a.bond,kept?"keep":"break");}} if(MindSpace.isMind(a.player.m_9236_())){Vec3 pos=SpiritMindRooms.spawn(SpiritMindRooms.origin(a.player.m_20148_(),a.kind));a.player.m_8999_(a.player.m_284548_(),pos.f_82479_,pos.f_82480_,pos.f_82481_,180,0);} a.player.m_5661_(Component.m_237113_(reason+" "+reward+" J > Lessons to retry."),false); }

    /**
     * Returns true whenever a run exists, even when it does nothing. Duelist: a 7-tick guard
     * window, reusable 30 ticks later. Reach is 10 for the collector, 18 otherwise. Cantor fires
     * only at an exposed core and queues a three-shot volley for cantor(). Collector: hooking a
     * runner while nothing is carried leaves a fragment and removes it; any other target is
     * interrupted and hit for 4. Redactor contract 1 deals 0 damage.
     */
    public static boolean art(ServerPlayer p) { Attempt a=RUNS.get(p.m_20148_()); if(a==null)return false; if(a.age<0||a.age<a.artReady)return true; if(a.kind.equals("thornbound_duelist")){ if(a.age>=a.guardReady){a.guardUntil=a.age+7;a.guardReady=a.age+30;p.m_5661_(Component.m_237113_("PARRY"),true);} return true; } Target t=aimed(a,a.kind.equals("debt_collector")?10:18); if(t==null||a.casts<=0)return true; if(a.kind.equals("siege_cantor")){ if(!exposed(a,t))return true; a.artReady=a.age+80;a.casts--;a.volleyTarget=t;a.volleyShots=3;a.volleyAt=a.age; return true; } a.artReady=a.age+(a.kind.equals("debt_collector")?60:80); a.casts--; switch(a.kind){case "auctioneer"->{hit(a,t,t.mark>a.age?8:4);beam(a,t,"forge_hammer_hit");}case "debt_collector"->{beam(a,t,"forge_spear_thrust");if(t.role.equals("Runner")&&!a.carrying&&a.fragment==null){a.fragment=t.mob.m_20182_();t.mob.m_146870_();a.targets.remove(t);}else{t.windup=0;hit(a,t,4);}}case "redactor"->{if(t.windup>0){t.windup=0;a.interrupts++;}beam(a,t,"forge_wand_bolt");hit(a,t,a.contract==1?0:4);}}return true; }
    /**
     * Casts the look ray from the eye for reach blocks against boxes grown by 0.2; best starts at
     * reach squared, so the nearest visible hit within reach wins.
     */
    private static Target aimed(Attempt a, double reach) { var p=a.player; Vec3 from=p.m_146892_(), to=from.m_82549_(p.m_20154_().m_82490_(reach)); Target out=null; double best=reach*reach; for(Target t:a.targets){var h=t.mob.m_20191_().m_82400_(.2).m_82371_(from,to); if(h.isPresent()&&from.m_82557_(h.get())<best&&p.m_142582_(t.mob)){best=from.m_82557_(h.get());out=t;}} return out; }
    private static void beam(Attempt a, Target t, String effect) { WeaponVfx.beam(a.player.m_284548_(),effect,a.player.m_146892_().m_82520_(0,-.2,0),t.mob.m_20191_().m_82399_()); }
    /**
     * A 120-tick cycle opens one core from tick 20 to 59, cycling by index: at age 260, 260%120=20
     * is open and (260/120)%3=2 opens Core 3.
     */
    private static boolean exposed(Attempt a, Target t) { int i=a.targets.indexOf(t); return a.age%120>=20&&a.age%120<60&&(a.age/120)%3==i; }
    /**
     * Any hit after surrender breaks the promise and restarts the surrender timer. A redactor
     * contract 2 caster can't drop below 1 hp until three interrupts. The duelist stops at 4 hp
     * and yields. Each auctioneer lot spawns the next with 16+lot×4 hp: 20, then 24; recovery
     * needs one lot.
     */
    private static void hit(Attempt a, Target t, double damage) { if(a.kind.equals("siege_cantor"))return; if(a.kind.equals("thornbound_duelist")&&a.surrender>=0){a.promiseFailed=true;a.surrender=a.age;return;} t.hp-=damage; if(a.kind.equals("redactor")&&t.role.equals("Caster")&&a.contract==2&&a.interrupts<3)t.hp=Math.max(1,t.hp); if(a.kind.equals("thornbound_duelist")&&t.hp<=4){t.hp=4;a.surrender=a.age;t.windup=0;t.mob.m_6593_(Component.m_237113_("I yield. Lower your weapon."));return;} if(t.hp<=0){t.mob.m_146870_();a.targets.remove(t);if(a.kind.equals("auctioneer")){a.lot++;if(a.lot<(a.recovery?1:3))spawn(a,"Lot "+(a.lot+1),16+a.lot*4,10,20);}} else label(t); }

    /**
     * Cancels vanilla hits on actors and on anything attacked during a run. Melee needs a distance
     * squared of at most 16, sight and a 10-tick cooldown; it marks for 160 ticks and deals 5
     * during a riposte, else 2, consuming the riposte.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void attack(AttackEntityEvent e){if(!(e.getEntity() instanceof ServerPlayer p))return;Attempt a=RUNS.get(p.m_20148_());if(!actor(e.getTarget())&&a==null)return;e.setCanceled(true);if(a==null||a.age<0||a.age<a.meleeReady||p.m_20280_(e.getTarget())>16||!p.m_142582_(e.getTarget()))return;Target t=a.targets.stream().filter(v->v.mob==e.getTarget()).findFirst().orElse(null);if(t==null)return;a.meleeReady=a.age+10;t.mark=a.age+160;beam(a,t,"forge_sword_slash");hit(a,t,a.riposteUntil>a.age?5:2);a.riposteUntil=0;}
    /**
     * Real damage to actors, to players in a run, and from them is cancelled; vitality is tracked
     * on the attempt instead.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void damage(LivingAttackEvent e){if(actor(e.getEntity())||e.getEntity() instanceof ServerPlayer p&&active(p)||e.getSource().m_7639_() instanceof ServerPlayer p&&active(p))e.setCanceled(true);}
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void use(PlayerInteractEvent.RightClickItem e){if(e.getEntity() instanceof ServerPlayer p&&active(p)){e.setCanceled(true);e.setCancellationResult(InteractionResult.FAIL);}}
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void useBlock(PlayerInteractEvent.RightClickBlock e){if(e.getEntity() instanceof ServerPlayer p&&active(p))e.setCanceled(true);}
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void useEntity(PlayerInteractEvent.EntityInteract e){if(actor(e.getTarget())||e.getEntity() instanceof ServerPlayer p&&active(p))e.setCanceled(true);}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)cancel(p,false);}
    /**
     * Server-side only: an actor whose owner has no run, or whose TrialId differs from that run's
     * id, is refused, so actors left from ended runs don't return.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e){if(!e.getLevel().m_5776_()&&actor(e.getEntity())){CompoundTag t=e.getEntity().getPersistentData();Attempt a=t.m_128403_("TrialOwner")?RUNS.get(t.m_128342_("TrialOwner")):null;if(a==null||!t.m_128403_("TrialId")||!a.id.equals(t.m_128342_("TrialId")))e.setCanceled(true);}}
    @SubscribeEvent public static void drops(LivingDropsEvent e){if(actor(e.getEntity()))e.getDrops().clear();}
    @SubscribeEvent public static void xp(LivingExperienceDropEvent e){if(actor(e.getEntity()))e.setDroppedExperience(0);}
    /**
     * Runs are dropped without finish when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e){RUNS.clear();}
    /**
     * Leaving mind space or failing the player state checks cancels without counting. During the
     * countdown, "Ready: 3" and "Ready: 2" show at ages -40 and -20. Timeout is checked first, and
     * the cantor can still win then with enough score and ward left. Surrender is accepted after
     * 40 quiet ticks. Enemies are iterated over a copy because hits remove targets. Auctioneer
     * contracts B and C allow two +5 heals near the ward. The HUD rounds seconds up.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p))return;Attempt a=RUNS.get(p.m_20148_());if(a==null)return;if(!MindSpace.isMind(p.m_9236_())||!p.m_6084_()||p.m_5833_()){cancel(p,false);return;}if(!inside(a,p.m_20182_())){finish(a,false,false,"You left the encounter boundary.");return;}if(++a.age<0){if(a.age%20==0)p.m_5661_(Component.m_237113_("Ready: "+(-a.age/20+1)),true);return;}if(a.age==0)initial(a);if(a.age>=a.limit){finish(a,a.kind.equals("siege_cantor")&&a.score>=(a.recovery?3:6)&&a.ward>0,true,"Time finished.");return;}if(a.kind.equals("thornbound_duelist")&&a.surrender>=0&&a.age-a.surrender>=40){finish(a,true,true,"Surrender accepted.");return;}if((a.kind.equals("auctioneer")&&a.lot==(a.recovery?1:3))||(a.kind.equals("redactor")&&a.targets.isEmpty())||(a.kind.equals("debt_collector")&&a.score>=(a.recovery?1:3))){finish(a,true,true,"Encounter won.");return;}if(a.vitality<=0||a.ward<=0){finish(a,false,true,a.ward<=0?"The promised charge was lost.":"Trial vitality depleted.");return;} if(a.kind.equals("debt_collector"))collector(a); if(a.kind.equals("siege_cantor"))cantor(a); else for(Target t:List.copyOf(a.targets))enemy(a,t); if(a.kind.equals("auctioneer")&&a.contract!=0&&a.heals>0&&a.vitality<20&&p.m_20182_().m_82557_(a.point(10.5,4.5))<2){a.vitality=Math.min(20,a.vitality+5);a.heals--;} if(a.age%10==0)p.m_5661_(Component.m_237113_("Vitality "+a.vitality+"/20 | "+((a.limit-a.age+19)/20)+"s | "+status(a)+" | K: art, J: exit"),true);}
    /**
     * Action-bar summary per kind; ward is shown under each kind's own label.
     */
    private static String status(Attempt a) { return switch(a.kind){case "auctioneer"->"Lots "+a.lot+"/3 | casts "+a.casts;case "debt_collector"->"Fragments "+a.score+"/3 | ward "+a.ward+(a.carrying?" | RETURN TO GOLD":"");case "thornbound_duelist"->"Parries "+a.parries+(a.surrender>=0?" | STOP ATTACKING":"");case "redactor"->"Interrupts "+a.interrupts+" | witness "+a.ward;default->"Core hits "+a.score+"/6 | pillar "+a.ward;}; }
    /**
     * Fragments pulse every 20 ticks and are picked up within 2 blocks; delivery within 2 blocks
     * of the ward scores, and the next runner spawns at x 6+score×4 (10, then 14). A raider
     * respawns on 240-tick boundaries when none remains.
     */
    private static void collector(Attempt a) { if(a.fragment!=null){if(a.age%20==0)WeaponVfx.play(a.player.m_284548_(),"forge_orb_swing",a.fragment.m_82520_(0,1,0),new Vec3(0,1,0),.6f);if(a.player.m_20182_().m_82557_(a.fragment)<4){a.carrying=true;a.fragment=null;}} if(a.carrying&&a.player.m_20182_().m_82557_(a.point(10.5,4.5))<4){a.score++;a.carrying=false;if(a.score<(a.recovery?1:3))spawn(a,"Runner",12,6+a.score*4,20);} if(a.targets.stream().noneMatch(t->t.role.equals("Raider"))&&a.age%240==0)spawn(a,"Raider",12,14,17); }
    /**
     * Volley shots fire 3 ticks apart and each scores only if that core is still exposed, visible
     * and within 18 blocks (324 squared). Every 200 ticks a warning at 150 precedes a beam at 180
     * that costs 20 pillar unless the player sneaks within 2 blocks of the ward. With enough score
     * the run also ends at ages where age%400 is 399.
     */
    private static void cantor(Attempt a) { if(a.volleyShots>0&&a.age>=a.volleyAt){a.volleyShots--;a.volleyAt=a.age+3;if(a.volleyTarget!=null&&exposed(a,a.volleyTarget)&&a.player.m_142582_(a.volleyTarget.mob)&&a.player.m_20280_(a.volleyTarget.mob)<=324){a.score++;beam(a,a.volleyTarget,"forge_staff_arc");}} for(Target t:a.targets){boolean open=exposed(a,t);t.mob.m_6593_(Component.m_237113_(t.role+(open?" | OPEN":" | CLOSED")));t.mob.m_146915_(open);} int beat=a.age%200; if(beat==150)a.player.m_5661_(Component.m_237113_("Incoming beam: sneak on the gold ward to brace!"),false); if(beat==180){boolean braced=a.player.m_6144_()&&a.player.m_20182_().m_82557_(a.point(10.5,4.5))<4;WeaponVfx.beam(a.player.m_284548_(),"forge_staff_arc",a.point(10.5,22).m_82520_(0,2,0),a.point(10.5,4.5).m_82520_(0,1,0));if(!braced)a.ward-=20;} if(a.score>=(a.recovery?3:6)&&a.age%400==399)finish(a,true,true,"The hall holds your rhythm."); }

    /**
     * Skipped once a surrender starts, freezing every enemy. Runners sway between x 5 and 15 along
     * z 19. Windups start 30 ticks before each period boundary and are decremented that same tick,
     * so a period-70 strike lands 29 ticks later, at age%70 of 69. A landed strike resolves as a
     * parry, 15 off ward for raiders or contract-0 casters, else 3 vitality if the player stayed
     * within √6 of aim and in sight. Melee roles step 0.09 toward a player beyond 3 blocks, only
     * into free space inside the arena.
     */
    private static void enemy(Attempt a, Target t) { if(t.mob.m_213877_()||a.surrender>=0)return; t.mob.m_7618_(EntityAnchorArgument.Anchor.EYES,a.player.m_146892_()); if(t.role.equals("Runner")){double x=10+Math.sin(a.age*.035)*5;t.mob.m_6034_(a.point(x,19).f_82479_,96,a.point(x,19).f_82481_);return;} int period=a.kind.equals("debt_collector")?240:t.role.equals("Caster")?100:70; if(a.age%period==period-30){t.windup=30;t.aim=a.player.m_20182_();if(t.mob instanceof SuppliedSpiritEntity spirit){boolean special=!t.role.equals("Caster")&&!t.role.equals("Raider")&&(a.age/period)%2==0;spirit.trialPose(special?spirit.kind().first.clip():t.role.equals("Caster")||t.role.equals("Raider")?spirit.kind().ranged.clip():spirit.kind().second.clip(),false);}else if(t.mob instanceof AuctioneerPreviewEntity spirit)spirit.trialPose("Charged_Slash",false);label(t);a.player.m_5661_(Component.m_237113_(t.role+" prepares a strike — "+(a.kind.equals("thornbound_duelist")?"parry at the flash!":"move or interrupt!")),false);} if(t.windup>0&&--t.windup==0){boolean parry=a.kind.equals("thornbound_duelist")&&a.guardUntil>=a.age;WeaponVfx.beam(a.player.m_284548_(),"forge_sword_slash",t.mob.m_20191_().m_82399_(),t.aim.m_82520_(0,1,0));if(parry){a.parries++;a.riposteUntil=a.age+24;a.player.m_5661_(Component.m_237113_("PARRY — riposte now"),true);}else if(t.role.equals("Raider"))a.ward-=15;else if(t.role.equals("Caster")&&a.contract==0)a.ward-=15;else if(a.player.m_20182_().m_82557_(t.aim)<6&&a.player.m_142582_(t.mob))a.vitality-=3;if(t.mob instanceof AuctioneerPreviewEntity spirit)spirit.trialPose(spirit.idleClip(),true);label(t);} if(t.windup==7&&a.kind.equals("thornbound_duelist"))a.player.m_5661_(Component.m_237113_("PARRY NOW"),true); if(!t.role.equals("Caster")&&!t.role.equals("Raider")&&t.windup==0&&t.mob.m_20280_(a.player)>9){Vec3 delta=a.player.m_20182_().m_82546_(t.mob.m_20182_()).m_82541_().m_82490_(.09);Vec3 next=t.mob.m_20182_().m_82549_(delta);if(inside(a,next)&&a.player.m_284548_().m_45756_(t.mob,t.mob.m_20191_().m_82383_(delta)))t.mob.m_6034_(next.f_82479_,next.f_82480_,next.f_82481_);}}
}

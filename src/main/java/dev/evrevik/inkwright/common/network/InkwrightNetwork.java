/*
 * Builds the mod's Forge SimpleChannel and wraps sends on it in static helpers. register() must
 * run before any helper, because each helper dereferences the static channel field that register()
 * assigns. It binds each message class to a fixed index and direction, with an encoder, a decoding
 * constructor and a handler run on the main thread. Server-side helpers choose a PacketDistributor
 * target (one player, every player, players near a point, or those tracking an entity or chunk)
 * and often build the packet from a player's capability. The sendToServer overloads carry client
 * messages back, and stance syncs also notify an optional watcher.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.article.Article;
import dev.evrevik.inkwright.common.crest.Crest;
import dev.evrevik.inkwright.common.crest.CrestCapability;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.item.RulingCordItem;
import dev.evrevik.inkwright.common.item.arms.Hoard;
import dev.evrevik.inkwright.common.philosopher.EquationState;
import dev.evrevik.inkwright.common.philosopher.StoneQuote;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.weft.Weft;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The client/server channel. Versioned: a distribution with mismatched builds refuses to connect. */
public final class InkwrightNetwork {

	/**
	 * Both sides accept only an exact match of this string. A build that changes any packet's
	 * layout or any index below should also change it, so that mismatched builds are refused
	 * instead of misreading each other's bytes.
	 */
	private static final String VERSION = "3";
	/**
	 * Null until register() runs. Every helper below calls methods on it, so calling one earlier
	 * throws a NullPointerException.
	 */
	private static SimpleChannel channel;

	private InkwrightNetwork() {}

	public static void register() {
		// The channel name and version checks must agree between client and server. The two
		// accepted-version predicates compare with VERSION::equals, so the version is matched
		// exactly and not by range.
		channel = NetworkRegistry.ChannelBuilder
			.named(new ResourceLocation("inkwright", "main"))
			.networkProtocolVersion(() -> VERSION)
			.clientAcceptedVersions(VERSION::equals)
			.serverAcceptedVersions(VERSION::equals)
			.simpleChannel();

		// The integer is the wire index that identifies the class on both ends. Each index on the
		// channel must name one message class, and both sides must register the same class at the
		// same index.
		channel.messageBuilder(SyncWeftPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncWeftPacket::encode)
			.decoder(SyncWeftPacket::new)
			.consumerMainThread(SyncWeftPacket::handle)
			.add();

		// The Stone's quote packets register on the same channel.
		StoneQuote.register(channel);

		// StoneQuote.register is handed the same channel before this, so the indices it uses share
		// this channel's index space with the ones registered here.
		channel.messageBuilder(SyncChunkWeftPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncChunkWeftPacket::encode)
			.decoder(SyncChunkWeftPacket::new)
			.consumerMainThread(SyncChunkWeftPacket::handle)
			.add();

		channel.messageBuilder(OpenCarvingPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(OpenCarvingPacket::encode)
			.decoder(OpenCarvingPacket::new)
			.consumerMainThread(OpenCarvingPacket::handle)
			.add();

		channel.messageBuilder(CarveStrokesPacket.class, 3, NetworkDirection.PLAY_TO_SERVER)
			.encoder(CarveStrokesPacket::encode)
			.decoder(CarveStrokesPacket::new)
			.consumerMainThread(CarveStrokesPacket::handle)
			.add();

		channel.messageBuilder(CrestActionPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
			.encoder(CrestActionPacket::encode)
			.decoder(CrestActionPacket::new)
			.consumerMainThread(CrestActionPacket::handle)
			.add();

		// Index 5 is left unused.

		channel.messageBuilder(OpenInscribePacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(OpenInscribePacket::encode)
			.decoder(OpenInscribePacket::new)
			.consumerMainThread(OpenInscribePacket::handle)
			.add();

		channel.messageBuilder(CastStrokesPacket.class, 7, NetworkDirection.PLAY_TO_SERVER)
			.encoder(CastStrokesPacket::encode)
			.decoder(CastStrokesPacket::new)
			.consumerMainThread(CastStrokesPacket::handle)
			.add();

		channel.messageBuilder(SyncStrainPacket.class, 8, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncStrainPacket::encode)
			.decoder(SyncStrainPacket::new)
			.consumerMainThread(SyncStrainPacket::handle)
			.add();

		channel.messageBuilder(OpenFilingPacket.class, 9, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(OpenFilingPacket::encode)
			.decoder(OpenFilingPacket::new)
			.consumerMainThread(OpenFilingPacket::handle)
			.add();

		channel.messageBuilder(FileStrokesPacket.class, 10, NetworkDirection.PLAY_TO_SERVER)
			.encoder(FileStrokesPacket::encode)
			.decoder(FileStrokesPacket::new)
			.consumerMainThread(FileStrokesPacket::handle)
			.add();

		channel.messageBuilder(SyncCrestGlowPacket.class, 11, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncCrestGlowPacket::encode)
			.decoder(SyncCrestGlowPacket::new)
			.consumerMainThread(SyncCrestGlowPacket::handle)
			.add();

		channel.messageBuilder(ChantlessCastPacket.class, 12, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ChantlessCastPacket::encode)
			.decoder(ChantlessCastPacket::new)
			.consumerMainThread(ChantlessCastPacket::handle)
			.add();

		// Registration order does not set the index: 14 is added here before 13 below, and each
		// class keeps the number written in its own call.
		channel.messageBuilder(SyncLimbsPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncLimbsPacket::encode)
			.decoder(SyncLimbsPacket::new)
			.consumerMainThread(SyncLimbsPacket::handle)
			.add();

		channel.messageBuilder(SyncInitiationPacket.class, 13, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncInitiationPacket::encode)
			.decoder(SyncInitiationPacket::new)
			.consumerMainThread(SyncInitiationPacket::handle)
			.add();

		channel.messageBuilder(SyncKnownSpellsPacket.class, 15, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncKnownSpellsPacket::encode)
			.decoder(SyncKnownSpellsPacket::new)
			.consumerMainThread(SyncKnownSpellsPacket::handle)
			.add();

		channel.messageBuilder(DraftStrokesPacket.class, 16, NetworkDirection.PLAY_TO_SERVER)
			.encoder(DraftStrokesPacket::encode)
			.decoder(DraftStrokesPacket::new)
			.consumerMainThread(DraftStrokesPacket::handle)
			.add();

		channel.messageBuilder(ShowDraftPacket.class, 17, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ShowDraftPacket::encode)
			.decoder(ShowDraftPacket::new)
			.consumerMainThread(ShowDraftPacket::handle)
			.add();

		// Aura commands, and the aura state sent back.
		channel.messageBuilder(AuraActionPacket.class, 19, NetworkDirection.PLAY_TO_SERVER)
			.encoder(AuraActionPacket::encode)
			.decoder(AuraActionPacket::new)
			.consumerMainThread(AuraActionPacket::handle)
			.add();
		// The server-bound command (19) and the client-bound state (20) are separate classes, each
		// registered in its own direction.
		channel.messageBuilder(SyncAuraPacket.class, 20, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncAuraPacket::encode)
			.decoder(SyncAuraPacket::new)
			.consumerMainThread(SyncAuraPacket::handle)
			.add();
		// Index 18 is added after 19 and 20; as above, only the number passed here identifies the
		// class on the wire.
		channel.messageBuilder(WorldEffectPacket.class, 18, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(WorldEffectPacket::encode)
			.decoder(WorldEffectPacket::new)
			.consumerMainThread(WorldEffectPacket::handle)
			.add();
		// 27 and 28 are registered ahead of 21 to 26; the gap between them does not matter, since
		// each class carries its own explicit index.
		channel.messageBuilder(VfxPacket.class, 27, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(VfxPacket::encode).decoder(VfxPacket::new).consumerMainThread(VfxPacket::handle).add();
		channel.messageBuilder(MobPacket.class, 28, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(MobPacket::encode).decoder(MobPacket::new).consumerMainThread(MobPacket::handle).add();
		// The codex plate: opened on the client, its strokes sent back to the server.
		channel.messageBuilder(OpenProfilePacket.class, 21, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(OpenProfilePacket::encode)
			.decoder(OpenProfilePacket::new)
			.consumerMainThread(OpenProfilePacket::handle)
			.add();
		// The profile strokes travel the opposite way from OpenProfilePacket (21), which opens the
		// plate on the client.
		channel.messageBuilder(ProfileStrokesPacket.class, 22, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ProfileStrokesPacket::encode)
			.decoder(ProfileStrokesPacket::new)
			.consumerMainThread(ProfileStrokesPacket::handle)
			.add();

		channel.messageBuilder(SyncStancePacket.class, 23, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncStancePacket::encode)
			.decoder(SyncStancePacket::new)
			.consumerMainThread(SyncStancePacket::handle)
			.add();

		channel.messageBuilder(SyncHoardPacket.class, 24, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SyncHoardPacket::encode)
			.decoder(SyncHoardPacket::new)
			.consumerMainThread(SyncHoardPacket::handle)
			.add();

		channel.messageBuilder(OpenTruthPacket.class, 25, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(OpenTruthPacket::encode).decoder(OpenTruthPacket::new)
			.consumerMainThread(OpenTruthPacket::handle).add();
		channel.messageBuilder(TruthChoicePacket.class, 26, NetworkDirection.PLAY_TO_SERVER)
			.encoder(TruthChoicePacket::encode).decoder(TruthChoicePacket::new)
			.consumerMainThread(TruthChoicePacket::handle).add();
		// Index 29 is never registered here; OverlookPacket takes 30.
		channel.messageBuilder(OverlookPacket.class, 30, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(OverlookPacket::encode).decoder(OverlookPacket::new)
			.consumerMainThread(OverlookPacket::handle).add();

		// The cutscene: the server starts it, the client asks to skip it.
		channel.messageBuilder(CutscenePacket.class, 31, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CutscenePacket::encode).decoder(CutscenePacket::new)
			.consumerMainThread(CutscenePacket::handle).add();
		channel.messageBuilder(CutsceneSkipPacket.class, 32, NetworkDirection.PLAY_TO_SERVER)
			.encoder(CutsceneSkipPacket::encode).decoder(CutsceneSkipPacket::new)
			.consumerMainThread(CutsceneSkipPacket::handle).add();
		channel.messageBuilder(TruthGateStatePacket.class, 33, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(TruthGateStatePacket::encode).decoder(TruthGateStatePacket::new)
			.consumerMainThread(TruthGateStatePacket::handle).add();
		channel.messageBuilder(TruthGateAnswerPacket.class, 34, NetworkDirection.PLAY_TO_SERVER)
			.encoder(TruthGateAnswerPacket::encode).decoder(TruthGateAnswerPacket::new)
			.consumerMainThread(TruthGateAnswerPacket::handle).add();
		channel.messageBuilder(EquationStatePacket.class, 35, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(EquationStatePacket::encode).decoder(EquationStatePacket::new)
			.consumerMainThread(EquationStatePacket::handle).add();

		channel.messageBuilder(AuraThrowPacket.class, 36, NetworkDirection.PLAY_TO_SERVER)
			.encoder(AuraThrowPacket::encode).decoder(AuraThrowPacket::new)
			.consumerMainThread(AuraThrowPacket::handle).add();

		// Laying and closing a leaf, both handled on the server.
		channel.messageBuilder(LayLeafPacket.class, 37, NetworkDirection.PLAY_TO_SERVER)
			.encoder(LayLeafPacket::encode).decoder(LayLeafPacket::new)
			.consumerMainThread(LayLeafPacket::handle).add();
		channel.messageBuilder(CloseLeafPacket.class, 38, NetworkDirection.PLAY_TO_SERVER)
			.encoder(CloseLeafPacket::encode)
			.decoder(CloseLeafPacket::new)
			.consumerMainThread(CloseLeafPacket::handle)
			.add();
		channel.messageBuilder(BinderActionPacket.class, 39, NetworkDirection.PLAY_TO_SERVER)
			.encoder(BinderActionPacket::encode).decoder(BinderActionPacket::new)
			.consumerMainThread(BinderActionPacket::handle).add();

		// The indices jump from 39 to 48; none between them is registered in this method.
		channel.messageBuilder(BossWarmPacket.class, 48, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BossWarmPacket::encode).decoder(BossWarmPacket::new)
			.consumerMainThread(BossWarmPacket::handle).add();
	}

	public static void sendBossWarm(net.minecraft.server.level.ServerPlayer to, int kind) {
		// kind is passed to the packet unchanged and is not checked here.
		channel.send(PacketDistributor.PLAYER.with(() -> to), new BossWarmPacket(kind));
	}

	/** Opens the codex plate on a spell. */
	public static void openProfile(net.minecraft.server.level.ServerPlayer to, Spell spell) {
		// Only the spell's id crosses the wire, not the Spell object.
		channel.send(PacketDistributor.PLAYER.with(() -> to), new OpenProfilePacket(spell.id()));
	}

	public static void sendMobToAll(MobPacket msg) {
		// Uses PacketDistributor.ALL, so every connected player receives it, whatever their level
		// or distance.
		channel.send(PacketDistributor.ALL.noArg(), msg);
	}

	public static void sendVfx(net.minecraft.server.level.ServerPlayer to, VfxPacket msg) {
		// The two-argument form passes marked as true, so it sends msg.announced() instead of msg
		// itself.
		sendVfx(to, msg, true);
	}

	public static void sendVfx(net.minecraft.server.level.ServerPlayer to, VfxPacket msg, boolean marked) {
		// When marked is false, the given packet is sent as it is.
		channel.send(PacketDistributor.PLAYER.with(() -> to), marked ? msg.announced() : msg);
	}

	/** Sends to every player in the level within 128 blocks of the point. */
	public static void sendVfxNear(net.minecraft.server.level.ServerLevel level, Vec3 at, VfxPacket msg) {
		// Every player in the level is checked against the same fixed bound, and each one in range
		// is sent the packet separately.
		for (var p : level.m_6907_()) {
			// The bound is 128 times 128, which is 16384, so the left side is a squared distance.
			// A player 100 blocks away gives 10000 and is sent the packet; one 130 blocks away
			// gives 16900 and is skipped.
			if (p.m_20182_().m_82557_(at) < 128 * 128) {
				channel.send(PacketDistributor.PLAYER.with(() -> p), msg);
			}
		}
	}

	public static void sendToServer(ProfileStrokesPacket packet) {
		channel.sendToServer(packet);
	}

	public static void openTruth(ServerPlayer to) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), new OpenTruthPacket());
	}

	public static void sendToServer(TruthChoicePacket packet) {
		channel.sendToServer(packet);
	}

	public static void sendToServer(TruthGateAnswerPacket packet) {
		channel.sendToServer(packet);
	}

	public static void syncTruthGate(ServerPlayer to, TruthGateStatePacket msg) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), msg);
	}

	public static void syncEquation(ServerPlayer to, EquationState state) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), new EquationStatePacket(state));
	}

	/** Sends the stance to the player's trackers and to the player. */
	public static void syncStance(ServerPlayer about, int anim, float yaw, float pitch) {
		// The field is read once into a local variable, so a call to watchStances between the null
		// check and accept cannot leave a null to be invoked.
		java.util.function.ObjIntConsumer<ServerPlayer> seen = stanceWatcher;
		if (seen != null) {
			seen.accept(about, anim); // let the stance watcher know first
		}
		// The watcher has already been told before the packet goes out. The entity id in the
		// packet tells receivers whose stance it is, since trackers receive it as well as the
		// player.
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> about),
			new SyncStancePacket(about.m_19879_(), anim, yaw, pitch));
	}

	/** Notified whenever a stance is synced; may be unset. */
	private static java.util.function.ObjIntConsumer<ServerPlayer> stanceWatcher;

	/**
	 * Replaces any earlier watcher, because only one is kept. Passing null turns notification off,
	 * since syncStance skips a null watcher.
	 */
	public static void watchStances(java.util.function.ObjIntConsumer<ServerPlayer> doings) {
		stanceWatcher = doings;
	}

	public static void syncAura(ServerPlayer to, float practice, int selfCharge, int burstCooldown, int blade) {
		channel.send(PacketDistributor.PLAYER.with(() -> to),
			new SyncAuraPacket(practice, selfCharge, burstCooldown, blade));
	}

	public static void sendOverlook(ServerPlayer to, float degrees, int seconds) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), new OverlookPacket(degrees, seconds));
	}

	/** Starts a cutscene on this player's screen. */
	public static void sendCutscene(ServerPlayer to, CutscenePacket packet) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), packet);
	}

	/** Asks the server to skip the running cutscene. */
	public static void sendToServer(CutsceneSkipPacket packet) {
		channel.sendToServer(packet);
	}

	/** The light, sound, and shake a spell lays, sent to players within the given radius. */
	public static void worldEffect(ServerLevel level, Sfx.Effect fx, double radius) {
		channel.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
			fx.x(), fx.y(), fx.z(), radius, level.m_46472_())), new WorldEffectPacket(fx));
	}

	/** One player's effect, to their screen alone. */
	public static void worldEffectTo(ServerPlayer to, Sfx.Effect fx) {
		// A player mid-handshake has no connection yet.
		if (to.f_8906_ == null) return;
		channel.send(PacketDistributor.PLAYER.with(() -> to), new WorldEffectPacket(fx));
	}

	public static void showDraft(ServerPlayer drawer, boolean on, List<Stroke> figure) {
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> drawer),
			new ShowDraftPacket(drawer.m_19879_(), on, figure));
	}

	public static void sendToServer(AuraActionPacket packet) {
		channel.sendToServer(packet);
	}

	public static void sendToServer(AuraThrowPacket packet) {
		channel.sendToServer(packet);
	}

	public static void sendToServer(DraftStrokesPacket packet) {
		channel.sendToServer(packet);
	}

	/** The server's word on which spells this player knows. */
	public static void syncKnownSpells(ServerPlayer to, List<ResourceLocation> known) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), new SyncKnownSpellsPacket(known));
	}

	private static int schoolOf(ServerPlayer player) {
		var school = dev.evrevik.inkwright.common.school.School.of(player);
		// Sends -1 when the player has no school, and otherwise the enum ordinal. Reordering the
		// enum's constants therefore changes which school a given number means on the client.
		return school == null ? -1 : school.ordinal();
	}

	public static void syncInitiation(ServerPlayer to, boolean awake) {
		// The school value is computed at send time from the player, so the client receives both
		// the awake flag and the current school in one packet.
		channel.send(PacketDistributor.PLAYER.with(() -> to),
			new SyncInitiationPacket(awake, schoolOf(to)));
	}

	public static void openInscribe(ServerPlayer to, int open) {
		// The packet also carries RulingCordItem.guideFor(to), which is computed for this player
		// at the moment the screen is opened.
		channel.send(PacketDistributor.PLAYER.with(() -> to),
			new OpenInscribePacket(open, RulingCordItem.guideFor(to)));
	}

	public static void sendToServer(LayLeafPacket packet) { channel.sendToServer(packet); }

	public static void sendToServer(CloseLeafPacket packet) { channel.sendToServer(packet); }

	public static void sendToServer(BinderActionPacket packet) {
		channel.sendToServer(packet);
	}

	public static void sendToServer(CastStrokesPacket packet) {
		channel.sendToServer(packet);
	}

	public static void syncStrain(ServerPlayer to, Strain strain) {
		// Only the strain's value and rung are copied into the packet; the Strain object is not
		// sent.
		channel.send(PacketDistributor.PLAYER.with(() -> to),
			new SyncStrainPacket(strain.value(), strain.rung()));
	}

	/** The fired and earned masks cross as bitsets. */
	public static void syncHoard(ServerPlayer to, Hoard hoard) {
		// Both masks are read from the Hoard at call time; a later change needs another call to
		// reach the client.
		channel.send(PacketDistributor.PLAYER.with(() -> to),
			new SyncHoardPacket(hoard.firedMask(), hoard.earnedMask()));
	}

	public static void openCarving(ServerPlayer to, int open, int best) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), new OpenCarvingPacket(open, best));
	}

	public static void openFiling(ServerPlayer to, Article best, boolean treaty) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), new OpenFilingPacket(best, treaty));
	}

	public static void sendToServer(FileStrokesPacket packet) {
		channel.sendToServer(packet);
	}

	/** Crest actions, to the server. */
	public static void sendToServer(CrestActionPacket packet) {
		channel.sendToServer(packet);
	}

	public static void sendToServer(ChantlessCastPacket packet) {
		channel.sendToServer(packet);
	}

	public static void sendToServer(CarveStrokesPacket packet) {
		channel.sendToServer(packet);
	}

	public static void syncChunkTo(ServerPlayer to, ChunkPos chunk, float value) {
		// Sends a single chunk's value to one player, for example to a player who has just started
		// watching that chunk.
		channel.send(PacketDistributor.PLAYER.with(() -> to), new SyncChunkWeftPacket(chunk, value));
	}

	public static void syncChunkToWatchers(LevelChunk chunk, float value) {
		// TRACKING_CHUNK reaches the players tracking this chunk, and the packet's position comes
		// from chunk.m_7697_().
		channel.send(PacketDistributor.TRACKING_CHUNK.with(() -> chunk),
			new SyncChunkWeftPacket(chunk.m_7697_(), value));
	}

	public static void syncTo(ServerPlayer to, Weft weft) {
		// Only current and max are sent, so the client's view is replaced with these two numbers
		// on each call.
		channel.send(PacketDistributor.PLAYER.with(() -> to),
			new SyncWeftPacket(weft.current(), weft.max()));
	}

	/**
	 * The bearer's crest glow to the trackers and to the bearer. No Crest rides: only the held
	 * count, the active index, the colour, and the lit ticks remaining.
	 */
	public static void syncCrestGlow(ServerPlayer about) {
		// The summary is rebuilt from the bearer's capability on each call, so it reflects the
		// crest state at the moment of sending.
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> about), crestGlowSummary(about));
	}

	/** To one watcher. */
	public static void syncCrestGlowTo(ServerPlayer to, ServerPlayer about) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), crestGlowSummary(about));
	}

	/** Limb state to the trackers and to the player. */
	public static void syncLimbs(ServerPlayer about) {
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> about), limbSummary(about));
	}

	public static void syncLimbsTo(ServerPlayer to, ServerPlayer about) {
		channel.send(PacketDistributor.PLAYER.with(() -> to), limbSummary(about));
	}

	private static SyncLimbsPacket limbSummary(ServerPlayer about) {
		// A player without the Limbs capability gets a null here instead of an exception.
		var l = about.getCapability(Limbs.LIMBS).resolve().orElse(null);
		// Every field falls back to zero (0L for the long fields) when the capability is absent. A
		// missing capability is therefore sent as all masks empty and all deadlines zero, not
		// skipped.
		return new SyncLimbsPacket(about.m_20148_(),
			l == null ? 0 : l.mask(),
			l == null ? 0 : l.wroughtMask(),
			l == null ? 0L : l.freshUntil(),
			l == null ? 0 : l.regrowMask(),
			l == null ? 0L : l.regrowUntil(),
			l == null ? 0 : l.auraMask(),
			l == null ? 0L : l.auraUntil());
	}

	private static SyncCrestGlowPacket crestGlowSummary(ServerPlayer about) {
		var held = about.getCapability(CrestCapability.CRESTS).resolve().orElse(null);
		// No capability and an empty capability are handled the same way: count 0, active index
		// -1, colour 0 and no lit ticks.
		if (held == null || held.isEmpty()) {
			return new SyncCrestGlowPacket(about.m_20148_(), 0, -1, 0, 0);
		}
		Crest crest = held.active();
		// The verb's colour is used only when there is an active crest with a valid diagram. A
		// null active crest or an invalid diagram falls back to the fixed 0xFFE8ECF2 value.
		int colour = crest != null && crest.diagram().isValid() ? crest.diagram().verb().colour() : 0xFFE8ECF2;
		// The lit ticks are computed against the bearer's level value at send time, so the client
		// receives a remaining count and not an absolute deadline.
		return new SyncCrestGlowPacket(about.m_20148_(),
			held.count(), held.activeIndex(), colour, held.litTicksRemaining(about.m_9236_().m_46467_()));
	}
}

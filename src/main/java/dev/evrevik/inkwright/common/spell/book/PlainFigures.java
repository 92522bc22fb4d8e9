package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Swept;
import dev.evrevik.inkwright.common.tally.TallyBoards;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The figures of the plain journey: <b>Turning</b> raises a held edge that
 * turns part of the force of blows from the front; <b>Field Dressing</b>
 * casts off harmful effects and fire; <b>Cobbling</b> mends what is held,
 * or else the most worn armour; <b>Waking</b> mends the ground around and
 * sets the living near it regenerating. <b>Survey</b> reads a ground's
 * condition out to the caster; <b>Open Country</b> reveals every body in a
 * wide reach; <b>The Sightline</b> reveals every body standing along the
 * caster's look; <b>Striking</b> lights a campfire or candle, or sets fire
 * on the face it strikes; and <b>The Step</b> throws its wearer along their
 * look, sparing the landing. <b>The Hobble</b> roots a taken mark and slows
 * it; <b>The Feint</b> pulls a taken mark toward its taker; <b>Light of the
 * Blade</b> carries a blow past the first mark to the body behind it. The
 * figures' lasting charms are expiring flags that {@link PlainHooks} answers.
 */
public final class PlainFigures
{
	/** The share of a blow turning aside is for. */
	private static final float TURN_DEFLECTION = 0.6f;

	/** How squarely a blow must run against the facing, as the cosine. */
	private static final double TURN_FACING = 0.35;

	/** How long the held edge answers attackers, in ticks. */
	private static final int TURN_WINDOW = 200;

	/** The withstanding flash, kept brief so it stays an event. */
	private static final int TURN_FLASH_TICKS = 8;

	/** The size of the edge's ring, in blocks. */
	private static final double TURN_RING = 1.15;

	/** How much of the wears Cobbling mends per casting. */
	private static final int COBBLE_REPAIR = 90;

	/** How far ahead of the eye the mending is done. */
	private static final double COBBLE_HAND = 0.55;

	/** How far under the eye, toward the hand. */
	private static final double COBBLE_DROP = 0.35;

	/** The mending's count. */
	private static final int COBBLE_MOTES = 14;

	/** How wide the casting throws the closing breath's spirits. */
	private static final double DRESSING_SPREAD = 0.45;

	/** How high over the wright the spent spirits are woven. */
	private static final double DRESSING_LIFT = 1.0;

	/** The shift's resting spread once thrown. */
	private static final double DRESSING_PUFF = 0.55;

	/** How long the scatter shows, in ticks. */
	private static final int DRESSING_TICKS = 26;

	/** The length of The Step's streak, in blocks. */
	private static final double STEP_STREAK = 2.4;

	/** How high above the feet the streak is drawn. */
	private static final double STEP_STREAK_LIFT = 1.0;

	/** The mending Waking brings, in points. */
	private static final float WAKING_RESTORE = 55f;

	/** The settling Waking leaves: regeneration, in ticks. */
	private static final int WAKING_REGEN = 260;

	/** The widest reach of the blessing, in blocks. */
	private static final double WAKING_RADIUS = 10;

	/** How far the eye of Open Country sees, in blocks. */
	private static final double COUNTRY_RADIUS = 48;

	/** How long each seen soul glows, in ticks. */
	private static final int COUNTRY_TICKS = 900;

	/** The most links laid, so the sky is not one web. */
	private static final int COUNTRY_MARKS = 24;

	/** The laying sweep toward each soul. */
	private static final int COUNTRY_MARK_TICKS = 100;

	/** How long the sightline's marks stand, in ticks. */
	private static final int SIGHT_HOLD = 60;

	/** How long the survey's ring stands, in ticks. */
	private static final int SURVEY_HOLD = 60;

	/** The waking wave's rest. */
	private static final int WAKING_HOLD = 50;

	/** The mending sweep's rest. */
	private static final int COBBLE_HOLD = 30;

	/** The spread of the closing puff over the wright. */
	private static final double DRESSING_BAND = 0.3;

	/** The dressing sweep's rest. */
	private static final int DRESSING_HOLD = 44;

	/** The trail's rest after the alighting throws the lines. */
	private static final int STEP_TRAIL_HOLD = 16;

	/** How far down the sweep runs from the eye. */
	private static final double SIGHT_RANGE = 40;

	/** How far from the line a body may stand and still be seen, in blocks. */
	private static final double SIGHT_WIDTH = 2.2;

	/** How long each seen soul shows, in ticks. */
	private static final int SIGHT_TICKS = 400;

	/** The push The Step gives along the look. */
	private static final double STEP_DASH = 1.65;

	/** The least upward push The Step gives. */
	private static final double STEP_LIFT = 0.32;

	/** How long the step's charm holds its wings. */
	private static final int STEP_GRACE = 60;

	/** How long the fetters hold the mark, in ticks. */
	private static final int HOBBLE_TICKS = 140;

	/** The force the feint's line pulls its taken mark with, in blocks a tick. */
	private static final double FEINT_PULL = 1.15;

	/** How far the hooked line reaches out from the mark. */
	private static final double FEINT_HOOK = 2.2;

	/** The slack the hooked sweep is loosed with. */
	private static final double FEINT_SWING = 1.6;

	/** The rear crossing's track across the line. */
	private static final double FEINT_KICK = 0.9;

	/** The most seen bodies given a ring of their own. */
	private static final int SIGHT_MARKS = 12;

	/** The damage the blade carries to the body behind the mark. */
	private static final float BLADE_CARRY = 4f;

	/** The blade's dash to either side of the marks, in blocks. */
	private static final double BLADE_REACH = 4.5;

	private PlainFigures() {}

	/**
	 * Fastens each plain figure's task into {@link SpellEffects}.
	 */
	public static void install()
	{
		SpellEffects.register(ModSpells.TURNING, new Effects.Turning());
		SpellEffects.register(ModSpells.FIELD_DRESSING, new Effects.FieldDressing());
		SpellEffects.register(ModSpells.COBBLING, new Effects.Cobbling());
		SpellEffects.register(ModSpells.WAKING, new Effects.Waking());
		SpellEffects.register(ModSpells.SURVEY, new Effects.Survey());
		SpellEffects.register(ModSpells.OPEN_COUNTRY, new Effects.OpenCountry());
		SpellEffects.register(ModSpells.SIGHTLINE, new Effects.Sightline());
		SpellEffects.register(ModSpells.STRIKING, new Effects.Striking());
		SpellEffects.register(ModSpells.STEP, new Effects.Step());
		SpellEffects.register(ModSpells.HOBBLE, new Effects.Hobble());
		SpellEffects.register(ModSpells.FEINT, new Effects.Feint());
		SpellEffects.register(ModSpells.LIGHT_OF_THE_BLADE, new Effects.LightOfTheBlade());
	}

	/** The moments the held edges expire, by wright. */
	private static final Map<UUID, Long> turning = new HashMap<>();

	/** The moments the step's charms expire, by wright. */
	private static final Map<UUID, Long> stepping = new HashMap<>();

	/** Where each leaping wright lighted from, answered when they land. */
	private static final Map<UUID, Leap> leaping = new HashMap<>();

	/**
	 * from is the position at the cast; until is the game tick from which the landing is ignored.
	 */
	private record Leap(Vec3 from, long until)
	{
	}

	/**
	 * The figures' effect classes: one each keeps the plain task beside its
	 * peers.
	 */
	private static final class Effects
	{
		private Effects()
		{
		}

		private static final class Turning implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				if (caster instanceof ServerPlayer player)
				{
					// Stores the tick the edge ends. Casting again while it holds restarts the
					// full 200-tick window instead of adding to it.
					turning.put(player.m_20148_(), level.m_46467_() + TURN_WINDOW);
					//The held edge shows for as long as it lasts.
					Sfx.orbit(level, player, Orbit.Look.SWELL, TURN_RING, tint(ModSpells.TURNING), TURN_WINDOW);
					Outline.onBody(
						level,
						ModSpells.TURNING,
						player,
						Outline.Style.HALF,
						tint(ModSpells.TURNING),
						TURN_WINDOW);
					player.m_5661_(
						Component.m_237115_("message.inkwright.turning.set"), true);
				}
			}
		}

		private static final class FieldDressing implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				if (caster instanceof ServerPlayer player)
				{
					int cleared = 0;
					for (MobEffect effect : List.of(
						MobEffects.f_19614_,
						MobEffects.f_19615_,
						MobEffects.f_19612_,
						MobEffects.f_19604_,
						MobEffects.f_19610_,
						MobEffects.f_19613_,
						MobEffects.f_19597_))
					{
						if (player.m_21023_(effect))
						{
							player.m_21195_(effect);
							cleared++;
						}
					}
					// Burning counts as one more thing cleared.
					if (player.m_6060_())
					{
						player.m_20095_();
						cleared++;
					}
					//The Shift: the spirits the breath lets go close over the
					//wright, one puff for each thing warded off.
					int shift = tint(ModSpells.FIELD_DRESSING);
					// Puffs are spaced evenly around the wright, so four things cleared put them a
					// quarter turn apart. The loop never runs when nothing was cleared, so the
					// division is never by zero.
					for (int i = 0; i < cleared; i++)
					{
						double turn = 2 * Math.PI * i / cleared;
						Sfx.smoke(
							level,
							player.m_20182_().m_82520_(DRESSING_SPREAD * Math.cos(turn), DRESSING_LIFT, DRESSING_SPREAD * Math.sin(turn)),
							DRESSING_PUFF,
							shift,
							DRESSING_TICKS);
					}
					//The mend sweep: a closing puff over the wright once
					//anything was cleared.
					if (cleared > 0)
					{
						int band = Sfx.standingKey(player.m_20148_(), level.m_46467_(), "dressing");
						try (Sfx.As as = Sfx.as(ModSpells.FIELD_DRESSING, band, DRESSING_HOLD))
						{
							Sfx.smoke(level, player.m_20182_().m_82520_(0, DRESSING_LIFT, 0), DRESSING_BAND, shift, DRESSING_HOLD);
						}
					}
					// The sound plays even when nothing was cleared.
					level.m_5594_(null, player.m_20183_(), SoundEvents.f_11772_, SoundSource.PLAYERS, 0.8f, 1.5f);
					player.m_5661_(Component.m_237110_(
						cleared > 0 ? "message.inkwright.field_dressing.cleared"
							: "message.inkwright.field_dressing.nothing", cleared), true);
				}
			}
		}

		private static final class Cobbling implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				if (caster instanceof ServerPlayer player)
				{
					//The hand's own labour first: what is held; else the most
					//worn of what is worn.
					ItemStack worn = player.m_21205_();
					// The held item is used only if it can take damage and has some. Otherwise the
					// most damaged worn piece is chosen, and the first one found wins a tie.
					if (!worn.m_41763_() || worn.m_41773_() == 0)
					{
						worn = ItemStack.f_41583_;
						int worst = 0;
						for (ItemStack piece : player.m_6168_())
						{
							if (piece.m_41763_() && piece.m_41773_() > worst)
							{
								worst = piece.m_41773_();
								worn = piece;
							}
						}
					}
					// Still empty when nothing held or worn is damaged.
					if (worn.m_41619_())
					{
						player.m_5661_(
							Component.m_237115_("message.inkwright.cobbling.nothing").m_130940_(ChatFormatting.DARK_GRAY), true);
						return;
					}
					// Mends at most 90 and never past full repair. Damage of 40 is mended by 40;
					// damage of 200 drops to 110.
					int mended = Math.min(COBBLE_REPAIR, worn.m_41773_());
					// Changes the stack in place, so the item held or worn is repaired directly.
					worn.m_41721_(worn.m_41773_() - mended);
					//The Cobbler's Edge: the work wears a short sweep at the
					//hand that did it.
					Vec3 look = player.m_20154_().m_82541_();
					Vec3 held = player.m_146892_().m_82549_(look.m_82490_(COBBLE_HAND)).m_82492_(0, COBBLE_DROP, 0);
					int stitch = Sfx.standingKey(player.m_20148_(), level.m_46467_(), "cobbling");
					try (Sfx.As as = Sfx.as(ModSpells.COBBLING, stitch, COBBLE_HOLD))
					{
						Sfx.shockwave(level, held, look, 1.0, tint(ModSpells.COBBLING));
					}
					level.m_5594_(null, player.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.5f, 1.6f);
					player.m_5661_(Component.m_237110_(
						"message.inkwright.cobbling.mended", worn.m_41786_(), mended), true);
				}
			}
		}

		private static final class Waking implements SpellEffects.Effect
		{
			@Override
			public void onPlace(ServerLevel level, Player caster, Vec3 at)
			{
				if (caster instanceof ServerPlayer player)
				{
					BlockPos pos = BlockPos.m_274446_(at);
					//The ground mended at the spot and the eight spots a
					//chunk's width around it.
					for (int dx = -16; dx <= 16; dx += 16)
					{
						for (int dz = -16; dz <= 16; dz += 16)
						{
							TallyBoards.mend(level, player, pos.m_7918_(dx, 0, dz), WAKING_RESTORE);
						}
					}
					// Every living body in the cube gets regeneration, the caster and hostile
					// creatures alike. The cube reaches past 10 blocks at its corners.
					for (LivingEntity wounded : level.m_45976_(
						LivingEntity.class,
						new AABB(at, at).m_82400_(WAKING_RADIUS)))
					{
						// Amplifier 1 is the effect's second level, held for 260 ticks.
						wounded.m_7292_(new MobEffectInstance(MobEffects.f_19605_, WAKING_REGEN, 1));
					}
					int wave = Sfx.standingKey(player.m_20148_(), level.m_46467_(), "waking");
					try (Sfx.As as = Sfx.as(ModSpells.WAKING, wave, WAKING_HOLD))
					{
						Sfx.shockwave(level, at, WAKING_RADIUS, tint(ModSpells.WAKING));
					}
					Sfx.haze(level, at.m_82520_(0, 1, 0), 6.0, tint(ModSpells.WAKING), 6 * 20);
					level.m_5594_(null, pos, SoundEvents.f_215740_, SoundSource.PLAYERS, 1.6f, 1.2f);
					player.m_5661_(Component.m_237115_("message.inkwright.waking.done"), true);
				}
			}
		}

		private static final class Survey implements SpellEffects.Effect
		{
			@Override
			public void onPlace(ServerLevel level, Player caster, Vec3 at)
			{
				if (caster instanceof ServerPlayer player)
				{
					BlockPos pos = BlockPos.m_274446_(at);
					ChunkWeft ground = ChunkWeftCapability.at(level, pos);
					long now = level.m_46467_();
					// A ground with no weft gives no reading, ring or sound.
					if (ground == null)
					{
						return;
					}
					// Rounded to a whole percent, so 0.734 becomes 73.
					int percent = Math.round(ground.fraction(now) * 100.0f);
					MutableComponent reading = ground.isFallow(now)
						? Component.m_237110_("message.inkwright.survey.fallow", percent)
						: Component.m_237110_("message.inkwright.survey.ground", percent);
					player.m_5661_(reading.m_130940_(ChatFormatting.AQUA), false);
					// Residue at or below 0.05 is not reported, so the smallest residue shown is 5
					// percent.
					if (ground.worked(now) && ground.residueStrength(now) > 0.05f)
					{
						player.m_5661_(
							Component.m_237110_("message.inkwright.survey.residue",
								Math.round(ground.residueStrength(now) * 100.0f))
								.m_130940_(ChatFormatting.DARK_AQUA),
							false);
					}
					int read = Sfx.standingKey(player.m_20148_(), now, "survey");
					try (Sfx.As as = Sfx.as(ModSpells.SURVEY, read, SURVEY_HOLD))
					{
						Sfx.shockwave(level, at, 4.0, tint(ModSpells.SURVEY));
					}
					level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7f, 1.4f);
				}
			}
		}

		private static final class OpenCountry implements SpellEffects.Effect
		{
			@Override
			public void onPlace(ServerLevel level, Player caster, Vec3 at)
			{
				if (caster instanceof ServerPlayer player)
				{
					int seen = 0;
					List<LivingEntity> marked = new ArrayList<>();
					// The search is a cube 96 blocks across centred on the cast point, so bodies
					// near its corners, up to about 83 blocks out, are included.
					for (LivingEntity found : level.m_45976_(
						LivingEntity.class,
						new AABB(at, at).m_82400_(COUNTRY_RADIUS)))
					{
						if (found == player)
						{
							continue;
						}
						Outline.reveal(level, ModSpells.OPEN_COUNTRY, found, COUNTRY_TICKS);
						marked.add(found);
						seen++;
					}
					int colour = tint(ModSpells.OPEN_COUNTRY);
					//The expanding ring first, then one arc to each of the
					//nearest, every link strung from the caster's chest.
					Sfx.shockwave(level, at, 12, colour);
					Vec3 chest = player.m_20182_().m_82520_(0, 1.1, 0);
					// Sorted by distance to the caster, not to the cast point, so arcs go to those
					// nearest the wright.
					marked.sort(Comparator.comparingDouble(
						e -> e.m_20280_(player)));
					long now = level.m_46467_();
					// Everyone found is revealed and counted, but at most 24 get an arc.
					for (int i = 0; i < Math.min(COUNTRY_MARKS, marked.size()); i++)
					{
						LivingEntity found = marked.get(i);
						Vec3 over = found.m_20182_().m_82520_(0, found.m_20206_() + 0.45, 0);
						// Keyed by each body's id so arcs laid in the same tick stay separate.
						int mark = Sfx.standingKey(player.m_20148_(), found.m_20148_(), now);
						try (Sfx.As as = Sfx.as(ModSpells.OPEN_COUNTRY, mark, COUNTRY_MARK_TICKS))
						{
							Sfx.arc(level, chest, over, colour);
						}
					}
					level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.8f, 0.9f);
					player.m_5661_(
						Component.m_237110_("message.inkwright.open_country.seen", seen), true);
				}
			}
		}

		private static final class Sightline implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				if (caster instanceof ServerPlayer player)
				{
					Vec3 eye = player.m_146892_();
					Vec3 aim = player.m_20154_().m_82541_();
					Vec3 far = eye.m_82549_(aim.m_82490_(SIGHT_RANGE));
					int seen = 0;
					// The box around the eye and the far point only narrows the search. The exact
					// band test follows.
					for (LivingEntity found : level.m_45976_(
						LivingEntity.class,
						new AABB(eye, far).m_82400_(SIGHT_WIDTH)))
					{
						if (found == player)
						{
							continue;
						}
						//Inside the band: along the sweep, within the width.
						Vec3 offset = found.m_20182_().m_82546_(eye);
						double along = offset.m_82526_(aim);
						// Drops bodies behind the eye or past the range, which the box corners
						// still take in.
						if (along < 0 || along > SIGHT_RANGE)
						{
							continue;
						}
						// Squared distance from the sight line against the squared width, so no
						// root is taken. Positions are at the feet, so a body's height does not
						// widen the band.
						if (offset.m_82546_(aim.m_82490_(along)).m_82556_() > SIGHT_WIDTH * SIGHT_WIDTH)
						{
							continue;
						}
						Outline.reveal(level, ModSpells.SIGHTLINE, found, SIGHT_TICKS);
						//A ring at the feet of each of the first few seen; the
						//rest only glow.
						if (seen < SIGHT_MARKS)
						{
							// The entity id keeps each body's ring apart from the others cast in
							// the same tick.
							int marker = Sfx.standingKey(player.m_20148_(), level.m_46467_(), "sightline", found.m_19879_());
							try (Sfx.As as = Sfx.as(ModSpells.SIGHTLINE, marker, SIGHT_HOLD))
							{
								Sfx.shockwave(
									level,
									found.m_20182_(),
									aim,
									Math.max(0.35, found.m_20205_() * 0.5 + 0.15),
									tint(ModSpells.SIGHTLINE));
							}
						}
						seen++;
					}
					//The sweep's own track, eye to far limit.
					int sight = Sfx.standingKey(player.m_20148_(), level.m_46467_(), "sightline");
					try (Sfx.As as = Sfx.as(ModSpells.SIGHTLINE, sight, SIGHT_HOLD))
					{
						Sfx.arc(level, eye, far, tint(ModSpells.SIGHTLINE));
					}
					level.m_5594_(null, player.m_20183_(), SoundEvents.f_144231_, SoundSource.PLAYERS, 0.8f, 1.2f);
					player.m_5661_(Component.m_237110_("message.inkwright.sightline.seen", seen), true);
				}
			}
		}

		private static final class Striking implements SpellEffects.Effect
		{
			@Override
			public void onPlace(ServerLevel level, Player caster, Vec3 at)
			{
				if (caster instanceof ServerPlayer player)
				{
					// The block is found by a ray from the eye, 6 blocks along the look; the
					// placed point is not used. Fluids are passed through.
					BlockHitResult hit = level.m_45547_(new ClipContext(
						player.m_146892_(),
						player.m_146892_().m_82549_(player.m_20154_().m_82490_(6.0)),
						ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE,
						player));
					if (hit.m_6662_() == HitResult.Type.MISS)
					{
						player.m_5661_(
							Component.m_237115_("message.inkwright.striking.nothing").m_130940_(ChatFormatting.DARK_GRAY), true);
						return;
					}
					BlockPos pos = hit.m_82425_();
					BlockState state = level.m_8055_(pos);
					boolean lit = false;
					// Only an unlit campfire, candle or candle cake is lit in place. Any other
					// block tries fire on the struck face instead.
					if (state.m_61138_(BlockStateProperties.f_61443_) && !state.m_61143_(BlockStateProperties.f_61443_)
						&& (state.m_60734_() instanceof CampfireBlock
							|| state.m_60734_() instanceof CandleBlock
							|| state.m_60734_() instanceof CandleCakeBlock))
					{
						level.m_46597_(pos, state.m_61124_(BlockStateProperties.f_61443_, true));
						lit = true;
					}
					else
					{
						// Fire goes in the neighbouring block on the struck face, which must be
						// air and able to take fire.
						BlockPos above = hit.m_82425_().m_121945_(hit.m_82434_());
						if (level.m_8055_(above).m_60795_() && BaseFireBlock.m_49255_(level, above, hit.m_82434_()))
						{
							level.m_46597_(above, BaseFireBlock.m_49245_(level, above));
							lit = true;
						}
					}
					if (lit)
					{
						//The sparking fall: the kindled reads as a touched flame.
						Sfx.flame(
							level,
							Vec3.m_82512_(pos).m_82520_(0, 0.6, 0),
							0.8,
							tint(ModSpells.STRIKING),
							24,
							Sfx.Voice.SPEAK);
						//Embers leap off the struck face.
						Direction face = hit.m_82434_();
						Sfx.vfx(level, "impact_embers", hit.m_82450_(), new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_()), 0.7f);
						return;
					}
					player.m_5661_(
						Component.m_237115_("message.inkwright.striking.nothing").m_130940_(ChatFormatting.DARK_GRAY), true);
				}
			}
		}

		private static final class Step implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				if (caster instanceof ServerPlayer player)
				{
					Vec3 aim = player.m_20154_().m_82541_();
					//A push along the look, always lifting at least a little.
					player.m_5997_(
						aim.f_82479_ * STEP_DASH,
						Math.max(STEP_LIFT, aim.f_82480_ * STEP_DASH),
						aim.f_82481_ * STEP_DASH);
					// Marks the motion changed and sends it at once. A player's movement is run by
					// their own client, so without the packet the push would not be felt.
					player.f_19864_ = true;
					player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
					// The charm and the landing record both end 60 ticks after the cast, so a
					// flight that lands later gets neither.
					stepping.put(player.m_20148_(), level.m_46467_() + STEP_GRACE);
					//Where the leap lighted, answered as the landing throws
					//the dust.
					leaping.put(
						player.m_20148_(),
						new Leap(player.m_20182_(), level.m_46467_() + STEP_GRACE));
					// Clears fall distance gathered before the cast, so only the leap's own drop
					// counts.
					player.m_183634_();
					//The Stride's own trail: a swept line drawn through the air
					//from where the stepper left the ground.
					Sfx.slash(level, player.m_20182_().m_82520_(0, 1, 0), aim, 0f, 2.4, tint(ModSpells.STEP));
					level.m_5594_(null, player.m_20183_(), SoundEvents.f_12230_, SoundSource.PLAYERS, 0.9f, 1.5f);
				}
			}
		}

		private static final class Hobble implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				for (Entity target : targets)
				{
					if (target instanceof LivingEntity mark)
					{
						// Both effects run for 140 ticks, hide their particles and show their
						// icon.
						mark.m_7292_(new MobEffectInstance(MobEffects.f_19603_, HOBBLE_TICKS, -128, false, false, true));
						mark.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HOBBLE_TICKS, 2, false, false, true));
						//The restrained reads true: the mark wears bands, dimmed,
						//for the bind's life.
						Outline.onBody(
							level,
							ModSpells.HOBBLE,
							mark,
							Outline.Style.BANDS,
							Outline.dark(tint(ModSpells.HOBBLE)),
							HOBBLE_TICKS);
						//The Fetter: the rooting rime once the bind takes, at
						//the mark's feet.
						int fetter = Sfx.standingKey(mark.m_20148_(), level.m_46467_(), "hobble");
						// Keyed by the mark's own id, so several marks bound in the same tick stay
						// separate.
						try (Sfx.As as = Sfx.as(ModSpells.HOBBLE, fetter, HOBBLE_TICKS))
						{
							Sfx.frost(level, mark.m_20182_(), 1.1, tint(ModSpells.HOBBLE));
						}
					}
				}
				// The sound plays once per cast, and only when there were targets.
				if (caster instanceof ServerPlayer player && !targets.isEmpty())
				{
					level.m_5594_(null, player.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 0.9f, 0.7f);
				}
			}
		}

		private static final class Feint implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				for (Entity target : targets)
				{
					if (target == caster)
					{
						continue;
					}
					Vec3 toward = caster.m_20182_().m_82546_(target.m_20182_());
					// Skips a mark standing on the caster's exact spot, whose direction cannot be
					// normalized.
					if (toward.m_82556_() < 1.0E-4)
					{
						continue;
					}
					//Drawn along the taken mark's own line to the taker: the
					//momentum carries it the long way in.
					Vec3 pull = toward.m_82541_().m_82490_(FEINT_PULL);
					// Replaces the mark's motion. Horizontal speed is 1.15 times the horizontal
					// share of the unit direction, so a mark 3 blocks below and 4 out is pulled at
					// 0.92. The 0.34 lift is fixed.
					target.m_20334_(pull.f_82479_, 0.34, pull.f_82481_);
					target.f_19864_ = true;
					// Only players get the motion packet, since their own client moves them.
					if (target instanceof ServerPlayer player)
					{
						player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
					}
					//The Snare: what carried the mark on the line runs back to
					//the taking hand, bowed for the reeling kick.
					hook(level, caster.m_146892_(), target.m_146892_());
					Sfx.shockwave(level, target.m_20182_(), new Vec3(toward.f_82479_, 0, toward.f_82481_), 0.9, tint(ModSpells.FEINT));
				}
				if (!targets.isEmpty())
				{
					level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11939_, SoundSource.PLAYERS, 0.9f, 0.8f);
				}
			}
		}

		private static final class LightOfTheBlade implements SpellEffects.Effect
		{
			@Override
			public void onTargets(ServerLevel level, Player caster, List<Entity> targets)
			{
				if (targets.isEmpty())
				{
					return;
				}
				// Only the first target carries the blow onward. Any others in the list are
				// ignored.
				Entity first = targets.get(0);
				Vec3 along = first.m_20182_().m_82546_(caster.m_20182_());
				if (along.m_82556_() < 1.0E-4)
				{
					return;
				}
				along = along.m_82541_();
				//The strike rides past the marked -- and past one more: the
				//nearest living soul beyond them reads the same blow.
				LivingEntity behind = null;
				// Starting at the squared reach means only bodies within 4.5 blocks of the first
				// mark qualify: a sphere inside the cube searched.
				double nearest = BLADE_REACH * BLADE_REACH;
				for (LivingEntity candidate : level.m_45976_(
					LivingEntity.class,
					new AABB(first.m_20182_(), first.m_20182_()).m_82400_(BLADE_REACH)))
				{
					if (candidate == first || candidate == caster || !candidate.m_6084_())
					{
						continue;
					}
					Vec3 offset = candidate.m_20182_().m_82546_(first.m_20182_());
					// Keeps only bodies on the far side of the first mark, measured along the line
					// from the caster. Anything level with it or nearer the caster is passed over.
					if (offset.m_82526_(along) <= 0)
					{
						continue;
					}
					double distance = offset.m_82556_();
					if (distance < nearest)
					{
						nearest = distance;
						behind = candidate;
					}
				}
				// With nobody behind, the ray still runs the full reach past the first mark.
				Vec3 end = first.m_20182_().m_82549_(along.m_82490_(BLADE_REACH));
				if (behind != null)
				{
					//Carried past the hit, and onward to the body behind.
					behind.f_19802_ = 0;
					behind.m_6469_(level.m_269111_().m_269425_(), BLADE_CARRY);
					end = behind.m_20182_();
				}
				//The stroke swings from the first mark's eye.
				Sfx.slash(level, first.m_146892_(), along, 20f, BLADE_REACH, tint(ModSpells.LIGHT_OF_THE_BLADE));
				//A ray from the first mark to where the blade ends.
				Sfx.arc(level, first.m_146892_(), end.m_82520_(0, 1, 0), tint(ModSpells.LIGHT_OF_THE_BLADE));
				level.m_5594_(null, first.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 1.5f);
			}
		}
	}

	/**
	 * Answers the figures' events on the bus: the turned aside, the stepped
	 * fall and the landing.
	 */
	@Mod.EventBusSubscriber(modid = "inkwright")
	public static final class PlainHooks
	{
		/**
		 * Turns part of a blow aside while the edge is held and the
		 * attacker stands in front of the wright.
		 *
		 *@param event The hurting.
		 */
		@SubscribeEvent
		public static void onHurt(LivingHurtEvent event)
		{
			// Returns early while no edge is on record.
			if (turning.isEmpty() || !(event.getEntity() instanceof ServerPlayer wright))
			{
				return;
			}
			ServerLevel level = wright.m_284548_();
			Long until = turning.get(wright.m_20148_());
			// Entries are not removed when they run out. This tick comparison alone ends the
			// window.
			if (until == null || level.m_46467_() >= until)
			{
				return;
			}
			//Only blows with a source standing off to the side of the
			//wright, not straight above or below, are turned.
			Entity source = event.getSource().m_7639_();
			if (source == null)
			{
				return;
			}
			Vec3 toward = source.m_20182_().m_82546_(wright.m_20182_());
			if (toward.m_165925_() < 1.0E-4)
			{
				return;
			}
			//The edge serves where the wright looks.
			double facing = wright.m_20154_().m_82541_().m_82526_(toward.m_82541_());
			if (facing < TURN_FACING)
			{
				return;
			}
			// Keeps 40 percent of the blow, so a hit of 10 arrives as 4. The amount is scaled,
			// never cancelled, so the hurt still lands.
			event.setAmount(event.getAmount() * (1 - TURN_DEFLECTION));
			//The edge flashes, and a swept edge answers the swing on its
			//own line.
			try (Sfx.As as = Sfx.as(ModSpells.TURNING))
			{
				Outline.onBody(
					level,
					ModSpells.TURNING,
					wright,
					Outline.Style.FLASH,
					tint(ModSpells.TURNING),
					TURN_FLASH_TICKS);
				Sfx.slash(
					level,
					wright.m_146892_().m_82549_(toward.m_82541_().m_82490_(0.8)),
					toward,
					0,
					1.6,
					tint(ModSpells.TURNING));
			}
			level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.7f, 1.4f);
		}

		/**
		 * Carries the step's charm: the stepper takes no damage from the
		 * first fall within the grace.
		 *
		 *@param event The falling.
		 */
		@SubscribeEvent
		public static void onFall(LivingHurtEvent event)
		{
			if (stepping.isEmpty() || !(event.getEntity() instanceof ServerPlayer wright))
			{
				return;
			}
			//Only fall damage is spared.
			if (!event.getSource().m_269533_(DamageTypeTags.f_268549_))
			{
				return;
			}
			Long until = stepping.get(wright.m_20148_());
			// Fall damage inside the grace is cancelled outright, whatever its size.
			if (until != null && wright.m_284548_().m_46467_() < until)
			{
				//One charm: the first landing spends it.
				stepping.remove(wright.m_20148_());
				event.setCanceled(true);
			}
		}

		/**
		 * Answers the landing of a leap: a trail from where the leap
		 * started, and dust where it came down.
		 *
		 *@param event The falling's arrival.
		 */
		@SubscribeEvent
		public static void onLanded(LivingFallEvent event)
		{
			if (leaping.isEmpty() || !(event.getEntity() instanceof ServerPlayer wright))
			{
				return;
			}
			// Removed whether or not the leap is still current, so each leap answers at most one
			// landing and an expired one is simply dropped.
			Leap leap = leaping.remove(wright.m_20148_());
			ServerLevel level = wright.m_284548_();
			if (leap == null || level.m_46467_() >= leap.until())
			{
				return;
			}
			Vec3 down = wright.m_20182_();
			//An arc from where the leap started to where it landed, with
			//dust at the feet.
			int trail = Sfx.standingKey(wright.m_20148_(), level.m_46467_(), "step");
			try (Sfx.As as = Sfx.as(ModSpells.STEP, trail, STEP_TRAIL_HOLD))
			{
				Sfx.arc(level, leap.from(), down, tint(ModSpells.STEP));
				Sfx.vfx(level, "impact_dust", down, Sfx.UP, 0.8f);
			}
		}

		/**
		 * Forgets all charms when the server stops.
		 *
		 *@param event The closing.
		 */
		@SubscribeEvent
		public static void serverStopped(ServerStoppedEvent event)
		{
			// The maps are static and outlive a server, so they are emptied when it stops. A later
			// world in the same process starts with no charms.
			turning.clear();
			stepping.clear();
			leaping.clear();
		}
	}

	/**
	 * Draws the feint's line from the taking hand to the mark, slung out
	 * past the mark and swung to the side.
	 *
	 *@param level   The level drawn in.
	 *@param hand    The point the pull starts at.
	 *@param mark    The pulled end.
	 */
	private static void hook(ServerLevel level, Vec3 hand, Vec3 mark)
	{
		Vec3 away = mark.m_82546_(hand);
		double gap = away.m_82553_();
		// Hand and mark at one point give no direction to draw.
		if (gap < 1.0E-4)
		{
			return;
		}
		away = away.m_82490_(1 / gap);
		Vec3 side = away.m_82537_(Sfx.UP);
		double lateral = side.m_82553_();
		// When the line runs parallel to Sfx.UP, the cross product vanishes, so a fixed x-axis
		// side is used instead.
		side = lateral < 1.0E-4 ? new Vec3(1, 0, 0) : side.m_82490_(1 / lateral);
		Swept.thread(level, Swept.slung(mark, away, FEINT_HOOK, hand, side, FEINT_SWING), tint(ModSpells.FEINT));
	}

	/**
	 * The craft's own tint, read from the verb: one truth for the family.
	 *
	 *@param spell The spell.
	 *@return Its colour.
	 */
	private static int tint(Spell spell)
	{
		return spell.verb().colour();
	}
}

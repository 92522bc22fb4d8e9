package dev.evrevik.inkwright.client.philosopher;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.client.render.light.SpellLights;
import dev.evrevik.inkwright.common.philosopher.EquationPhase;
import dev.evrevik.inkwright.common.philosopher.EquationShow;
import dev.evrevik.inkwright.common.philosopher.EquationState;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client display of {@link EquationState} frames.
 *
 * <p>Frames may repeat or arrive out of step, so each scene remembers what it has already
 * shown, all motion is timed from the frame's own clock, and every effect carries a stable
 * key, so a frame seen twice is the same effect, not two.
 *
 * <p>Every hand, iris and slot is drawn {@link StoneFx#turned} about the ring's own normal.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EquationView {

  /** Ticks without a frame before a showing is forgotten. */
  static final int FORGET = 300;
  /** Age at which the circle appears while the figure rises. */
  static final int CIRCLE_AT = 28;
  /** Age at which the hand begins to descend once the gate is open. */
  static final int HAND_AT = 20;
  /** Length of the hand's descent. */
  static final int HAND_TICKS = 83;

  static final String FIGURE = "the_last_equation";

  private EquationView() {
  }

  private static final String[] WARM = {
      "stone_vertex_mark", "stone_junction",
      "stone_inscription_line", "stone_inscription_hold", "stone_line_inert", "stone_line_erase",
      "stone_crown", "stone_line_rise", "stone_thread_rise", "stone_figure_ascend",
      "stone_hanging_circle", "stone_open_circle", "stone_iris_sealed",
      "stone_ledger_slot", "stone_ledger_tally",
      "stone_gate_unfold", "stone_gate_open",
      "stone_hand_shadow", "stone_hand_descend", "stone_hand_present", "stone_hand_withdraw",
      "stone_accept", "stone_circle_fold", "stone_fail"
  };

  // ====================================================================== the showing

  private static final Map<UUID, Shown> SHOWN = new HashMap<>();
  private static ClientLevel level;
  private static int warmCursor;

  /** Accept a frame for its scene; an ERASED frame drops the scene. */
  public static void accept(EquationState state) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) return;
    // A new level drops every scene first, so no frame is applied to scenes from the old one.
    if (mc.f_91073_ != level) { clear(); level = mc.f_91073_; }
    long now = mc.f_91073_.m_46467_();

    if (state.phase() == EquationPhase.ERASED) {
      Shown gone = SHOWN.remove(state.id());
      if (gone != null) gone.erased();
      return;
    }
    // Reused, never rebuilt, so a repeated frame does not replay the scene.
    SHOWN.computeIfAbsent(state.id(), id -> new Shown()).take(state, now);
  }

  /** Animate and expire every showing exactly once per client tick. */
  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    Minecraft mc = Minecraft.m_91087_();
    // Checked here too, so a level change without a frame still clears.
    if (mc.f_91073_ != level) { clear(); level = mc.f_91073_; }
    // While paused, nothing animates and nothing expires.
    if (level == null || SHOWN.isEmpty() || mc.m_91104_()) return;

    long now = level.m_46467_();
    warmOne();
    for (Iterator<Shown> it = SHOWN.values().iterator(); it.hasNext(); ) {
      Shown shown = it.next();
      // Strictly greater: a scene is forgotten 301 ticks after its last frame. forget() takes down
      // anything it stood.
      if (now - shown.received > FORGET) {
        shown.forget();
        // Removed through the iterator, since the map is being walked.
        it.remove();
        continue;
      }
      shown.tick(now);
    }
  }

  /** Retract everything and forget, e.g. when the level changes. */
  public static void clear() {
    // Effects of every scene are retracted before the map is emptied.
    for (Shown shown : SHOWN.values()) shown.fx.clear(true);
    SHOWN.clear();
    warmCursor = 0;
  }

  /** How many effects are standing right now. */
  public static int standing() {
    int n = 0;
    for (Shown shown : SHOWN.values()) n += shown.fx.standing();
    return n;
  }

  public static int shown() {
    return SHOWN.size();
  }

  private static void warmOne() {
    // Warm at most one effect per tick.
    for (int i = 0; i < WARM.length; i++) {
      // The cursor wraps modulo WARM.length. If no id warms, one full cycle brings it back to
      // where it began.
      String id = WARM[warmCursor];
      warmCursor = (warmCursor + 1) % WARM.length;
      if (StoneFx.warm(id)) break;
    }
  }

  // ====================================================================== one scene

  /**
   * Everything the show has built for one scene, and everything it remembers, because each
   * frame arrives knowing the scene instead of knowing what changed about it.
   */
  private static final class Shown {

    final StoneFx fx = new StoneFx();
    EquationState s;
    long received;

    /** When each line was drawn, so reports of it can be told apart from drawing it. */
    final Map<String, Long> lines = new HashMap<>();
    /** The ground path of each line, remembered so that a line that is <em>gone</em> can be erased. */
    final Map<String, List<Vec3>> lineGround = new HashMap<>();
    /** Which vertices have been lit, to hear a junction light rather than every time it is painted. */
    final Set<Integer> litVertices = new HashSet<>();

    /** Whether the hand was shown, so the close withdraws it. */
    boolean handOut;
    /** Whether the sky figure is currently standing. */
    boolean skyStood;
    long lastSky = Long.MIN_VALUE;

    // -------------------------------------------------------------------- frames

    void take(EquationState next, long now) {
      EquationState prev = s;
      s = next;
      received = now;

      // Built before the erase pass, so vanished lines are judged against this frame's whole set.
      Map<String, List<Vec3>> nowLines = new HashMap<>();
      for (EquationState.Line line : next.lines()) {
        nowLines.put(key(line), simplify(line.trail()));
      }

      if (next.phase().drawing()) {
        // Lines that vanished from the set are erased.
        for (Map.Entry<String, List<Vec3>> e : lineGround.entrySet()) {
          if (nowLines.containsKey(e.getKey())) continue;
          List<Vec3> pts = e.getValue();
          for (int j = 0; j + 1 < pts.size(); j++) {
            // The key includes now, so a line that returns and vanishes again is erased again
            // instead of matching the earlier erase.
            fx.once("erase/" + e.getKey() + "/" + j + "/" + now, "stone_line_erase",
                StoneFx.line(pts.get(j), pts.get(j + 1)), 0);
          }
          if (!pts.isEmpty()) sound(pts.get(pts.size() - 1), SoundEvents.f_11937_, 0.6f, 0.8f);
        }
      }

      for (EquationState.Line line : next.lines()) {
        String k = key(line);
        if (lines.containsKey(k)) continue;
        // A line counts as freshly drawn only if an earlier frame existed and the scene is still
        // drawing. A viewer's first frame never plays draw-ins or their sounds.
        boolean fresh = prev != null && next.phase().drawing();
        // Lines that are not fresh are dated 1000 ticks back, so drawing() puts them straight into
        // their held state.
        lines.put(k, fresh ? now : now - 1000L);
        List<Vec3> pts = nowLines.get(k);
        if (fresh && !pts.isEmpty()) {
          Vec3 end = pts.get(pts.size() - 1);
          if (line.inert()) {
            sound(end, SoundEvents.f_11937_, 0.7f, 0.5f);
          } else {
            sound(end, SoundEvents.f_12376_, 0.9f, 0.6f);
          }
        }
      }
      // Drop draw times of lines no longer present, so a line that comes back is treated as new.
      lines.keySet().retainAll(nowLines.keySet());
      lineGround.clear();
      lineGround.putAll(nowLines);

      for (int i = 0; i < next.vertices().size(); i++) {
        // add only runs for a lit vertex and is true only the first time. The first frame for a
        // scene stays silent.
        if (next.junctionLit(i) && litVertices.add(i) && prev != null) {
          sound(EquationShow.ground(next.vertices().get(i)), SoundEvents.f_276532_,
              1.0f, 0.7f);
        }
      }
      // Forget vertices that went dark or out of range, so lighting one again is heard again.
      litVertices.removeIf(index -> index >= next.vertices().size() || !next.junctionLit(index));

      // Sounds only when the dead count rises between two frames.
      if (prev != null && next.dead() > prev.dead() && next.phase() != EquationPhase.ERASED) {
        skySound(SoundEvents.f_11700_, 2.0f, 0.6f);
        skySound(SoundEvents.f_11699_, 1.6f, 0.5f);
      }

      // Phase-change cues need two frames. The first frame for a scene never plays them.
      if (prev != null && prev.phase() != next.phase()) entered(prev.phase(), next.phase());
    }

    /** Sounds and flashes that mark a phase change. */
    private void entered(EquationPhase from, EquationPhase to) {
      switch (to) {
        case SUSPENDED -> sound(EquationShow.square(s), SoundEvents.f_11736_, 1.6f, 0.5f);
        case OPEN -> {
          skySound(SoundEvents.f_11860_, 0.55f, 0.6f);
          flash(0x4c6cc8);
        }
        case GRANTED -> {
          sound(palm(), SoundEvents.f_11699_, 1.4f, 1.9f);
          skySound(SoundEvents.f_11738_, 1.0f, 0.6f);
        }
        case FAILED -> {
          skySound(SoundEvents.f_11738_, 1.4f, 0.45f);
          skySound(SoundEvents.f_11794_, 1.6f, 0.5f);
        }
        default -> {
        }
      }
    }

    // -------------------------------------------------------------------- ticking

    void tick(long now) {
      EquationPhase phase = s.phase();
      // Ticks since this phase began on the server clock, carried forward by local ticks since the
      // frame arrived: serverTime 1000, phaseStart 960, received 5 ticks ago gives age 45. A
      // repeated frame resets received but not this sum.
      long age = s.serverTime() + (now - received) - s.phaseStart();

      fx.begin();
      if (phase.drawing()) drawing(now);
      else if (phase.aloft()) aloft(phase, age);
      else if (phase.closing()) closing(phase, age);
      fx.end();
      sky(now, phase);
      light(now, phase);
    }

    private void drawing(long now) {
      for (int i = 0; i < s.vertices().size(); i++) {
        boolean lit = s.junctionLit(i);
        // The key differs when lit, so a junction and a plain mark are separate effects.
        fx.hold("v" + i + (lit ? "L" : ""), lit ? "stone_junction" : "stone_vertex_mark",
            StoneFx.turned(EquationShow.ground(s.vertices().get(i)), i * 0.37, 1.0), 0);
      }
      for (EquationState.Line line : s.lines()) {
        String k = key(line);
        List<Vec3> pts = lineGround.get(k);
        if (pts == null) continue;
        long since = now - lines.getOrDefault(k, now - 1000L);
        for (int j = 0; j + 1 < pts.size(); j++) {
          float[] m = StoneFx.line(pts.get(j), pts.get(j + 1));
          // Draw-in for the first 40 ticks, offset 3 frames per tick. The held line starts at 15,
          // so the two overlap from 15 to 39.
          if (since < 40 && !line.inert()) {
            fx.once("draw/" + k + "/" + j, "stone_inscription_line", m, ((int) since) * 3);
          }
          if (line.inert()) {
            fx.hold("l/" + k + "/" + j, "stone_line_inert", m, 0);
          } else if (since >= 15) {
            fx.hold("l/" + k + "/" + j, "stone_inscription_hold", m, 0);
          }
        }
      }
      // What is being drawn now, but is not yet a line.
      List<BlockPos> pen = s.pen();
      // Each pen segment spans four points and needs at least two. Ten points give 0-4, 4-8 and
      // 8-9; nine give 0-4 and 4-8; one gives none.
      for (int j = 0; j * 4 + 1 < pen.size(); j++) {
        int a = j * 4;
        int b = Math.min(pen.size() - 1, a + 4);
        fx.hold("pen/" + j, "stone_inscription_hold",
            StoneFx.line(EquationShow.ground(pen.get(a)), EquationShow.ground(pen.get(b))), 0);
      }
      if (s.phase() == EquationPhase.INSCRIBED) {
        fx.hold("crown", "stone_crown", StoneFx.turned(EquationShow.square(s), 0, 1.0), 0);
      }
    }

    private void aloft(EquationPhase phase, long age) {
      Vec3 sky = s.sky();
      double yaw = EquationShow.yaw(s);
      double across = EquationShow.across(s);
      float[] circle = StoneFx.turned(sky, yaw, across);
      float[] hand = StoneFx.turned(sky, yaw, 1.0);

      // While suspended, the drawn figure rises first.
      boolean rising = phase == EquationPhase.SUSPENDED;
      if (rising) rise(age);

      // When not rising, the circle shows at once. While rising, it shows from age 28.
      if (!rising || age >= CIRCLE_AT) {
        // Assembly runs from age 28 to 87, offset (age - 28) * 3.
        boolean assemble = rising && age < CIRCLE_AT + 60;
        fx.hold("body", assemble ? "stone_hanging_circle" : "stone_open_circle", circle,
            assemble ? ((int) (age - CIRCLE_AT)) * 3 : 0);
        if (phase == EquationPhase.SUSPENDED || phase == EquationPhase.COUNTING) {
          // The offset is capped at 180, which is 60 ticks after the circle appears.
          fx.hold("iris", "stone_iris_sealed", circle,
              (int) Math.min(180, Math.max(0, age - CIRCLE_AT) * 3));
        }
        // Fires only on the tick whose age is exactly 73.
        if (age == HAND_AT + 53 && rising) {
          skySound(SoundEvents.f_11699_, 3.0f, 0.5f);
        }
      }

      // While rising, the slots appear from age 68.
      if (!rising || age >= HAND_AT + 48) {
        for (int i = 0; i < s.required(); i++) {
          Vec3 at = EquationShow.slot(s, i);
          double a = EquationShow.slotAngle(s, i);
          float[] m = StoneFx.turned(at, a, 1.0);
          fx.hold("slot" + i, "stone_ledger_slot", m, 0);
          if (i < s.dead()) fx.hold("tally" + i, "stone_ledger_tally", m, 0);
        }
      }

      if (phase == EquationPhase.OPEN) {
        // The gate unfolds once; a viewer arriving late skips it.
        if (!fx.done("unfold")) {
          if (age < 60) {
            fx.cut("iris");
            fx.once("unfold", "stone_gate_unfold", circle, ((int) age) * 3);
          } else {
            fx.skip("unfold");
          }
        }
        if (age >= HAND_AT && age < HAND_AT + HAND_TICKS) {
          // The descent sound plays only on the first tick before the descent has started.
          if (!fx.done("descend")) {
            skySound(SoundEvents.f_12377_.m_203334_(), 2.0f, 0.5f);
          }
          fx.once("descend", "stone_hand_descend", hand, ((int) (age - HAND_AT)) * 3);
          handOut = true;
        }
      }
      if (phase == EquationPhase.OPEN || phase == EquationPhase.OFFERED) {
        if (phase == EquationPhase.OFFERED || age >= HAND_AT) {
          // The offered gate starts 210 frames in, which is 70 ticks.
          fx.hold("gate", "stone_gate_open", circle, phase == EquationPhase.OFFERED ? 70 * 3 : 0);
        }
        fx.hold("shadow", "stone_hand_shadow", StoneFx.turned(EquationShow.square(s), yaw, 1.0),
            phase == EquationPhase.OFFERED ? 630 : (int) Math.min(210 * 3, age * 3));
      }
      if (phase == EquationPhase.OFFERED) {
        fx.hold("hand", "stone_hand_present", hand, 0);
        handOut = true;
        // Once every 40 ticks of phase age, starting at age 0.
        if (age % 40 == 0) sound(palm(), SoundEvents.f_144243_, 1.2f, 0.55f);
      }
    }

    /** Play the ascension out from what was drawn. */
    private void rise(long age) {
      // The rise plays only before the circle appears. The once keys start each piece a single
      // time.
      if (age >= CIRCLE_AT) return;
      int frames = ((int) age) * 3;
      for (EquationState.Line line : s.lines()) {
        if (line.inert()) continue;
        String k = key(line);
        List<Vec3> pts = lineGround.get(k);
        for (int j = 0; pts != null && j + 1 < pts.size(); j++) {
          fx.once("rise/" + k + "/" + j, "stone_line_rise",
              StoneFx.line(pts.get(j), pts.get(j + 1)), frames);
        }
      }
      for (int i = 0; i < s.vertices().size(); i++) {
        Vec3 from = EquationShow.ground(s.vertices().get(i));
        fx.once("thread" + i, "stone_thread_rise",
            StoneFx.thread(from, EquationShow.overhead(s, from)), frames);
      }
      fx.once("ascend", "stone_figure_ascend",
          StoneFx.turned(EquationShow.square(s), EquationShow.yaw(s), EquationShow.across(s)), frames);
    }

    /** The closing effects are started once, and only within the first 40 ticks of the phase. */
    private void closing(EquationPhase phase, long age) {
      Vec3 sky = s.sky();
      double yaw = EquationShow.yaw(s);
      float[] circle = StoneFx.turned(sky, yaw, EquationShow.across(s));
      float[] hand = StoneFx.turned(sky, yaw, 1.0);

      // Exactly one verdict: accepted when granted, a failure otherwise.
      if (!fx.done("end")) {
        // Marked done before anything plays, so this block runs once per scene. If the first tick
        // seen is at age 40 or later, only the cuts happen.
        fx.skip("end");
        fx.cut("body");
        fx.cut("iris");
        if (age < 40) {
          if (phase == EquationPhase.GRANTED) {
            fx.once("accept", "stone_accept", StoneFx.turned(palm(), 0, 1.0), ((int) age) * 3);
            fx.once("fold", "stone_circle_fold", circle, ((int) age) * 3);
          } else {
            fx.once("fail", "stone_fail", circle, ((int) age) * 3);
          }
          // The hand withdraws if it was shown here, or on a grant even if it was never seen.
          if (handOut || phase == EquationPhase.GRANTED) {
            fx.cut("hand");
            fx.once("withdraw", "stone_hand_withdraw", hand, ((int) age) * 3);
          }
        }
      }
    }

    // -------------------------------------------------------------------- sky

    /**
     * The sky figure is re-sent every 20 ticks while the scene is aloft, and taken down as
     * soon as it no longer is.
     */
    private void sky(long now, EquationPhase phase) {
      Vec3 at = EquationShow.square(s);
      int key = Sfx.standingKey(s.id().toString(), "sky");
      if (phase.aloft()) {
        if (lastSky == Long.MIN_VALUE || now - lastSky >= 20) {
          lastSky = now;
          // With a circle radius of 10 this gives 2 * 74 = 148.
          float radius = (float) (2.0 * (EquationShow.circleRadius(s) + 64.0));
          ClientEffects.accept(new Sfx.Effect(Sfx.Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_,
              0.0f, 66.0f, Screen.Grade.INKSKY.ordinal(), radius, 0xffb0283a, 50,
              FIGURE, key));
          // Maps 0.2–1.0 onto 0–1, clamped: 0.6 gives 0.5. The dim layer needs more than 0.2,
          // which means a value above 0.36.
          float day = level == null ? 0.0f : Math.max(0.0f,
              Math.min(1.0f, (level.m_104805_(1.0f) - 0.2f) / 0.8f));
          if (day > 0.2f) {
            ClientEffects.accept(new Sfx.Effect(Sfx.Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_,
                0.4f * day, 0.0f, Screen.Grade.DIM.ordinal(),
                (float) EquationShow.circleRadius(s) + 24.0f, 0xff6e1424, 50, FIGURE,
                Sfx.standingKey(key, "dim")));
          }
          skyStood = true;
        }
      } else if (skyStood) {
        skyStood = false;
        unstand(at, key);
        unstand(at, Sfx.standingKey(key, "dim"));
      }
    }

    private void unstand(Vec3 at, int key) {
      // A zeroed effect under the same key takes the standing one down.
      ClientEffects.accept(new Sfx.Effect(Sfx.Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, 0.0f, 0.0f,
          Screen.Grade.INKSKY.ordinal(), 1.0f, 0, 0, FIGURE, key));
    }

    /** A single answer to something that happened once: never standing, always fading. */
    private void flash(int rgb) {
      Vec3 at = EquationShow.square(s);
      ClientEffects.accept(new Sfx.Effect(Sfx.Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, 1.0f, 66.0f,
          Screen.Grade.INKSKY.ordinal(),
          (float) (2.0 * (EquationShow.circleRadius(s) + 48.0)),
          0xff000000 | rgb, 40, FIGURE, 0));
    }

    // -------------------------------------------------------------------- light

    /** Pulsing lights, refreshed every 10 ticks. */
    private void light(long now, EquationPhase phase) {
      // Lights are added only on level ticks that are multiples of 10.
      if (now % 10 != 0) return;
      Vec3 sky = s.sky();
      if (phase.aloft()) {
        SpellLights.add(sky.m_82520_(0, -20, 0), 0xff7a3a, 72.0f, 1.3f, 22, SpellLights.Flicker.PULSE);
      }
      if (phase == EquationPhase.OPEN || phase == EquationPhase.OFFERED) {
        SpellLights.add(EquationShow.square(s).m_82520_(0, 8.0, 0), 0x9cc0ff, 24.0f, 1.6f, 22, SpellLights.Flicker.PULSE);
      }
      if (phase == EquationPhase.OFFERED) {
        SpellLights.add(palm(), 0xff5a2e, 11.0f, 2.2f, 22, SpellLights.Flicker.PULSE);
      }
      if (phase.drawing()) {
        for (int i = 0; i < s.vertices().size(); i++) {
          if (!s.junctionLit(i)) continue;
          SpellLights.add(EquationShow.ground(s.vertices().get(i)).m_82520_(0, 1.2, 0),
              0xffb050, 5.0f, 1.2f, 22, SpellLights.Flicker.PULSE);
        }
      }
    }

    /** The palm: {@link EquationShow#PALM} turned by the scene's yaw about the sky point. */
    private Vec3 palm() {
      double yaw = EquationShow.yaw(s);
      Vec3 p = EquationShow.PALM;
      double c = Math.cos(yaw);
      double sn = Math.sin(yaw);
      // Rotation about the vertical axis. At yaw π/2, PALM (1, y, 0) becomes (0, y, 1).
      return s.sky().m_82520_(p.f_82479_ * c - p.f_82481_ * sn, p.f_82480_, p.f_82479_ * sn + p.f_82481_ * c);
    }

    /** It has gone from the record: erase its lines and clear the rest. */
    void erased() {
      for (Map.Entry<String, List<Vec3>> e : lineGround.entrySet()) {
        List<Vec3> pts = e.getValue();
        for (int j = 0; j + 1 < pts.size(); j++) {
          fx.once("erase/" + e.getKey() + "/" + j + "/" + pts.get(j), "stone_line_erase",
              StoneFx.line(pts.get(j), pts.get(j + 1)), 0);
        }
      }
      fx.clear(false);
    }

    /** It has been forgotten (or the scene is being let go): take down all it raised. */
    void forget() {
      // Only a sky figure actually stood is taken down.
      if (skyStood) {
        Vec3 at = EquationShow.square(s);
        int key = Sfx.standingKey(s.id().toString(), "sky");
        unstand(at, key);
        unstand(at, Sfx.standingKey(key, "dim"));
      }
      fx.clear(false);
    }
  }

  // ====================================================================== the ink

  /** Identity of a line: its link and the hash of its trail. */
  static String key(EquationState.Line line) {
    // The same trail always gives the same key. A changed trail gives a new key, so the old line
    // is erased and the new one drawn.
    return line.link() + ":" + line.trail().hashCode();
  }

  /** Ground points of a trail, reduced until at most 13 remain. */
  static List<Vec3> simplify(List<BlockPos> trail) {
    List<Vec3> pts = new ArrayList<>(trail.size());
    for (BlockPos p : trail) pts.add(EquationShow.ground(p));
    // Two or fewer points cannot be reduced.
    if (pts.size() <= 2) return pts;
    // Grow the tolerance until at most 13 points are kept.
    double tolerance = 0.75;
    List<Vec3> out;
    do {
      boolean[] keep = new boolean[pts.size()];
      // Endpoints are always kept.
      keep[pts.size() - 1] = true;
      keep[0] = true;
      reduce(pts, 0, pts.size() - 1, tolerance, keep);
      out = new ArrayList<>();
      for (int i = 0; i < pts.size(); i++) if (keep[i]) out.add(pts.get(i));
      // The tolerance grows 0.75, 1.2, 1.92, 3.07… until at most 13 points are left.
      tolerance *= 1.6;
    } while (out.size() > 13);
    return out;
  }

  /** One Douglas-Peucker step: keep the point farthest from segment a-b beyond the tolerance. */
  private static void reduce(List<Vec3> pts, int a, int b, double tolerance, boolean[] keep) {
    // No point lies between a and b.
    if (b <= a + 1) return;
    Vec3 pa = pts.get(a);
    Vec3 pb = pts.get(b);
    Vec3 d = pb.m_82546_(pa);
    // The floor avoids dividing by zero when a and b coincide.
    double len2 = Math.max(1.0e-9, d.m_82556_());
    int worst = -1;
    // Starting at the tolerance means only points strictly beyond it are kept.
    double far = tolerance;
    for (int i = a + 1; i < b; i++) {
      Vec3 v = pts.get(i).m_82546_(pa);
      // The projection is clamped to the segment, so distance is measured to the segment, not the
      // infinite line.
      double t = Math.max(0.0, Math.min(1.0, v.m_82526_(d) / len2));
      double dist = v.m_82546_(d.m_82490_(t)).m_82553_();
      if (dist > far) {
        far = dist;
        worst = i;
      }
    }
    if (worst >= 0) {
      keep[worst] = true;
      reduce(pts, a, worst, tolerance, keep);
      reduce(pts, worst, b, tolerance, keep);
    }
  }

  private static void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ != null) {
      mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.BLOCKS, volume, pitch, false);
    }
  }

  /** Plays a sound toward the sky point of the nearest scene. */
  private static void skySound(SoundEvent sound, float volume, float pitch) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null || mc.f_91063_ == null) return;
    Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
    Shown any = null;
    double best = Double.MAX_VALUE;
    for (Shown shown : SHOWN.values()) {
      double d = shown.s.sky().m_82557_(eye);
      // Erased scenes are never chosen as the sound's target.
      if (shown.s.phase() != EquationPhase.ERASED && d < best) {
        best = d;
        any = shown;
      }
    }
    if (any == null) return;
    // Placed along the line to the sky point, at most 12 blocks from the eye.
    Vec3 to = any.s.sky().m_82546_(eye);
    double dist = to.m_82553_();
    // Scenes farther than 220 blocks play nothing.
    if (dist > 220.0) return;
    // A sky point 100 blocks away is heard 12 blocks along the line. Near zero, the eye itself is
    // used rather than dividing by the tiny distance.
    Vec3 at = dist < 1.0e-3 ? eye : eye.m_82549_(to.m_82490_(Math.min(dist, 12.0) / dist));
    sound(at, sound, volume, pitch);
  }
}

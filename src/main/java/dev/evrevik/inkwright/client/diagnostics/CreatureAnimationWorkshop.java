/*
 * Runs a screen for previewing creature rig animations: it selects one of six bundled rigs, plays
 * or scrubs one clip, and draws a preview entity through the inventory entity renderer with orbit
 * and zoom. The button lambdas, the render loop and the input handlers all share the same fields.
 * Each frame advances time from the wall clock, then hands the model, clip and time to
 * RigWorkshopPreview for the actor before drawing it. Imported animation JSON is read on a
 * background task and applied on the client thread only if the screen is still open and the same
 * base rig is selected.
 */
package dev.evrevik.inkwright.client.diagnostics;

import dev.evrevik.inkwright.client.render.rig.RigAnimationImport;
import dev.evrevik.inkwright.client.render.rig.RigAssets;
import dev.evrevik.inkwright.client.render.rig.RigModel;
import dev.evrevik.inkwright.client.render.rig.RigWorkshopPreview;
import dev.evrevik.inkwright.client.screen.WroughtUi;
import dev.evrevik.inkwright.common.entity.AuctioneerPreviewEntity;
import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.registry.AuctioneerPreviewRegistration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

public final class CreatureAnimationWorkshop extends Screen {
    /**
     * Rig ids in cycling order. The creature field indexes this array, and index 0 gets the larger
     * render scale in PreviewCreature.
     */
    private static final String[] IDS = { "auctioneer", "debt_collector", "thornbound_duelist", "redactor", "siege_cantor", "stormherd" };
    private final PreviewCreature actor;
    /**
     * clipIndex indexes model.clips directly, not visibleClips(). A speedIndex of 2 selects 1x
     * from speeds.
     */
    private int creature, clipIndex, speedIndex = 2;
    private RigModel base, model;
    /**
     * Playback position in ticks (seconds times 20). For non-looping clips it can run up to 8
     * ticks past duration(), so it is clamped before display.
     */
    private double time;
    private final double[] speeds = {0.25, 0.5, 1, 1.5};
    /**
     * importing blocks a second load while a read is pending. closed lets a late import result be
     * discarded.
     */
    private boolean playing = true, inPlace = true, scrubbing, importing, closed;
    /**
     * A non-numeric property value throws NumberFormatException when the screen is constructed.
     */
    private float yaw = Float.parseFloat(System.getProperty("inkwright.creatureYaw", "155"));
    private float pitch = Float.parseFloat(System.getProperty("inkwright.creaturePitch", "8"));
    private float zoom = Float.parseFloat(System.getProperty("inkwright.creatureZoom", "1"));
    private long last;
    private EditBox file;
    private String filename = "animations.json";
    private String status = "Select a clip. Drop an animation JSON here to preview it.";

    public CreatureAnimationWorkshop() {
        super(Component.m_237113_("Creature Animation Workshop"));
        actor = new PreviewCreature();
        selectCreature(0);
    }

    private String id() { return IDS[creature]; }
    /**
     * Relative import names and exported templates resolve here, under a per-creature
     * animation-workshop directory.
     */
    private Path folder() { return Minecraft.m_91087_().f_91069_.toPath().resolve("animation-workshop").resolve(id()); }
    private String clip() { return model == null ? "No rig loaded" : model.clips[clipIndex].name; }
    /**
     * Clip durations are stored in seconds and converted to ticks. With no rig loaded, the
     * timeline falls back to 20 ticks.
     */
    private double duration() { return model == null ? 20 : model.clips[clipIndex].duration * 20.0F; }

    /**
     * Replaces both base and model, so any imported clips are discarded. If RigAssets.get returns
     * null, model is null and the preview is skipped.
     */
    private void selectCreature(int index) {
        creature = index;
        base = RigAssets.get(new ResourceLocation("inkwright", id()));
        model = base;
        clipIndex = 0;
        time = 0;
    }

    private void button(int y, String label, Runnable action) {
        m_142416_(WroughtUi.button(12, y, 142, 20, Component.m_237113_(label), b -> action.run()));
    }

    /**
     * Builds the control column top down in 24-pixel steps. Labels are fixed when each button is
     * built, so handlers that change labelled state call m_232761_ afterwards. closed is reset
     * here so a reopened screen accepts import results again.
     */
    @Override
    protected void m_7856_() {
        closed = false;
        int y = 40;
        button(y, "Mode: Creatures", () -> f_96541_.m_91152_(new PlayerAnimationWorkshop())); y += 24;
        // Wraps with modulo, so the creature after stormherd (index 5) is auctioneer (index 0).
        button(y, "Creature: " + id().replace('_', ' '), () -> { selectCreature((creature + 1) % IDS.length); m_232761_(); }); y += 24;
        button(y, "Previous clip", () -> change(-1)); y += 24;
        button(y, "Next clip", () -> change(1)); y += 24;
        button(y, playing ? "Pause [Space]" : "Play [Space]", () -> { playing = !playing; m_232761_(); }); y += 24;
        button(y, "Speed: " + speeds[speedIndex] + "x", () -> { speedIndex = (speedIndex + 1) % speeds.length; m_232761_(); }); y += 24;
        button(y, inPlace ? "Root: In place" : "Root: Authored", () -> { inPlace = !inPlace; m_232761_(); }); y += 24;
        button(y, "Restore bundled clips", () -> { model = base; clipIndex = 0; time = 0; status = "Bundled clips restored."; }); y += 26;
        file = new EditBox(f_96547_, 12, y, 142, 20, Component.m_237113_("Animation JSON filename or path"));
        file.m_94199_(2048);
        file.m_94144_(filename);
        // Keeps filename in step with the box, so Import reads whatever text was typed last.
        file.m_94151_(v -> filename = v);
        m_142416_(file); y += 24;
        button(y, "Import animation JSON", () -> {
            try {
                // A relative name resolves in the creature's folder; for redactor, "walk.json"
                // becomes animation-workshop/redactor/walk.json. An invalid path throws and is
                // reported through status.
                Path p = Path.of(filename);
                load(p.isAbsolute() ? p : folder().resolve(p));
            } catch (Exception e) { status = "Import failed: " + e.getMessage(); }
        }); y += 24;
        button(y, "Export editable template", () -> {
            try {
                // The timestamp in the name keeps earlier templates from being overwritten.
                // Afterwards the box holds the written path, so Import reloads that same file.
                Path p = folder().resolve("template-" + System.currentTimeMillis() + ".json");
                RigAnimationImport.export(p, id(), model);
                filename = p.toString();
                file.m_94144_(filename);
                status = "Exported " + p.getFileName();
            } catch (Exception e) { status = "Export failed: " + e.getMessage(); }
        }); y += 24;
        button(y, "Open import folder", () -> {
            try { Files.createDirectories(folder()); Util.m_137581_().m_137644_(folder().toFile()); }
            catch (Exception e) { status = e.getMessage(); }
        });
        last = System.nanoTime();
    }

    /**
     * action is an index into rig.clips, and duration is in ticks.
     */
    public record CaptureClip(int creature, int action, String rig, String name, double duration) { }
    /**
     * Reads every rig afresh from RigAssets, independent of the current selection. It includes
     * __aux_ clips and throws if any rig is missing.
     */
    public List<CaptureClip> captureClips() {
        ArrayList<CaptureClip> out = new ArrayList<>();
        for (int i = 0; i < IDS.length; i++) {
            var rig = RigAssets.get(new ResourceLocation("inkwright", IDS[i]));
            if (rig == null) throw new IllegalStateException("Missing rig " + IDS[i]);
            for (int j = 0; j < rig.clips.length; j++) out.add(new CaptureClip(i, j, IDS[i], rig.clips[j].name, rig.clips[j].duration * 20.0F));
        }
        return out;
    }
    /**
     * Reselects the creature only when it differs, so an imported model for the same creature is
     * kept. Pausing holds the frame at exactly tick.
     */
    public void selectCapture(CaptureClip c, double tick) { if (creature != c.creature()) selectCreature(c.creature()); clipIndex = c.action(); time = tick; playing = false; m_232761_(); }
    /**
     * Exports base, then reads it back against base. Only the clip count is compared; on success
     * the imported model replaces the current one.
     */
    public void checkImportRoundTrip(Path folder) throws Exception {
        Files.createDirectories(folder);
        Path file = folder.resolve("creature-import-" + System.nanoTime() + ".json");
        RigAnimationImport.export(file, id(), base);
        RigModel imported = RigAnimationImport.read(file, id(), base);
        if (imported.clips.length != base.clips.length) throw new IllegalStateException("Import lost clips");
        model = imported;
        status = "Import round trip verified";
    }

    /**
     * Hides clips whose names contain "__aux_". If every clip is hidden, it lists all of them
     * instead. With no model the list is empty.
     */
    private List<Integer> visibleClips() {
        ArrayList<Integer> result = new ArrayList<>();
        if (model != null) for (int i = 0; i < model.clips.length; i++) if (!model.clips[i].name.contains("__aux_")) result.add(i);
        if (result.isEmpty() && model != null) for (int i = 0; i < model.clips.length; i++) result.add(i);
        return result;
    }

    private void change(int delta) {
        if (model == null) return;
        List<Integer> clips = visibleClips();
        // A hidden current clip has indexOf -1, so +1 lands on the first visible clip and -1 on
        // the second to last. From position 3 of 4, +1 gives floorMod(4, 4) = 0 and wraps to the
        // first.
        clipIndex = clips.get(Math.floorMod(clips.indexOf(clipIndex) + delta, clips.size()));
        time = 0;
    }

    /**
     * idle and combat_stance must match exactly, while any name containing walk or run loops.
     * Stormherd also loops clips flagged loop in StormherdEntity.CLIPS.
     */
    private boolean cyclic() {
        String c = clip().toLowerCase(Locale.ROOT);
        return c.equals("idle") || c.contains("walk") || c.contains("run") || c.equals("combat_stance")
            || (id().equals("stormherd") && Arrays.stream(StormherdEntity.CLIPS).anyMatch(k -> k.loop() && k.name().equals(clip())));
    }

    /**
     * base and id are captured before the task starts, so the callback can detect that the
     * creature changed meanwhile. The file is read off-thread, and the result is applied through
     * Minecraft's executor.
     */
    private void load(Path path) {
        if (importing || base == null) return;
        importing = true;
        status = "Validating " + path.getFileName() + "...";
        RigModel target = base;
        String targetId = id();
        CompletableFuture.supplyAsync(() -> {
            try { return RigAnimationImport.read(path, targetId, target); }
            catch (Exception e) { throw new CompletionException(e); }
        }).whenComplete((loaded, error) -> Minecraft.m_91087_().execute(() -> {
            // importing is cleared before the staleness check, so a discarded result never blocks
            // later imports.
            importing = false;
            if (closed || base != target) return;
            if (error != null) {
                // supplyAsync wraps the thrown exception in CompletionException; unwrapping it
                // shows the reader's own message.
                Throwable cause = error.getCause() == null ? error : error.getCause();
                status = "Import rejected: " + cause.getMessage();
            } else {
                model = loaded;
                clipIndex = 0;
                time = 0;
                status = "Imported " + loaded.clips.length + " clips locally. Bundled assets unchanged.";
            }
        }));
    }

    /**
     * Receives dropped files and accepts exactly one per drop.
     */
    @Override public void m_7400_(List<Path> paths) {
        if (paths.size() != 1) { status = "Drop one animation JSON at a time."; return; }
        load(paths.get(0));
    }
    @Override public boolean m_7043_() { return true; }
    /**
     * Marks the screen closed so a pending import is ignored, and clears the actor's preview
     * state.
     */
    @Override public void m_7861_() { closed = true; RigWorkshopPreview.clear(actor); }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // A frame gap is capped at 0.1 s, which is at most 2 ticks times speed. A 50 ms frame at
        // 1.5x adds 0.05 × 20 × 1.5 = 1.5 ticks. A 2-second non-looping clip (40 ticks) wraps at
        // 48.
        long now = System.nanoTime();
        // Non-looping clips hold their last pose for 8 ticks before restarting.
        if (playing && last != 0) time = (time + Math.min(0.1, (now - last) / 1_000_000_000.0) * 20.0 * speeds[speedIndex])
            % (duration() + (cyclic() ? 0 : 8));
        last = now;
        // During the hold period past the end, the pose stays at the final tick.
        double shown = Math.min(time, duration());
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xf20c1518);
        WroughtUi.header(g, f_96547_, Component.m_237113_("CREATURE ANIMATION WORKSHOP"), 4, 4, f_96543_ - 8);
        WroughtUi.frame(g, 164, 36, f_96543_ - 174, f_96544_ - 103);
        WroughtUi.well(g, 168, 40, f_96543_ - 182, f_96544_ - 111);
        for (int x = 178; x < f_96543_ - 10; x += 24) g.m_280509_(x, 41, x + 1, f_96544_ - 72, 0xff334044);
        for (int y = 48; y < f_96544_ - 67; y += 24) g.m_280509_(169, y, f_96543_ - 15, y + 1, 0xff334044);
        if (model != null) {
            // The preview state takes time in seconds, so ticks are divided by 20.
            RigWorkshopPreview.set(actor, new RigWorkshopPreview.State(model, base, clip(), (float) (shown / 20.0), inPlace, 0));
            actor.f_19797_ = (int) shown;
            actor.f_20884_ = actor.f_20883_ = actor.f_20886_ = actor.f_20885_ = 180.0F;
            int center = (164 + f_96543_ - 10) / 2;
            int bottom = f_96544_ - 104;
            // The scale fits the smaller axis. In a 480×270 window, (270−150)/3.8 ≈ 31.6 and
            // (480−180)/4.2 ≈ 71.4, giving 31 at zoom 1.
            int scale = (int) (Math.min((f_96544_ - 150) / 3.8, (f_96543_ - 180) / 4.2) * zoom);
            // yaw is offset by 180, so the default yaw of 155 turns the model by −25 degrees after
            // the half turn about Z.
            Quaternionf rotation = new Quaternionf().rotationZ((float) Math.PI)
                .rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw - 180.0F));
            g.m_280588_(165, 37, f_96543_ - 11, f_96544_ - 68);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 1000.0F);
            InventoryScreen.m_280432_(g, center, bottom, scale, rotation, new Quaternionf(), actor);
            g.m_280168_().m_85849_();
            g.m_280618_();
        }
        // The position counts among visible clips only, so a hidden current clip shows as 0.
        g.m_280056_(f_96547_, clip() + "  [" + (visibleClips().indexOf(clipIndex) + 1) + "/" + visibleClips().size() + "]", 178, 44, 0xffeee7d8, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(status, Math.max(50, f_96543_ - 190)), 178, f_96544_ - 80, 0xffa3bdc9, false);
        int x0 = 176, x1 = f_96543_ - 22, y = f_96544_ - 45;
        g.m_280509_(x0, y, x1, y + 5, 0xff465460);
        // Example: with a 200-pixel bar at the halfway point, the cursor sits 100 pixels right of
        // x0.
        int cursor = x0 + (int) ((x1 - x0) * shown / duration());
        g.m_280509_(cursor - 1, y - 3, cursor + 2, y + 8, 0xff80e5dc);
        g.m_280056_(f_96547_, String.format(Locale.ROOT, "%.2f / %.2f ticks | Drag: orbit | Wheel: zoom", shown, duration()), 176, f_96544_ - 28, 0xffeee7d8, false);
        g.m_280056_(f_96547_, "Arrows: step | Shift: quarter tick | Import: matching skeleton JSON", 176, f_96544_ - 15, 0xffa3bdc9, false);
        super.m_88315_(g, mx, my, partial);
    }

    /**
     * Maps x across width−198 pixels starting at 176, matching the bar drawn from 176 to width−22.
     * With width 400, x = 277 gives 101/202 = 0.5, which is half the duration.
     */
    private void seek(double x) { playing = false; time = Math.max(0, Math.min(duration(), (x - 176.0) / (f_96543_ - 198) * duration())); }
    @Override public boolean m_6375_(double x, double y, int b) {
        // The hit band spans 20 pixels around the bar at height−45. The handler keeps scrubbing
        // until release, even outside the band.
        if (b == 0 && x >= 176.0 && y >= f_96544_ - 53 && y <= f_96544_ - 33) { scrubbing = true; seek(x); return true; }
        return super.m_6375_(x, y, b);
    }
    @Override public boolean m_7979_(double x, double y, int b, double dx, double dy) {
        if (scrubbing) { seek(x); return true; }
        // Yaw is unbounded; pitch is clamped to ±45 degrees.
        if (b == 0 && x > 164 && y > 36 && y < f_96544_ - 67) { yaw += dx * 0.60f; pitch = Math.max(-45, Math.min(45, pitch + (float) dy * 0.4f)); return true; }
        return super.m_7979_(x, y, b, dx, dy);
    }
    @Override public boolean m_6348_(double x, double y, int b) { scrubbing = false; return super.m_6348_(x, y, b); }
    @Override public boolean m_6050_(double x, double y, double delta) {
        // Zoom moves 0.08 per wheel step, within the range 0.4 to 2.
        if (x > 164) { zoom = Math.max(0.4f, Math.min(2, zoom + (float) delta * 0.08f)); return true; }
        return super.m_6050_(x, y, delta);
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // While the filename box is focused, keys go to it, so typing a space does not toggle
        // playback.
        if (file != null && file.m_93696_()) return super.m_7933_(key, scan, modifiers);
        if (key == 32) { playing = !playing; m_232761_(); return true; }
        if (key != 263 && key != 262) return super.m_7933_(key, scan, modifiers);
        playing = false;
        // Steps one tick, or a quarter tick when m_96638_() holds, clamped to the clip's length.
        time = Math.max(0, Math.min(duration(), time + (key == 263 ? -1 : 1) * (m_96638_() ? 0.25 : 1)));
        return true;
    }

    /**
     * The inner class reads the outer creature field on every call, so switching creatures changes
     * the rig and scale without building a new entity. Scales are 2 for auctioneer, 1 for
     * stormherd and 1.6 for the rest. Only stormherd gets a lift, taken from
     * StormherdEntity.liftOf and scaled.
     */
    private final class PreviewCreature extends AuctioneerPreviewEntity {
        /**
         * Every rig uses the AUCTIONEER entity type and the current client level.
         */
        PreviewCreature() { super(AuctioneerPreviewRegistration.AUCTIONEER.get(), Minecraft.m_91087_().f_91073_); }
        @Override public String rigId() { return id(); }
        @Override public float renderScale() { return creature == 0 ? 2.0F : id().equals("stormherd") ? 1.0F : 1.6F; }
        @Override public boolean m_6052_() { return false; }
        @Override public float renderLiftFor(String clip) { return id().equals("stormherd") ? StormherdEntity.liftOf(clip) * renderScale() : 0.0F; }
    }
}

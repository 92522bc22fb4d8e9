/*
 * Runs an unattended screenshot sequence, one step per client tick, for the charter screen and a
 * placed college case. The tick handler advances stage, and wait counts down idle ticks between
 * steps so screens and server work settle before each shot; ticks limits the whole run. begin
 * creates a flat creative world. Later stages open CharterScreen for different roles and sign it
 * with synthetic mouse calls, then pose the player and place the case through onServer, which
 * queues work on the integrated server. Shots go to OUT, and the run ends with capture.txt, or
 * with failure.txt via fail on any exception.
 */
package dev.evrevik.inkwright.client.diagnostics;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.screen.CharterScreen;
import dev.evrevik.inkwright.common.student.CampusAccessContent;
import dev.evrevik.inkwright.common.student.CampusBriefcaseItem;
import dev.evrevik.inkwright.common.student.CollegeCaseBlock;
import dev.evrevik.inkwright.common.student.CollegeCaseBlockEntity;
import dev.evrevik.inkwright.common.student.Signature;
import dev.evrevik.inkwright.common.student.StudentRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.lwjgl.glfw.GLFW;

/**
 * Screenshot run for the charter screen and the college case. Does nothing outside development
 * unless the inkwright.collegeCapture system property is set, and only creates its world when the
 * game directory carries the disposable marker file.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class CollegeCaseCapture {
    /**
     * True only outside production with the inkwright.collegeCapture property set to true. When it
     * is false, tick returns at once.
     */
    private static final boolean ENABLED = !FMLEnvironment.production
            && Boolean.getBoolean("inkwright.collegeCapture");
    /**
     * The output folder comes from inkwright.collegeOutput, or is a relative college-capture
     * folder by default.
     */
    private static final Path OUT = Path.of(System.getProperty("inkwright.collegeOutput", "college-capture"));
    // where the case is set down in the flat capture world.
    private static final BlockPos CASE = new BlockPos(0, -59, 0);

    /**
     * The run state is static because the tick handler is static. stage picks the step, ticks
     * counts every end-phase tick handled, wait counts idle ticks before the next step, and done
     * stops the handler for good.
     */
    private static int stage;
    private static int ticks;
    private static int wait;
    private static boolean done;

    private CollegeCaseCapture() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so each client tick advances the sequence at most once.
        if (!ENABLED || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            ticks++;
            // ticks grows before the wait check, so idle waits count too. Past 6000 ticks, five
            // minutes at 20 ticks per second, the exception ends the run through fail.
            if (ticks > 6000) throw new IllegalStateException("college capture timed out at stage " + stage);
            if (wait > 0) {
                wait--;
                return;
            }
            switch (stage) {
                case 0 -> begin(mc);
                case 1 -> {
                    // Stage 1 polls until the world and the player exist and m_91265_ returns
                    // null. It then waits 60 ticks before the first step.
                    if (mc.f_91073_ != null && mc.f_91074_ != null && mc.m_91265_() == null) {
                        stage = 2;
                        wait = 60;
                    }
                }
                case 2 -> {
                    // fixed noon, with the daylight and weather cycles stopped.
                    onServer(mc, server -> {
                        server.m_129783_().m_8615_(6000L);
                        server.m_129783_().m_46469_().m_46170_(GameRules.f_46140_)
                                .m_46246_(false, server);
                        server.m_129783_().m_46469_().m_46170_(GameRules.f_46150_)
                                .m_46246_(false, server);
                    });
                    gui(mc, 3);
                    CharterScreen.open(-1, StudentRole.VERDANT.ordinal(), 0, -1);
                    stage = 3;
                    wait = 10;
                }
                case 3 -> {
                    shot(mc, "charter-unsigned-gui3.png");
                    // Signing right after the unsigned shot lets stage 4 capture the same screen
                    // signed.
                    sign(mc);
                    stage = 4;
                    wait = 6;
                }
                case 4 -> {
                    shot(mc, "charter-signed-gui3.png");
                    gui(mc, 2);
                    CharterScreen.open(-1, StudentRole.NINEFOLD.ordinal(), 0, -1);
                    stage = 5;
                    wait = 10;
                }
                case 5 -> {
                    // This view is signed without an unsigned shot first; only the signed gui 2
                    // view is captured.
                    sign(mc);
                    stage = 6;
                    wait = 6;
                }
                case 6 -> {
                    shot(mc, "charter-signed-gui2.png");
                    CharterScreen.open(-1, StudentRole.QUIET.ordinal(), 2, 0);
                    stage = 7;
                    wait = 10;
                }
                case 7 -> {
                    shot(mc, "charter-sworn-elsewhere-gui2.png");
                    // close the charter and hide the HUD for the case shots.
                    mc.m_91152_(null);
                    gui(mc, 2);
                    mc.f_91066_.f_92062_ = true;
                    look(mc, 0.5, -59.0, 4.6, 180f, 18f);
                    // set the case down the way a player would, with an issued briefcase.
                    onServer(mc, CollegeCaseCapture::setDown);
                    stage = 8;
                    // The 22-tick wait lets the queued teleport and placement reach the client
                    // before the shot.
                    wait = 22;
                }
                case 8 -> {
                    shot(mc, "case-opening.png");
                    // replace it with a case that was opened 400 ticks ago.
                    onServer(mc, server -> place(server, 400L));
                    stage = 9;
                    wait = 20;
                }
                case 9 -> {
                    shot(mc, "case-open-front.png");
                    look(mc, 4.2, -59.0, 1.8, 112f, 14f);
                    stage = 10;
                    wait = 10;
                }
                case 10 -> {
                    shot(mc, "case-open-side.png");
                    // night, seen from the front again.
                    onServer(mc, server -> server.m_129783_().m_8615_(18_000L));
                    look(mc, 0.5, -59.0, 4.6, 180f, 18f);
                    stage = 11;
                    wait = 20;
                }
                case 11 -> {
                    shot(mc, "case-open-night.png");
                    // capture.txt is written only after every shot has succeeded. Any earlier
                    // exception goes to fail and writes failure.txt instead.
                    Files.writeString(OUT.resolve("capture.txt"),
                            "PASS: charter (gui 3 unsigned and signed, gui 2 signed, sworn elsewhere)"
                                    + " and the case (opening, open front, open side, night).");
                    done = true;
                    // done is set before this call, so no later tick repeats stage 11.
                    mc.m_91395_();
                }
                default -> {
                }
            }
        } catch (Exception failure) {
            fail(failure);
        }
    }

    /**
     * Runs on each tick of stage 0 until it reaches world creation. It returns early while the
     * title screen is not showing or m_91265_ is non-null. It throws when the marker file is
     * absent from the game directory.
     */
    private static void begin(Minecraft mc) throws Exception {
        // skip the first-launch accessibility onboarding screen.
        if (mc.f_91080_ != null && mc.f_91080_.getClass().getSimpleName().equals("AccessibilityOnboardingScreen")) {
            mc.m_91152_(new TitleScreen());
        }
        if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null) return;
        if (!Files.isRegularFile(mc.f_91069_.toPath().resolve(".college-capture-disposable"))) {
            throw new IllegalStateException("missing the disposable marker; refusing to create a world here");
        }
        Files.createDirectories(OUT);
        mc.f_91066_.f_92126_ = false;
        mc.f_91066_.m_231984_().m_231514_(4);
        mc.f_91066_.m_232001_().m_231514_(5);
        mc.m_91301_().m_120588_(TutorialSteps.NONE);
        mc.m_91300_().m_94919_();
        // fixed window size, so every shot has the same resolution.
        GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 1280, 720);
        mc.m_5741_();
        GameRules rules = new GameRules();
        // A fresh GameRules with one rule switched off is handed to the new world's settings.
        rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
        LevelSettings settings = new LevelSettings("Disposable college capture", GameType.CREATIVE, false,
                Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.f_244649_);
        // stage moves to 1 before the create call, so the following ticks poll for the loaded
        // world instead of entering begin again.
        stage = 1;
        // Adding the current time in milliseconds gives each run in the same game directory a
        // distinct world name.
        mc.m_231466_().m_233157_("college-capture-" + System.currentTimeMillis(), settings,
                new WorldOptions(20261006L, false, false), registry -> {
                    // The generator is flat with a single biome. It gets three layer entries of 1,
                    // 3 and 1 blocks, five blocks in all, and m_70403_ is called after they are
                    // added.
                    FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(
                            Optional.of(HolderSet.m_205809_()),
                            registry.m_175515_(Registries.f_256952_)
                                    .m_246971_(Biomes.f_48202_), List.of());
                    flat.m_70401_().add(new FlatLayerInfo(1, Blocks.f_50752_));
                    flat.m_70401_().add(new FlatLayerInfo(3, Blocks.f_50493_));
                    flat.m_70401_().add(new FlatLayerInfo(1, Blocks.f_50440_));
                    flat.m_70403_();
                    return WorldPresets.m_246552_(registry).m_246747_(registry, new FlatLevelSource(flat));
                });
    }

    /**
     * Does nothing when no player is online. Otherwise it clears CASE, gives the first player a
     * freshly issued Verdant briefcase, and uses it on the block below CASE, so the case is placed
     * through the item's own use path. The hand is emptied afterwards.
     */
    private static void setDown(MinecraftServer server) {
        if (server.m_6846_().m_11314_().isEmpty()) return;
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        ServerLevel level = server.m_129783_();
        level.m_7731_(CASE, Blocks.f_50016_.m_49966_(), 3);
        ItemStack book = CampusBriefcaseItem.issue(StudentRole.VERDANT, player, Signature.EMPTY);
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        // use it on the top face of the block below, then empty the hand again.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(CASE.m_7495_()).m_82520_(0, 0.5, 0),
                Direction.UP, CASE.m_7495_(), false);
        book.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Places a south-facing Verdant case holding a fresh briefcase, opened {@code ago} ticks before now.
     */
    private static void place(MinecraftServer server, long ago) {
        ServerLevel level = server.m_129783_();
        level.m_7731_(CASE.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(CASE.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
        BlockState state = CampusAccessContent.CASE.get().m_49966_()
                .m_61124_(CollegeCaseBlock.FACING, Direction.SOUTH)
                .m_61124_(CollegeCaseBlock.SCHOOL, StudentRole.VERDANT.ordinal());
        level.m_7731_(CASE, state, 3);
        // When the block entity is missing or of another type, the method stops after placing the
        // block.
        if (!(level.m_7702_(CASE) instanceof CollegeCaseBlockEntity box)) return;
        ServerPlayer owner = server.m_6846_().m_11314_().isEmpty() ? null
                : server.m_6846_().m_11314_().get(0);
        // The stored briefcase belongs to the first player, or to a random UUID when no one is
        // online.
        box.takeFrom(CampusBriefcaseItem.stack(StudentRole.VERDANT, owner == null ? UUID.randomUUID()
                : owner.m_20148_(), "ProbeCam", Signature.EMPTY),
                level.m_46467_());
        // Both calls use the same game time, so ago 400 makes the case read as opened 400 ticks
        // before the briefcase was put in.
        box.openedAt(level.m_46467_() - ago);
        // standDoorway runs only when isOpen reports true for the current game time.
        if (box.isOpen(level.m_46467_())) CollegeCaseBlock.standDoorway(level, CASE, state);
    }

    /** Pose the camera on the server player; the client's view follows it. */
    private static void look(Minecraft mc, double x, double y, double z, float yaw, float pitch) {
        // Moves the first player on the server thread. It does nothing without a player, and
        // onServer skips it without an integrated server.
        onServer(mc, server -> {
            if (!server.m_6846_().m_11314_().isEmpty()) {
                ServerPlayer player = server.m_6846_().m_11314_().get(0);
                player.m_8999_(server.m_129783_(), x, y, z, yaw, pitch);
            }
        });
    }

    /** A plausible signature: one wavy stroke across the box, then a short second stroke. */
    private static void sign(Minecraft mc) {
        // Another screen being open throws, and fail turns that into a failed run.
        if (!(mc.f_91080_ instanceof CharterScreen charter)) {
            throw new IllegalStateException("no charter is open to sign");
        }
        // box is used as x, y, width, height: indices 0 and 1 are added as the origin, and indices
        // 2 and 3 are scaled as extents.
        int[] box = charter.signatureBox();
        double y0 = box[1] + box[3] * 0.55;
        // The first stroke starts at 12% of the width, then 40 calls move it to 82%. Its y follows
        // a sine over 5π, two and a half waves, with an amplitude of 28% of the box height. At i =
        // 20, t is 0.5, x sits at 47%, and sin(2.5π) = 1 puts y 0.28 box heights past y0.
        charter.m_6375_(box[0] + box[2] * 0.12, y0, 0);
        for (int i = 1; i <= 40; i++) {
            double t = i / 40.0;
            double x = box[0] + box[2] * (0.12 + 0.70 * t);
            double y = y0 + Math.sin(t * Math.PI * 5.0) * box[3] * 0.28;
            charter.m_7979_(x, y, 0, 1.0, 0.0);
        }
        charter.m_6348_(box[0] + box[2] * 0.82, y0, 0);
        // The second stroke runs straight from 30% to 62% of the width, slightly below the first
        // stroke's baseline.
        charter.m_6375_(box[0] + box[2] * 0.30, y0 + box[3] * 0.20, 0);
        charter.m_7979_(box[0] + box[2] * 0.62, y0 + box[3] * 0.25, 0, 1.0, 0.0);
        charter.m_6348_(box[0] + box[2] * 0.62, y0 + box[3] * 0.25, 0);
    }

    /**
     * Sets the GUI scale option and then calls m_5741_, as begin does after resizing the window.
     */
    private static void gui(Minecraft mc, int scale) {
        mc.f_91066_.m_231928_().m_231514_(scale);
        mc.m_5741_();
    }

    private static void shot(Minecraft mc, String name) throws Exception {
        // try-with-resources closes the image after writing, also when the write throws.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(OUT.resolve(name));
        }
    }

    private static void onServer(Minecraft mc, Consumer<MinecraftServer> work) {
        MinecraftServer server = mc.m_91092_();
        // The work runs later on the server's thread, not during this call. Without an integrated
        // server, it is dropped.
        if (server != null) server.execute(() -> work.accept(server));
    }

    /**
     * Sets done first so no later tick runs a step, then logs the error. It writes the error's
     * text to failure.txt, ignoring any error from that write, and ends with the same m_91395_
     * call as stage 11.
     */
    private static void fail(Exception failure) {
        done = true;
        LogUtils.getLogger().error("COLLEGE_CAPTURE FAILED", failure);
        try {
            Files.createDirectories(OUT);
            Files.writeString(OUT.resolve("failure.txt"), failure.toString());
        } catch (Exception ignored) {
        }
        Minecraft.m_91087_().m_91395_();
    }
}

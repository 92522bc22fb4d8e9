// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: only what Inkwright uses; not the real class. The client host object: holds level, player, screen, options and the managers; input is fed in by the host; nothing is drawn.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import org.joml.Matrix4f;

public class Minecraft implements Executor {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    @Nullable
    private static volatile Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final ParticleEngine f_91061_;
    public final Gui gui;
    @Nullable
    public ClientLevel f_91073_;
    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public MultiPlayerGameMode f_91072_;
    @Nullable
    public Screen f_91080_;
    @Nullable
    public HitResult f_91077_;
    @Nullable
    public Entity f_91076_;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final TextureManager textureManager;
    private final EntityModelSet entityModels;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockRenderDispatcher blockRenderer;
    private final ItemRenderer itemRenderer;
    private final RenderBuffers renderBuffers;
    private final BlockColors blockColors;
    private final ItemColors itemColors;
    private final SoundManager soundManager;
    private final ModelManager modelManager;
    private final SkinManager skinManager;
    private final Tutorial tutorial;
    private final ToastComponent toasts;
    private final WorldOpenFlows worldOpenFlows;
    private ResourceManager resourceManager;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private MinecraftServer singleplayerServer;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private Overlay overlay;
    private InputType lastInputType = InputType.NONE;
    private float frameTime;
    private float deltaFrameTime = 1.0F;
    private boolean running = true;
    private final Set<Integer> heldKeys = new HashSet<>();
    private final java.util.Deque<Component> messages = new java.util.ArrayDeque<>();
    private Consumer<AbstractContainerMenu> containerCloseHandler = menu -> {
        if (f_91074_ != null) menu.m_6877_(f_91074_);
    };

    /** Host-internal: creates the client host object; it becomes {@link #m_91087_()} at once (before its parts are made, so they may ask for it). */
    public Minecraft(File gameDirectory) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.resourceManager = new ClasspathResourceManager("assets");
        RenderSystem.setRenderThread();
        this.window = new Window();
        this.textureManager = new TextureManager();
        this.entityModels = new EntityModelSet();
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        this.entityRenderDispatcher = new EntityRenderDispatcher();
        this.blockRenderer = new BlockRenderDispatcher();
        this.itemRenderer = new ItemRenderer();
        this.renderBuffers = new RenderBuffers();
        this.blockColors = new BlockColors();
        this.itemColors = new ItemColors();
        this.soundManager = new SoundManager();
        this.modelManager = new ModelManager();
        this.skinManager = new SkinManager();
        this.tutorial = new Tutorial();
        this.toasts = new ToastComponent();
        this.worldOpenFlows = new WorldOpenFlows();
        this.mainRenderTarget = new MainTarget(window.m_85441_(), window.m_85442_());
        this.f_91063_ = new GameRenderer();
        this.f_91060_ = new LevelRenderer();
        this.f_91061_ = new ParticleEngine();
        this.gui = new ForgeGui(this);
        this.entityRenderDispatcher.setCamera(f_91063_.m_109153_());
    }

    /** The client host object; made with the working directory as game directory if the host has made none. */
    public static Minecraft m_91087_() {
        Minecraft current = instance;
        if (current == null) {
            synchronized (Minecraft.class) {
                if (instance == null) new Minecraft(new File("."));
                current = instance;
            }
        }
        return current;
    }

    // ---- host objects ----

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return sprite -> ((TextureAtlas) textureManager.m_118506_(atlas)).m_118316_(sprite);
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public SkinManager m_91109_() {
        return skinManager;
    }

    public Tutorial m_91301_() {
        return tutorial;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public WorldOpenFlows m_231466_() {
        return worldOpenFlows;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    @Nullable
    public ClientPacketListener m_91403_() {
        return connection;
    }

    @Nullable
    public MinecraftServer m_91092_() {
        return singleplayerServer;
    }

    @Nullable
    public Overlay m_91265_() {
        return overlay;
    }

    public InputType m_264529_() {
        return lastInputType;
    }

    // ---- state ----

    @Nullable
    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    public void m_91118_(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_() && singleplayerServer != null;
    }

    public float m_91296_() {
        return frameTime;
    }

    /** Forge: the partial tick of the frame being drawn. */
    public float getPartialTick() {
        return frameTime;
    }

    /** Whether the "fabulous" transparency pipeline is on: never (nothing is drawn). */
    public static boolean m_91085_() {
        return false;
    }

    public float m_91297_() {
        return deltaFrameTime;
    }

    public void m_91152_(@Nullable Screen screen) {
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && old != screen) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, window.m_85445_(), window.m_85446_());
        }
    }

    public void m_6937_(Runnable task) {
        task.run();
    }

    /** Runs the task at once (one thread: the caller is the client thread). */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public void m_5741_() {
        if (f_91080_ != null) f_91080_.resize(this, window.m_85445_(), window.m_85446_());
    }

    public void m_91395_() {
        running = false;
    }

    // ---- host-internal ----

    /** Host-internal: the item colour handlers (filled by Forge's RegisterColorHandlersEvent.Item). */
    public ItemColors itemColors() {
        return itemColors;
    }

    /** Host-internal: whether {@link #m_91395_()} has been asked for. */
    public boolean isRunning() {
        return running;
    }

    /** Host-internal: joins a client level with its local player (camera on the player, a game mode and a connection made if missing). */
    public void joinWorld(ClientLevel level, LocalPlayer player) {
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.cameraEntity = null;
        if (f_91072_ == null) f_91072_ = new MultiPlayerGameMode();
        if (connection == null) connection = new ClientPacketListener();
        connection.addPlayer(player.m_36316_());
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Host-internal: a respawn into another level (the single-player dimension change): the open screen closes, the old level is unloaded (LevelEvent.Unload), the local player (kept as the same object) moves into the new level, then ClientPlayerNetworkEvent.Clone. */
    public void respawn(ClientLevel level) {
        LocalPlayer player = f_91074_;
        if (player == null) throw new IllegalStateException("no local player to respawn");
        m_91152_(null);
        ClientLevel old = f_91073_;
        if (old != null) {
            old.removeEntity(player);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(old));
        }
        this.f_91073_ = level;
        this.cameraEntity = null;
        this.f_91077_ = null;
        this.f_91076_ = null;
        player.setLevel(level);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(player, player));
    }

    /** Host-internal: leaves the level (level, player, screen and camera cleared). */
    public void leaveWorld() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        m_91152_(null);
        this.f_91073_ = null;
        this.f_91074_ = null;
        this.cameraEntity = null;
        this.f_91077_ = null;
        this.f_91076_ = null;
    }

    public void setSingleplayerServer(@Nullable MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Host-internal: replaces the client resource manager (by default the "assets" packs on the classpath). */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    /** Host-internal: the partial tick and the frame delta the next frame reports. */
    public void setFrameTime(float partialTick, float delta) {
        this.frameTime = partialTick;
        this.deltaFrameTime = delta;
    }

    /** Host-internal: what closing a container screen does to its menu; by default the menu's m_6877_ runs for the local player (right when client and server share the menu). */
    public void setContainerCloseHandler(Consumer<AbstractContainerMenu> handler) {
        this.containerCloseHandler = handler;
    }

    /** Host-internal: called by container screens when they close. */
    public void containerClosed(AbstractContainerMenu menu) {
        containerCloseHandler.accept(menu);
    }

    /** Host-internal: shows a message on the client: kept (the latest 100) and printed to standard output. */
    public void showMessage(Component message, boolean actionBar) {
        synchronized (messages) {
            messages.addLast(message);
            if (messages.size() > 100) messages.removeFirst();
        }
        System.out.println((actionBar ? "[ACTION BAR] " : "[CHAT] ") + message.getString());
    }

    /** Host-internal: the latest messages shown on the client, oldest first. */
    public List<Component> recentMessages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    /** Host-internal: whether a keyboard key (GLFW code) is held. */
    public boolean isKeyHeld(int key) {
        return heldKeys.contains(key);
    }

    /** Host-internal: a key goes down: an open screen gets it, otherwise the key mappings bound to it are pressed. */
    public void pressKey(int key, int modifiers) {
        lastInputType = InputType.KEYBOARD_ARROW;
        heldKeys.add(key);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, 1, modifiers));
        if (f_91080_ != null) {
            f_91080_.m_7933_(key, 0, modifiers);
        } else {
            KeyMapping.press(InputConstants.Type.KEYSYM, key);
            interactionKeys();
        }
    }

    /** Use and attack clicks: each posts InputEvent.InteractionKeyMappingTriggered (main hand); the stand-in does no vanilla item use or attack of its own. */
    private void interactionKeys() {
        if (f_91074_ == null) return;
        while (f_91066_.f_92095_.m_90859_()) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, InteractionHand.MAIN_HAND));
        }
        while (f_91066_.keyAttack.m_90859_()) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.keyAttack, InteractionHand.MAIN_HAND));
        }
    }

    /** Host-internal: a key comes up: mappings bound to it are released, an open screen is told. */
    public void releaseKey(int key, int modifiers) {
        heldKeys.remove(key);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, 0, modifiers));
        KeyMapping.release(InputConstants.Type.KEYSYM, key);
        if (f_91080_ != null) f_91080_.m_7920_(key, 0, modifiers);
    }

    /** Host-internal: a key press and release. */
    public void tapKey(int key) {
        pressKey(key, 0);
        releaseKey(key, 0);
    }

    /** Host-internal: a character typed into the open screen. */
    public void typeChar(char c, int modifiers) {
        if (f_91080_ != null) f_91080_.charTyped(c, modifiers);
    }

    /** Host-internal: a mouse button goes down at (x, y) in GUI pixels: the open screen gets a click, otherwise mappings bound to the button are pressed. */
    public void pressMouse(int button, double x, double y) {
        lastInputType = InputType.MOUSE;
        f_91067_.moveTo(x, y);
        if (f_91080_ != null) {
            f_91080_.m_6375_(x, y, button);
        } else {
            KeyMapping.press(InputConstants.Type.MOUSE, button);
            interactionKeys();
        }
    }

    /** Host-internal: a mouse button comes up at (x, y). */
    public void releaseMouse(int button, double x, double y) {
        f_91067_.moveTo(x, y);
        KeyMapping.release(InputConstants.Type.MOUSE, button);
        if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
    }

    /** Host-internal: a click (press and release) at (x, y). */
    public void clickMouse(int button, double x, double y) {
        pressMouse(button, x, y);
        releaseMouse(button, x, y);
    }

    /** Host-internal: the wheel turned at (x, y). */
    public void scrollMouse(double x, double y, double delta) {
        f_91067_.moveTo(x, y);
        if (f_91080_ != null) {
            f_91080_.m_6050_(x, y, delta);
            return;
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, f_91066_.keyAttack.m_90857_(),
                false, f_91066_.f_92095_.m_90857_(), x, y));
    }

    /** Host-internal: one client tick: ClientTickEvent START, the open screen, the local input, the client level (its entities, the local player among them), particles and sounds, then ClientTickEvent END. */
    public void tickClient() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null) f_91074_.updateInput();
        if (f_91073_ != null) {
            f_91073_.tick();
            f_91061_.tickParticles();
        }
        soundManager.tickSounds();
        pick(1.0F);
        Entity viewed = m_91288_();
        if (viewed != null) f_91063_.m_109153_().setup(viewed, !f_91066_.m_92176_().m_90612_(), frameTime);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** What the crosshair is on: the level's block clip along the view (block reach), then the nearest pickable entity before it (entity reach). */
    private void pick(float partialTick) {
        Entity viewer = m_91288_();
        if (viewer == null || f_91073_ == null) {
            f_91077_ = null;
            f_91076_ = null;
            return;
        }
        double blockReach = viewer instanceof Player player ? player.getBlockReach() : 4.5;
        double entityReach = viewer instanceof Player player ? player.getEntityReach() : 3.0;
        Vec3 eye = viewer.m_20299_(partialTick);
        Vec3 look = viewer.m_20252_(partialTick);
        Vec3 end = eye.m_82549_(look.m_82490_(blockReach));
        BlockHitResult block = f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        double reach = Math.max(blockReach, entityReach);
        double blocked = block.m_6662_() == HitResult.Type.MISS ? reach : block.m_82450_().m_82554_(eye);
        Vec3 far = eye.m_82549_(look.m_82490_(entityReach));
        AABB search = viewer.m_20191_().m_82369_(look.m_82490_(entityReach)).m_82400_(1.0);
        EntityHitResult entity = ProjectileUtil.m_37287_(viewer, eye, far, search, e -> !e.m_5833_() && e.m_6087_(),
                Math.min(blocked, entityReach) * Math.min(blocked, entityReach));
        if (entity != null) {
            f_91077_ = entity;
            f_91076_ = entity.m_82443_();
        } else {
            f_91077_ = block;
            f_91076_ = null;
        }
    }

    /** Host-internal: one frame: RenderTickEvent START; the level (below) when there is one and a camera; with a player in a level and the HUD shown, the HUD overlays (RenderGuiEvent.Pre/Post around them); the open screen (ScreenEvent.Render.Pre/Post around it); RenderTickEvent END. Everything draws into a GuiGraphics that draws nothing. */
    public void renderFrame(float partialTick) {
        this.frameTime = partialTick;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        RenderSystem.runQueuedRenderCalls();
        Entity viewed = m_91288_();
        if (viewed != null) f_91063_.m_109153_().setup(viewed, !f_91066_.m_92176_().m_90612_(), partialTick);
        if (f_91073_ != null && viewed != null) renderLevel(partialTick);
        GuiGraphics graphics = new GuiGraphics(this);
        if (f_91073_ != null && f_91074_ != null && !f_91066_.f_92062_) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, graphics, partialTick))) {
                GuiOverlayManager.renderOverlays((ForgeGui) gui, graphics, window, partialTick);
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, graphics, partialTick));
            }
        }
        Screen screen = f_91080_;
        if (screen != null) {
            int mouseX = (int) f_91067_.m_91589_();
            int mouseY = (int) f_91067_.m_91594_();
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick))) {
                screen.m_88315_(graphics, mouseX, mouseY, partialTick);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    /**
     * The level, as LevelRenderer.renderLevel draws it (into the GL device that draws nothing): RenderLevelStageEvent for each
     * stage in drawing order, with the camera, a perspective projection and its frustum; the entities within 64 blocks of the
     * camera (not its own entity) go to their renderers before AFTER_ENTITIES, the block entities within their renderer's view
     * distance to it before AFTER_BLOCK_ENTITIES.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderLevel(float partialTick) {
        Camera camera = f_91063_.m_109153_();
        Vec3 at = camera.m_90583_();
        PoseStack pose = new PoseStack();
        pose.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(f_91066_.m_231837_().m_231551_()),
                (float) window.m_85441_() / window.m_85442_(), 0.05F, f_91063_.m_109152_());
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), projection);
        frustum.prepare(at.f_82479_, at.f_82480_, at.f_82481_);
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.all()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                for (Entity e : f_91073_.allEntities()) {
                    if (e == camera.m_90592_() || e.m_213877_() || !e.m_20182_().m_82509_(at, 64.0)) continue;
                    entityRenderDispatcher.m_114384_(e, e.m_20185_() - at.f_82479_, e.m_20186_() - at.f_82480_, e.m_20189_() - at.f_82481_,
                            e.m_5675_(partialTick), partialTick, pose, buffers, LevelRenderer.m_109541_(f_91073_, e.m_20183_()));
                }
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                for (BlockEntity be : f_91073_.blockEntities()) {
                    BlockEntityRenderer renderer = blockEntityRenderDispatcher.renderers().get(be.m_58903_());
                    if (renderer == null || !Vec3.m_82512_(be.m_58899_()).m_82509_(at, renderer.m_142163_())) continue;
                    pose.m_85836_();
                    pose.m_85837_(be.m_58899_().m_123341_() - at.f_82479_, be.m_58899_().m_123342_() - at.f_82480_, be.m_58899_().m_123343_() - at.f_82481_);
                    renderer.m_6922_(be, partialTick, pose, buffers, LevelRenderer.m_109541_(f_91073_, be.m_58899_()), OverlayTexture.f_118083_);
                    pose.m_85849_();
                }
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, f_91060_, pose, projection, (int) f_91073_.m_46467_(),
                    partialTick, camera, frustum));
        }
        buffers.m_109911_();
    }
}

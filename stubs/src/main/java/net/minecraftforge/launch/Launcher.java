// Stand-in launcher: does Forge 47's part of starting a mod in single-player (client plus integrated server in one process); not a real Forge class.
package net.minecraftforge.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.datafixers.util.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.IntegratedConnection;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryEvents;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Starts the mod found through META-INF/mods.toml on the classpath the way single-player does: mod loading
 * (construction, subscribers, registries, setup), the client's registrations, then an integrated server with the
 * mod's levels and one player, whose commands are read from standard input. {@link #boot()} is the same start
 * for tests. With -D{@value #GAME_TEST_START}=true it is the game-test start instead: forge.enableGameTest is set, the
 * integrated server is a GameTestServer, and the mod's game tests run one after another; the exit status is 1 when any fails.
 */
public final class Launcher {
    private static final String PLAYER_NAME = "Dev";
    private static final int TICKS_PER_LINE = 20;
    /** Blocks around the player within which the server's entities have a copy on the client. */
    private static final double TRACKING_RANGE = 128.0;
    /** The system property that chooses the game-test start. */
    public static final String GAME_TEST_START = "inkwright.gameTestServer";
    /** Blocks between the origins of two game tests (along x). */
    private static final int GAME_TEST_SPACING = 128;
    /** The libraries the stand-in supplies, reported to ModList as loaded mods (id, a package of theirs). */
    private static final String[][] SUPPLIED_MODS = {
            {"geckolib", "software/bernie/geckolib"}, {"playeranimator", "dev/kosmx/playerAnim"},
            {"aaa_particles", "mod/chloeprime/aaaparticles"}};
    private static Game game;
    private static Throwable bootFailure;

    private Launcher() {}

    public static void main(String[] args) throws IOException {
        boolean gameTests = Boolean.getBoolean(GAME_TEST_START);
        if (gameTests) System.setProperty("forge.enableGameTest", "true");
        Game g;
        try {
            g = boot();
        } catch (RuntimeException | Error e) {
            System.out.println("[launch] the start failed: " + e);
            e.printStackTrace();
            throw e;
        }
        if (gameTests) {
            int failed = g.runGameTests();
            g.stop();
            if (failed > 0) System.exit(1);
            return;
        }
        boolean echo = System.console() == null;
        System.out.println("[launch] ready: each line runs as " + PLAYER_NAME + "'s command (or chat); end of input stops the server");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (echo) System.out.println("> " + line);
            g.run(line);
            g.tick(TICKS_PER_LINE);
        }
        g.stop();
    }

    /** Boots the mod, the client and the integrated server once, and answers the game (the same one on later calls; a failed start fails them too). */
    public static synchronized Game boot() {
        if (bootFailure != null) throw new IllegalStateException("the start failed earlier: " + bootFailure, bootFailure);
        if (game == null) {
            try {
                game = new Game();
            } catch (RuntimeException | Error e) {
                bootFailure = e;
                throw e;
            }
        }
        return game;
    }

    private static void say(String what) {
        System.out.println("[launch] " + what);
    }

    /** The running single-player game: its server, its one player, the client, and a way to type lines and pass ticks. */
    public static final class Game {
        public final MinecraftServer server;
        public final ServerPlayer player;
        public final Minecraft client;
        public final LocalPlayer localPlayer;
        public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        public final Map<ResourceLocation, DimensionSpecialEffects> dimensionEffects = new LinkedHashMap<>();
        /**
         * The tick events' haveTime supplier always answers true here, whereas a vanilla server's
         * supplier reports whether time is still left in the current 50 ms tick.
         */
        private final BooleanSupplier haveTime = () -> true;
        /** The mod's classes, from its mod file's scan. */
        private final List<String> classNames = new ArrayList<>();
        private boolean stopped;
        /** Where the server player stood when the client last took its place. */
        private Vec3 playerSent;

        private Game() {
            // --- mod loading (Forge's FML) ---
            FMLPaths.setGameDir(Path.of(System.getProperty("inkwright.gameDir", "run")));
            ClassLoader loader = Launcher.class.getClassLoader();
            Blocks.f_50016_.getClass();
            Items.f_41852_.getClass();
            // The client exists before any mod is loaded, as in a client start.
            client = new Minecraft(FMLPaths.GAMEDIR.get().toFile());
            URL toml = loader.getResource("META-INF/mods.toml");
            if (toml == null) throw new IllegalStateException("no META-INF/mods.toml on the classpath");
            String modId = readModId(toml);
            Path root = rootOf(toml);
            ModList.get().addMod(modId, root);
            for (String[] supplied : SUPPLIED_MODS) if (loader.getResource(supplied[1]) != null) ModList.get().addMod(supplied[0]);
            say("mods.toml: mod " + modId + " at " + root + "; mods loaded: " + new java.util.TreeSet<>(ModList.get().loadedModIds()));

            for (ModFileScanData.ClassData c : ModList.get().getModFileById(modId).getFile().getScanResult().getClasses()) {
                classNames.add(c.clazz().getClassName());
            }
            Class<?> modClass = findModClass(modId, classNames, loader);
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
            FMLJavaModLoadingContext.setCurrent(context);
            ModLoadingContext.get().setActiveModId(modId);
            EventBus modBus = context.modBus();
            try {
                modClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("constructing " + modClass.getName() + " failed", e.getCause() != null ? e.getCause() : e);
            }
            say("mod constructed: " + modClass.getName() + " (" + classNames.size() + " classes)");
            List<Class<?>> subscribers = AutomaticEventSubscriber.inject(modId, classNames, loader, Dist.CLIENT, modBus);
            long onModBus = subscribers.stream().filter(c -> c.getAnnotation(Mod.EventBusSubscriber.class).bus() == Mod.EventBusSubscriber.Bus.MOD).count();
            say("event subscribers attached: " + subscribers.size() + " classes (" + onModBus + " on the mod bus, "
                    + (subscribers.size() - onModBus) + " on the game bus)");
            for (ModConfig config : ModLoadingContext.get().configs()) {
                if (config.getType() != ModConfig.Type.SERVER) config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
            }
            say("configs loaded: " + ModLoadingContext.get().configs().size());

            EventBus forgeBus = new EventBus("forge mod bus", IModBusEvent.class);
            ForgeMod.registerOn(forgeBus);
            Set<ResourceKey<? extends Registry<?>>> fired = new LinkedHashSet<>();
            modBus.addListener(EventPriority.LOWEST, false, RegisterEvent.class, e -> fired.add(e.getRegistryKey()));
            RegistryEvents.fireAll(List.of(forgeBus, modBus));
            int total = 0;
            StringBuilder byRegistry = new StringBuilder();
            for (ResourceKey<? extends Registry<?>> key : fired) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                MappedRegistry<?> registry = BuiltInRegistries.byKey((ResourceKey) key);
                int n = 0;
                for (ResourceLocation id : registry.m_6566_()) if (id.m_135827_().equals(modId)) n++;
                if (n == 0) continue;
                total += n;
                byRegistry.append(byRegistry.length() == 0 ? "" : ", ").append(key.m_135782_().m_135815_()).append(' ').append(n);
            }
            say("registries: " + total + " entries registered (" + byRegistry + ")");
            modBus.post(new RegisterCapabilitiesEvent());
            say("capabilities registered");
            modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.modSuppliers()));
            say("entity attributes: " + DefaultAttributes.modSuppliers().size() + " entity types");
            modBus.post(new FMLCommonSetupEvent());
            say("common setup done");
            buildCreativeTabs(modBus);

            // --- the client (Minecraft's start with Forge's client hooks) ---
            modBus.post(new FMLClientSetupEvent());
            say("client setup done");
            registerClient(modBus);
            modBus.post(new FMLLoadCompleteEvent());
            say("mod loading complete");

            // --- the integrated server ---
            server = Boolean.getBoolean(GAME_TEST_START) ? new GameTestServer() : new MinecraftServer();
            ServerLifecycleHooks.setCurrentServer(server);
            client.setSingleplayerServer(server);
            MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            // Forge's VillagerTradingManager: each profession's trades, levels 1 to 5, offered to the mods, then kept.
            for (VillagerProfession profession : ForgeRegistries.VILLAGER_PROFESSIONS) {
                it.unimi.dsi.fastutil.ints.Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
                // Each level's list starts empty, so listeners of the event see none of the
                // vanilla trades, unlike Forge's VillagerTradingManager, which copies the vanilla
                // trades into these lists before posting the event.
                for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>());
                MinecraftForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
                it.unimi.dsi.fastutil.ints.Int2ObjectMap<VillagerTrades.ItemListing[]> kept = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
                trades.forEach((level, listings) -> kept.put((int) level, listings.toArray(new VillagerTrades.ItemListing[0])));
                VillagerTrades.f_35627_.put(profession, kept);
            }
            for (ModConfig config : ModLoadingContext.get().configs()) {
                if (config.getType() == ModConfig.Type.SERVER) {
                    // Server configs load from a fixed folder, saves/world/serverconfig under the
                    // game directory, where Forge uses the serverconfig folder of whichever world
                    // is being loaded.
                    config.getSpec().load(FMLPaths.GAMEDIR.get().resolve("saves/world/serverconfig").resolve(config.getFileName()));
                }
            }
            say("server about to start");
            ClasspathResourceManager data = new ClasspathResourceManager("data");
            server.m_206579_().loadData(data);
            PreparableReloadListener.reloadNow(server.m_129889_(), data);
            AddReloadListenerEvent reload = new AddReloadListenerEvent();
            MinecraftForge.EVENT_BUS.post(reload);
            for (PreparableReloadListener listener : reload.getListeners()) PreparableReloadListener.reloadNow(listener, data);
            say("data loaded: " + reload.getListeners().size() + " reload listeners");
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
            say("commands registered: " + server.m_129892_().m_82094_().getRoot().getChildren().stream().map(c -> "/" + c.getName()).toList());
            List<ResourceKey<Level>> dimensions = new ArrayList<>();
            // Levels come only from this list: the key added first, plus one key for each JSON
            // file under a dimension folder in the classpath data, so data/x/dimension/y.json
            // gives x:y. A vanilla default world always has the Nether and the End as well.
            dimensions.add(Level.f_46428_);
            String folder = "dimension";
            for (ResourceLocation file : data.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).keySet()) {
                String path = file.m_135815_();
                dimensions.add(ResourceKey.m_135785_(Registries.f_256858_,
                        new ResourceLocation(file.m_135827_(), path.substring(folder.length() + 1, path.length() - 5))));
            }
            for (ResourceKey<Level> key : dimensions) {
                ServerLevel level = new ServerLevel(server, key);
                server.addLevel(level);
                MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
            }
            say("levels: " + dimensions.stream().map(k -> k.m_135782_().toString()).toList());
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
            say("server starting");
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            say("server started");

            // --- one player logs in, and the client joins the world ---
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
            ServerLevel overworld = server.m_129783_();
            player = new ServerPlayer(server, overworld, profile);
            player.gatherCapabilities();
            // The player always starts at 0.5, 64, 0.5 facing yaw 0 and pitch 0, unlike vanilla,
            // which uses the world's spawn point or the player's saved position.
            player.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
            IntegratedConnection.setLocalPlayer(() -> player);
            ServerPlayer.setMessageListener((p, m) -> {
                if (p == player) client.showMessage(m.text(), m.overlay());
            });
            server.m_6846_().addPlayer(player);
            overworld.m_7967_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            say("player " + PLAYER_NAME + " logged in to " + overworld.m_46472_().m_135782_());

            ClientPacketListener connection = new ClientPacketListener();
            connection.setLineSink(this::run);
            client.setConnection(connection);
            ClientLevel clientLevel = new ClientLevel(overworld.m_46472_());
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(clientLevel));
            clientLevel.loadChunks(overworld);
            localPlayer = new LocalPlayer(client, clientLevel, connection, profile);
            localPlayer.m_20234_(player.m_19879_());
            localPlayer.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
            playerSent = player.m_20182_();
            NetworkHooks.setScreenOpener((p, menu, title, extra) -> {
                if (p == player) MenuScreens.openScreen(menu.type(), menu, client, localPlayer.m_150109_(), title);
            });
            client.joinWorld(clientLevel, localPlayer);
            // A menu button click reaches the server player's open menu, as the button-click packet does.
            client.f_91072_.setMenuButtonHandler((containerId, buttonId) -> {
                net.minecraft.world.inventory.AbstractContainerMenu open = player.f_36096_;
                if (open != null && open.f_38840_ == containerId && open.m_6875_(player) && open.m_6366_(player, buttonId)) open.m_38946_();
            });
            // Single-player's respawn on a dimension change: the client takes a level of the new dimension, the local player where
            // the server put it. Highest priority, so the client has followed before the mod's listeners send it anything.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, PlayerEvent.PlayerChangedDimensionEvent.class, e -> {
                if (e.getEntity() == player) followDimension(e.getTo());
            });
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
            say("client joined the world; client commands: " + clientCommands.getRoot().getChildren().stream().map(c -> "/" + c.getName()).toList());
            tick(20);
            say("ticked 20 times");
        }

        /** Runs one typed line as the player: a client command, a server command (op level 4), or chat. Answers the command's feedback. */
        public List<CommandSourceStack.Feedback> run(String line) {
            if (!line.startsWith("/")) {
                Component message = Component.m_237113_("<" + PLAYER_NAME + "> " + line);
                ServerChatEvent chat = new ServerChatEvent(player, line, message);
                if (!MinecraftForge.EVENT_BUS.post(chat)) server.m_6846_().m_240416_(chat.getMessage(), false);
                return List.of();
            }
            String first = line.substring(1).split(" ", 2)[0];
            CommandSourceStack source;
            if (clientCommands.getRoot().getChild(first) != null) {
                CommandSource output = new CommandSource() {
                    @Override public void m_213846_(Component message) { client.showMessage(message, false); }
                    @Override public boolean m_6999_() { return true; }
                    @Override public boolean m_7028_() { return true; }
                };
                source = new CommandSourceStack(output, localPlayer.m_20182_(), new Vec2(localPlayer.m_146909_(), localPlayer.m_146908_()),
                        null, 4, PLAYER_NAME, localPlayer.m_5446_(), null, localPlayer);
                try {
                    clientCommands.execute(line.substring(1), source);
                } catch (Exception e) {
                    source.m_81352_(Component.m_237113_(e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            } else {
                // Server commands always run at permission level 4 here, whereas single-player
                // gives the host that level only when cheats are allowed.
                source = CommandSourceStack.forPlayer(player, player, 4);
                server.m_129892_().m_230957_(source, line);
            }
            return source.feedback();
        }

        /** Passes n game ticks: the server (its levels, the player among their entities), then the client, one frame each. */
        public void tick(int n) {
            for (int i = 0; i < n; i++) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, server));
                for (ServerLevel level : server.m_129785_()) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
                    level.tick();
                    MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
                }
                server.tickServer();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, server));
                sendToClient();
                client.tickClient();
                // Exactly one frame is rendered per tick, with a fixed partial tick of 1.0, while
                // the real client renders frames independently of ticks with partial ticks between
                // 0 and 1.
                client.renderFrame(1.0F);
            }
        }

        /**
         * Runs the @GameTest methods of the mod's @GameTestHolder classes one after another, each with its template
         * placed at an origin of its own in the overworld, ticking until it succeeds, throws or passes its timeout.
         * Prints a line a test and a summary; answers how many failed.
         */
        public int runGameTests() {
            ClassLoader loader = Launcher.class.getClassLoader();
            List<Method> tests = new ArrayList<>();
            for (String name : classNames) {
                Class<?> cls;
                try {
                    cls = Class.forName(name, false, loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    continue;
                }
                if (cls.getAnnotation(GameTestHolder.class) == null) continue;
                for (Method method : cls.getDeclaredMethods()) if (method.getAnnotation(GameTest.class) != null) tests.add(method);
            }
            tests.sort(Comparator.comparing((Method m) -> m.getAnnotation(GameTest.class).m_177043_())
                    .thenComparing(m -> m.getDeclaringClass().getName()).thenComparing(Method::getName));
            int failed = 0;
            for (int i = 0; i < tests.size(); i++) {
                Method method = tests.get(i);
                String name = method.getDeclaringClass().getSimpleName() + "." + method.getName();
                // Tests run one at a time, each at its own origin 128 blocks further along x (the
                // first at x 128, the second at x 256). Vanilla's game-test runner instead places
                // a batch's tests in a grid and ticks them together.
                String failure = runGameTest(method, new BlockPos(GAME_TEST_SPACING * (i + 1), 64, 0));
                if (failure != null) failed++;
                System.out.println("[gametest] " + name + (failure == null ? " passed" : " failed: " + failure));
            }
            System.out.println("[gametest] " + tests.size() + " tests: " + (tests.size() - failed) + " passed, " + failed + " failed");
            return failed;
        }

        /** One game test at origin: its template placed, the method called, then ticks. Answers null when it succeeded, else why not. */
        private String runGameTest(Method method, BlockPos origin) {
            GameTest test = method.getAnnotation(GameTest.class);
            Class<?> holder = method.getDeclaringClass();
            PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                    ? method.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
            String template = (prefix == null || prefix.value() ? holder.getSimpleName().toLowerCase(Locale.ROOT) + "." : "") + test.m_177046_();
            ResourceLocation id = new ResourceLocation(holder.getAnnotation(GameTestHolder.class).value(), template);
            ServerLevel level = server.m_129783_();
            try {
                StructureTemplate structure = server.m_236738_().m_230407_(id)
                        .orElseThrow(() -> new GameTestAssertException("no structure template " + id));
                // The template is placed straight at the origin, without the structure block that
                // vanilla's game-test setup puts beside each test.
                structure.m_230328_(level, origin, origin, new StructurePlaceSettings(), level.m_213780_(), 2);
                GameTestHelper helper = new GameTestHelper(level, origin);
                method.invoke(null, helper);
                for (int ticks = 0; !helper.succeeded(); ticks++) {
                    if (ticks >= test.m_177042_()) throw new GameTestAssertException("did not succeed within " + test.m_177042_() + " ticks");
                    tick(1);
                    helper.tick();
                }
                return null;
            } catch (InvocationTargetException e) {
                return describe(e.getCause());
            } catch (Throwable e) {
                return describe(e);
            }
        }

        private static String describe(Throwable thrown) {
            return thrown instanceof GameTestAssertException ? thrown.getMessage() : thrown.toString();
        }

        /** What the server's packets tell the client each tick: the changed blocks and the entities near the player, and the player's place after a server-side move. */
        private void sendToClient() {
            if (client.f_91073_ == null) return;
            client.f_91073_.takeBlockChanges(player.m_9236_());
            // Every server entity within the one fixed range around the player gets a client copy,
            // where vanilla gives each entity type its own tracking range.
            client.f_91073_.trackEntities(player.m_9236_(), player, TRACKING_RANGE);
            if (!player.m_20182_().equals(playerSent)) {
                playerSent = player.m_20182_();
                localPlayer.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            }
        }

        /** The client respawns into a new ClientLevel of the dimension (LevelEvent.Load for it), the local player at the server player's place. */
        private void followDimension(ResourceKey<Level> dimension) {
            ClientLevel level = new ClientLevel(dimension);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
            level.loadChunks(server.m_129880_(dimension));
            localPlayer.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            playerSent = player.m_20182_();
            client.respawn(level);
        }

        /** Leaves the world and stops the server (logout, stopping, levels unloaded, stopped). */
        public void stop() {
            if (stopped) return;
            stopped = true;
            client.leaveWorld();
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.m_6846_().removePlayer(player);
            player.m_9236_().removeEntity(player);
            for (ServerLevel level : server.m_129785_()) {
                level.save();
                MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            }
            server.halt();
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            ServerLifecycleHooks.setCurrentServer(null);
            say("server stopped");
        }

        private void buildCreativeTabs(EventBus modBus) {
            MappedRegistry<CreativeModeTab> tabs = BuiltInRegistries.byKey(Registries.f_279569_);
            for (ResourceKey<CreativeModeTab> key : List.of(CreativeModeTabs.f_256731_, CreativeModeTabs.f_256776_, CreativeModeTabs.f_256791_,
                    CreativeModeTabs.f_256797_, CreativeModeTabs.f_256869_, CreativeModeTabs.f_256968_)) {
                if (!tabs.m_7804_(key.m_135782_())) tabs.registerValue(key.m_135782_(), CreativeModeTab.builder().m_257652_());
            }
            int entries = 0;
            for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : tabs.m_6579_()) {
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab.getValue(), tab.getKey(), true);
                modBus.post(event);
                entries += event.entries().size();
            }
            say("creative tabs built: " + tabs.m_6579_().size() + " tabs, " + entries + " entries");
        }

        private void registerClient(EventBus modBus) {
            modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            client.m_91290_().createRenderers();
            client.m_167982_().createRenderers();
            modBus.post(new EntityRenderersEvent.AddLayers());
            say("renderers: " + client.m_91290_().renderers().size() + " entity, " + client.m_167982_().renderers().size() + " block entity");
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            modBus.post(keys);
            modBus.post(new RegisterGuiOverlaysEvent());
            modBus.post(new RegisterParticleProvidersEvent(client.f_91061_));
            RegisterShadersEvent shaders = new RegisterShadersEvent(client.m_91098_());
            modBus.post(shaders);
            for (Pair<ShaderInstance, java.util.function.Consumer<ShaderInstance>> shader : shaders.shaders()) shader.getSecond().accept(shader.getFirst());
            modBus.post(new RegisterColorHandlersEvent.Block(client.m_91298_()));
            modBus.post(new RegisterColorHandlersEvent.Item(client.itemColors(), client.m_91298_()));
            modBus.post(new RegisterDimensionSpecialEffectsEvent(dimensionEffects));
            RegisterClientReloadListenersEvent reloads = new RegisterClientReloadListenersEvent();
            modBus.post(reloads);
            for (PreparableReloadListener listener : reloads.listeners()) PreparableReloadListener.reloadNow(listener, client.m_91098_());
            ModelEvent.RegisterAdditional models = new ModelEvent.RegisterAdditional();
            modBus.post(models);
            say("client registrations: " + keys.mappings().size() + " key mappings, " + GuiOverlayManager.getOverlays().size() + " gui overlays, "
                    + shaders.shaders().size() + " shaders, " + dimensionEffects.size() + " dimension effects, "
                    + reloads.listeners().size() + " reload listeners, " + models.models().size() + " additional models");
        }
    }

    /** The first [[mods]] entry's modId. */
    private static String readModId(URL toml) {
        try (var in = toml.openStream()) {
            // Takes the first line anywhere in the text shaped like modId = "…", found by a
            // regular expression; Forge reads mods.toml as TOML and takes modId from the [[mods]]
            // table.
            Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("no modId in " + toml);
            return m.group(1);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + toml, e);
        }
    }

    /** The classpath root (directory or jar) a META-INF/mods.toml was found in. */
    private static Path rootOf(URL toml) {
        String s = toml.toString();
        try {
            if (s.startsWith("jar:")) return Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI());
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (Exception e) {
            throw new IllegalStateException("cannot locate the mod root of " + s, e);
        }
    }

    private static Class<?> findModClass(String modId, List<String> classNames, ClassLoader loader) {
        for (String name : classNames) {
            try {
                Mod mod = Class.forName(name, false, loader).getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) return Class.forName(name, true, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: not the mod class
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class among the mod's " + classNames.size() + " classes");
    }
}

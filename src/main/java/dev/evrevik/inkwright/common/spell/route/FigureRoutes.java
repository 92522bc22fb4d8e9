package dev.evrevik.inkwright.common.spell.route;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * The route catalogue: for every figure, its main route, optional second route and optional
 * group, and for every route whether it is built. Loaded from the "figure_routes" data directory.
 */
public final class FigureRoutes extends SimpleJsonResourceReloadListener {

    public record Entry(String main, @Nullable String second) {
        /** True when the route is this figure's main route or its second. */
        public boolean on(String route) {
            // A figure with no second route has a null second, and equals(null) is false, so it
            // matches only its main route. A null route argument throws here.
            return route.equals(main) || route.equals(second);
        }
    }

    /**
     * Each map is only ever replaced whole by a reload and never changed in place. The volatile
     * write lets readers on other threads see the new map.
     */
    private static volatile Map<ResourceLocation, Entry> figures = Map.of();
    private static volatile Map<String, Boolean> routes = Map.of();
    private static volatile Map<ResourceLocation, String> groups = Map.of();

    public FigureRoutes() {
        super(new Gson(), "figure_routes");
    }

    /**
     * This is an immutable map, so callers cannot change the catalogue through it.
     */
    public static Map<ResourceLocation, Entry> figures() {
        return figures;
    }

    public static Map<String, Boolean> routes() {
        return routes;
    }

    /** The group a figure belongs to, or null if it names none. */
    @Nullable
    public static String groupOf(ResourceLocation id) {
        return groups.get(id);
    }

    /** True for a route when the catalogue marks it BUILT; an unknown or unbuilt route is not. */
    public static boolean built(@Nullable String route) {
        // The null check is needed because a map built by Map.of or Map.copyOf throws on a null
        // key instead of returning the default.
        return route != null && routes.getOrDefault(route, false);
    }

    /** Every figure the predicate selects. */
    public static List<ResourceLocation> matching(java.util.function.Predicate<Entry> which) {
        List<ResourceLocation> out = new ArrayList<>();
        // The result follows the map's iteration order, which Map.copyOf leaves unspecified, so it
        // need not match file order.
        figures.forEach((id, e) -> { if (which.test(e)) out.add(id); });
        return out;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        Map<ResourceLocation, Entry> nextFigures = new LinkedHashMap<>();
        Map<String, Boolean> nextRoutes = new LinkedHashMap<>();
        Map<ResourceLocation, String> nextGroups = new LinkedHashMap<>();
        files.values().forEach(element -> {
            JsonObject root = element.getAsJsonObject();
            for (var e : GsonHelper.m_13841_(root, "routes", new JsonObject()).entrySet()) {
                // BUILT wins across files: a route is built if any file marks it built.
                boolean built = GsonHelper.m_13855_(e.getValue().getAsJsonObject(), "built", false);
                // Example: a file marking the route false and another marking it true give true,
                // in either order.
                nextRoutes.merge(e.getKey(), built, Boolean::logicalOr);
            }
            for (var e : GsonHelper.m_13841_(root, "figures", new JsonObject()).entrySet()) {
                JsonObject f = e.getValue().getAsJsonObject();
                // Unlike routes, a later file replaces an earlier file's entry for the same figure
                // outright.
                nextFigures.put(FigurePick.idOf(e.getKey()), new Entry(
                    GsonHelper.m_13906_(f, "main"),
                    f.has("second") ? GsonHelper.m_13906_(f, "second") : null));
                // A later file with no "group" leaves an earlier file's group for that figure in
                // place.
                if (f.has("group")) {
                    nextGroups.put(FigurePick.idOf(e.getKey()), GsonHelper.m_13906_(f, "group"));
                }
            }
        });
        // Everything is parsed into locals first, so a malformed file throws before any field
        // changes and the previous catalogue stays live.
        figures = Map.copyOf(nextFigures);
        routes = Map.copyOf(nextRoutes);
        groups = Map.copyOf(nextGroups);
    }

    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "inkwright")
    public static final class RouteReload {
        private RouteReload() {
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onAddReloadListeners(net.minecraftforge.event.AddReloadListenerEvent event) {
            // A new instance is fine because the catalogue lives in static fields shared by every
            // instance.
            event.addListener(new FigureRoutes());
        }
    }
}

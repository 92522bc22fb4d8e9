package dev.evrevik.inkwright.common.vfx;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * The baked models a VFX node may name: every {@code .json} under
 * {@code assets/inkwright/models/vfx} in the mod's own file, by its path there without the
 * extension ({@code models/vfx/shard/long.json} is {@code shard/long}).
 *
 * <p>This is common code: a node is checked against the names wherever it is read, so the list
 * comes from the mod file and not from the client's resource manager. The client registers each
 * model for baking and fetches it by {@link Model#location()}.
 */
public final class VfxModels {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** One named model and where the model manager knows it. */
	public record Model(String name, ResourceLocation location) {}

	/** Read once, on first ask, sorted by name. */
	private static volatile Map<String, Model> MODELS;

	private VfxModels() {}

	/** Whether a model of this name ships. */
	public static boolean has(String name) {
		return models().containsKey(name);
	}

	/** Every shipped name, sorted. */
	public static List<String> names() {
		return List.copyOf(models().keySet());
	}

	/** The model of this name, or null when none ships. */
	@Nullable
	public static Model of(String name) {
		return name == null ? null : models().get(name);
	}

	/** Every shipped model, sorted by name. */
	public static Iterable<Model> all() {
		return models().values();
	}

	private static Map<String, Model> models() {
		Map<String, Model> got = MODELS;
		if (got == null) {
			got = Collections.unmodifiableMap(scan());
			MODELS = got;
		}
		return got;
	}

	private static Map<String, Model> scan() {
		Map<String, Model> found = new LinkedHashMap<>();
		List<String> names = new ArrayList<>();
		try {
			var file = ModList.get().getModFileById("inkwright");
			if (file == null) return found;
			Path root = file.getFile().findResource("assets", "inkwright", "models", "vfx");
			if (!Files.isDirectory(root)) return found;
			try (Stream<Path> walk = Files.walk(root)) {
				walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
						.forEach(p -> {
							// The separator is the file system's own, so it is turned to '/'.
							String rel = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/");
							names.add(rel.substring(0, rel.length() - ".json".length()));
						});
			}
		} catch (IOException | RuntimeException unread) {
			// Without the list no node may name a model, which the node reader reports by name.
			LOGGER.warn("Inkwright: the VFX models could not be listed: {}", unread.toString());
		}
		Collections.sort(names);
		for (String name : names) {
			found.put(name, new Model(name, new ResourceLocation("inkwright", "vfx/" + name)));
		}
		return found;
	}
}

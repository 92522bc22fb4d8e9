package dev.evrevik.inkwright.common.vfx;

/**
 * A VFX node or track refused as malformed.
 *
 * <p>Like {@code MobFormatException}, it carries where in the JSON the fault lies and a reason, so
 * whoever wrote the effect can read what to fix. It is unchecked, because the record readers that
 * throw it declare nothing.
 */
public final class VfxFormatException extends RuntimeException {

	public VfxFormatException(String path, String message) {
		// A path "render.model" puts "render.model: " before the reason; none leaves it bare.
		super((path == null || path.isEmpty() ? "" : path + ": ") + message);
	}
}

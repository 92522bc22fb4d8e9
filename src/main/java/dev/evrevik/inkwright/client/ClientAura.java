package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.aura.AuraSelf;

/**
 * This client's own aura, as last received from the server. The gates the meters draw are
 * evaluated here against that copy.
 */
public final class ClientAura {
	private static float practice;
	private static int selfCharge;
	/** Blade state from the server: 1 drawn as a blade, 2 out as a spear. */
	private static int blade;
	/** The game tick ({@code Level#getGameTime}) the burst comes ready at, derived from the
	 * remaining cooldown the server sent and read against the level's clock. */
	private static long burstReadyAt;

	private ClientAura() {}

	public static void accept(float level, int charge, int burstCooldownTicks, int bladeState) {
		practice = level;
		selfCharge = charge;
		blade = bladeState;
		// Stored as an absolute game tick so burstCooldown counts down without further packets. A
		// negative cooldown is clamped to ready now.
		burstReadyAt = now() + Math.max(0, burstCooldownTicks);
	}

	/**
	 * Resets the blade state and burst cooldown to 0.
	 */
	public static void accept(float level, int charge) {
		accept(level, charge, 0, 0);
	}

	private static long now() {
		var mc = net.minecraft.client.Minecraft.m_91087_();
		return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
	}

	public static float practice() { return practice; }

	public static float control() {
		return AuraSelf.controlOf(practice);
	}

	public static boolean reached(AuraSelf.Rung rung) {
		return switch (rung) {
			// These rungs are reached regardless of control.
			case STICK, KINDS -> true;
			default -> control() >= rung.gate();
		};
	}

	@org.jetbrains.annotations.Nullable
	public static AuraSelf.Rung nextRung() {
		return AuraSelf.Rung.next(control());
	}

	public static int selfCharge() { return selfCharge; }

	/** The charge scaled down by 100. */
	public static float selfStrength() { return selfCharge / 100.0F; }

	public static boolean isCoated() { return selfCharge > 0; }

	/** Seconds the coat lasts at the current drain interval, rounded. */
	public static int coatSecondsLeft() {
		// Charge times the drain interval gives ticks, and dividing by 20 gives seconds. For
		// example, charge 100 at interval 4 gives 400 ticks, which is 20.
		return Math.round(selfCharge * AuraSelf.drainIntervalOf(control()) / 20.0F);
	}

	public static int burstCooldown() {
		// Clamped at 0 before narrowing, so a past ready tick reads 0.
		return (int) Math.max(0L, burstReadyAt - now());
	}

	/** The blade is drawn and the coat still holds charge. */
	public static boolean bladeDrawn() {
		return blade == 1 && isCoated();
	}

	/** The spear is out and the coat still holds charge. */
	public static boolean spearOut() {
		return blade == 2 && isCoated();
	}

	/** The keybind gate for throwing: a drawn blade and enough control. */
	public static boolean mayThrowSpear() {
		// The control gates rise from 0.92 for senses to 0.94 for armour to 0.96 for throwing.
		return bladeDrawn() && control() >= 0.96F;
	}

	/** Senses: current charge and enough control. */
	public static boolean senses() {
		return isCoated() && control() >= 0.92F;
	}

	public static double senseReach() { return AuraSelf.senseReachOf(control()); }

	/** Senses strength: the charge strength while senses hold, otherwise 0. */
	public static float senseStrength() {
		return senses() ? selfStrength() : 0.0F;
	}

	/** The armour gate, client-side: charge and enough control. */
	public static boolean armoured() {
		return isCoated() && control() >= 0.94F;
	}

	/** The visibility stage from the last accepted charge (0 when the gate can't hold it). */
	public static int armourStage() {
		return armoured() ? AuraSelf.armourStageOf(selfCharge) : 0;
	}

	/** Resets everything, e.g. on disconnect. */
	public static void forget() { practice = 0; selfCharge = 0; blade = 0; burstReadyAt = 0L; }
}

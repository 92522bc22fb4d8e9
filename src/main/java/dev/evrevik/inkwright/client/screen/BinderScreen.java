/*
 * Runs the client-side binder book: the left page lists six leaf slots and the right page shows
 * the chosen leaf, or a drawing surface when that leaf is blank. The layout method sets the page
 * geometry and the eight circular fields. Mouse press, drag and release collect a live line, and
 * file() stores it in the field it fits. Enter sends the filed strokes as a LayLeafPacket, and the
 * figure stays on screen while it dries. The buttons under the right page are rebuilt from a key
 * string each tick, so changes to slot state from the server show up without reopening the screen.
 * Page turns clear all unsent strokes.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.binder.BinderInput;
import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.Leaf;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.BinderActionPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.LayLeafPacket;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.Proviso;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The Binder screen: the binder's leaves as rows down the left page,
 * and on the right either the chosen laid leaf or a blank drawing
 * surface (the figure field, three rune tiles, four proviso tiles).
 */
public final class BinderScreen extends Screen {
	/**
	 * Stroke limits: filed strokes are resampled to SEND_POINTS points, lines with fewer than
	 * MIN_POINTS raw points are dropped, and MIN_LENGTH is measured in field-radius units, so at a
	 * radius of 80 px it equals 6.4 px.
	 */
	private static final int SEND_POINTS = 32;
	private static final int MIN_POINTS = 4;
	private static final float MIN_LENGTH = 0.08F;
	private static final int RUNE_SLOTS = 3;
	private static final int PROVISO_SLOTS = 4;
	/**
	 * Durations in milliseconds of InkSelect.clock(): the page-curl animation and the fade of the
	 * last wet stroke.
	 */
	private static final float TURN_MS = 100F;
	private static final float DRY_MS = 1000F;

	private static final int COLOR_FIELD = 0x5C4A4034;
	private static final int COLOR_RUNE_FIELD = 0x8C34405C;
	private static final int COLOR_RUNE_WASH = 0x124A6A9A;
	private static final int COLOR_INK = 0xFF34201A;
	private static final int COLOR_RUNE_INK = 0xFF141E36;
	private static final int COLOR_PROVISO_FIELD = 0x8C545A64;
	private static final int COLOR_PROVISO_WASH = 0x14707680;
	private static final int COLOR_PROVISO_INK = 0xFF2A2E36;
	private static final int STEEL = 0xFF545A64;
	private static final int TEXT = 0xFF3A2A20;
	private static final int MUTED = 0xFF7A6448;
	private static final int RIBBON_LAID = 0xFF8A1E22;
	private static final int RIBBON_BLANK = 0xFFC9B48C;
	private static final int RIBBON_BLOTTED = 0xFF3A2620;

	private final InteractionHand hand;
	/**
	 * Lays out the six left-page row boxes and paints the highlight. Its first argument is an RGB
	 * colour.
	 */
	private final InkSelect rows = new InkSelect(0x5A3A20, 52);
	/**
	 * Index of the shown slot, kept in 0..5 by choose(). The slot itself may be missing if the
	 * binder has fewer slots.
	 */
	private int chosen;
	/**
	 * Bounds of the open book and the x of the spine, all set by the layout method. Everything
	 * left of the spine counts as the chooser and everything right of it as the drawing page.
	 */
	private int x0;
	private int y0;
	private int x1;
	private int y1;
	private int spine;

	/** Field discs: [0] the leaf field, [1..3] rune tiles, [4..7] proviso tiles. */
	private final List<int[]> fields = new ArrayList<>();
	/** Filed strokes per field (the figure is field 0). */
	private final List<List<Stroke>> strokes = new ArrayList<>();
	/** Line being drawn (canvas px); strokes[] holds files only. */
	private final List<double[]> live = new ArrayList<>();
	/**
	 * True only between a left press that started a line on a drawable page and its release.
	 */
	private boolean drawing;
	/**
	 * Wall-clock time of the last scratch sound, used to limit that sound to one every 160 ms.
	 */
	private long lastScratch;

	/** What was just sent and is still drying on the field. */
	@Nullable
	private List<Stroke> drying;
	/**
	 * Page the drying figure belongs to; turning away from it ends the drying display.
	 */
	private int dryingSlot = -1;
	private long dryingAt;

	/**
	 * Clock time of the last page turn. It stays -1 until the first turn, so no curl is drawn on
	 * open.
	 */
	private long turnedAt = -1;
	private boolean turnLeft;
	/**
	 * Key of the slot the buttons were last built for. Setting it to "" forces rebuild() to
	 * rebuild them on its next call.
	 */
	private String builtFor = "";

	private BinderScreen(InteractionHand hand) {
		super(Component.m_237115_("screen.inkwright.binder"));
		this.hand = hand;
	}

	public static void open(InteractionHand hand) {
		Minecraft mc = Minecraft.m_91087_();
		// Opens nothing unless the hand actually holds a binder.
		if (mc.f_91074_ == null || !Binders.isBinder(mc.f_91074_.m_21120_(hand))) {
			return;
		}
		BinderScreen screen = new BinderScreen(hand);
		// Open at the marked leaf, else the first laid, else the first blank.
		List<Binders.Slot> slots = Binders.slots(mc.f_91074_.m_21120_(hand));
		int pick = -1;
		// If several slots somehow carry the marked id, the last one wins because the loop does
		// not stop at the first match.
		if (BinderInput.marked() != null) {
			for (Binders.Slot s : slots) {
				if (s.leaf() != null && BinderInput.marked().equals(s.leaf().id())) {
					pick = s.index();
				}
			}
		}
		// Pass 0 looks for the first LAID slot and pass 1 for the first BLANK one. The loop stops
		// once pick is set. If nothing matches, pick stays -1 and Math.max turns it into slot 0.
		for (int pass = 0; pass < 2 && pick < 0; pass++) {
			for (Binders.Slot s : slots) {
				if (pick < 0
						&& s.state() == (pass == 0 ? Binders.State.LAID : Binders.State.BLANK)) {
					pick = s.index();
				}
			}
		}
		screen.chosen = Math.max(0, pick);
		mc.m_91152_(screen);
		mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.0F, 0.6F));
	}

	private ItemStack binder() {
		Minecraft mc = Minecraft.m_91087_();
		// Returns the empty stack when there is no player, so slots() then has nothing to list.
		return mc.f_91074_ == null ? ItemStack.f_41583_ : mc.f_91074_.m_21120_(hand);
	}

	private List<Binders.Slot> slots() {
		return Binders.slots(binder());
	}

	@Nullable
	private Binders.Slot slot() {
		List<Binders.Slot> slots = slots();
		// Null when the chosen index is past the binder's slot list, which callers treat as
		// "nothing to show".
		return chosen < slots.size() ? slots.get(chosen) : null;
	}

	private long now() {
		Minecraft mc = Minecraft.m_91087_();
		// World game time, used for leaf freshness. This differs from InkSelect.clock(), which
		// drives animations.
		return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
	}

	@Override
	protected void m_7856_() {
		// Example: on a 480x300 window, w = 440 and h = 250. The page width is then 220, cx is the
		// middle of the right page, and the figure radius r = max(40, 125-26) = 99.
		int w = Math.min(this.f_96543_ - 24, 440);
		int h = Math.min(this.f_96544_ - 40, 250);
		this.x0 = (this.f_96543_ - w) / 2;
		this.y0 = (this.f_96544_ - h) / 2;
		this.x1 = this.x0 + w;
		this.y1 = this.y0 + h;
		this.spine = this.x0 + w / 2;

		this.drawing = false;
		this.live.clear();

		// Field geometry: the figure, a ring of rune tiles, a diamond
		// of proviso tiles.
		this.fields.clear();
		int pageW = this.x1 - this.spine;
		int cx = this.spine + pageW / 2;
		int cy = this.y0 + h / 2 - 6;
		// The figure is centred 6 px above the right page's middle. Its radius leaves a 26 px
		// margin but never drops below 40.
		int r = Math.max(40, Math.min(pageW, h) / 2 - 26);
		this.fields.add(new int[]{cx, cy, r});
		// With r = 99, the rune tiles sit round(45.54) = 46 px from the centre and every tile gets
		// radius max(10, round(19.8)) = 20.
		int orbit = Math.round(r * 0.46F);
		int rr = Math.max(10, Math.round(r * 0.2F));
		for (int i = 0; i < RUNE_SLOTS; i++) {
			// Angles -90, 30 and 150 degrees put the rune tiles at the top, lower right and lower
			// left, inside the figure field.
			double a = Math.toRadians(-90 + 360.0 * i / RUNE_SLOTS);
			this.fields.add(new int[]{cx + (int) Math.round(Math.cos(a) * orbit),
					cy + (int) Math.round(Math.sin(a) * orbit), rr});
		}
		for (int i = 0; i < PROVISO_SLOTS; i++) {
			// The proviso tiles sit on the figure's rim at top, right, bottom and left, so each
			// one overlaps the figure's edge.
			double a = Math.toRadians(-90 + 90.0 * i);
			this.fields.add(new int[]{cx + (int) Math.round(Math.cos(a) * r),
					cy + (int) Math.round(Math.sin(a) * r), rr});
		}
		// The stroke lists are created once and keep their contents when layout is redone; only
		// the geometry in fields is replaced.
		if (this.strokes.isEmpty()) {
			for (int i = 0; i < this.fields.size(); i++) {
				this.strokes.add(new ArrayList<>());
			}
		}
		this.builtFor = "";
		rebuild();
	}

	private void rebuild() {
		Binders.Slot slot = this.slot();
		// The key combines index, state and leaf id. A page turn, a server-side state change or a
		// new leaf id therefore each rebuild the buttons, while other ticks return early.
		String key = this.chosen + ":" + (slot == null ? "none" : slot.state().name())
				+ ":" + (slot != null && slot.leaf() != null ? slot.leaf().id() : "");
		if (key.equals(this.builtFor)) {
			return;
		}
		this.builtFor = key;
		m_169413_();
		if (slot == null) {
			return;
		}
		// Action buttons for the chosen leaf, in a row under the right page.
		int bw = Math.min(64, (this.x1 - this.spine - 24) / 3);
		int by = this.y1 - 24;
		int bx = this.spine + (this.x1 - this.spine - bw * 3 - 8) / 2;
		Leaf leaf = slot.leaf();
		switch (slot.state()) {
			case LAID -> {
				// Mark, tear and scrape use hold buttons, so a single click does not trigger them.
				m_142416_(WroughtUi.holdButton(bx, by, bw, 16, Component.m_237115_("screen.inkwright.binder.mark"),
						() -> {
							BinderInput.mark(leaf.id());
							this.builtFor = ""; // paint the new marking
						}));
				m_142416_(WroughtUi.holdButton(bx + bw + 4, by, bw, 16, Component.m_237115_("screen.inkwright.binder.tear"),
						() -> act(BinderActionPacket.Action.TEAR, slot.index(), leaf)));
				m_142416_(WroughtUi.holdButton(bx + 2 * (bw + 4), by, bw, 16, Component.m_237115_("screen.inkwright.binder.scrape"),
						() -> act(BinderActionPacket.Action.SCRAPE, slot.index(), leaf)));
			}
			case BLOTTED -> {
				// A blotted leaf offers only scrape, placed in the middle button position.
				m_142416_(WroughtUi.holdButton(bx + bw + 4, by, bw, 16, Component.m_237115_("screen.inkwright.binder.scrape"),
						() -> act(BinderActionPacket.Action.SCRAPE, slot.index(), leaf)));
			}
			case EMPTY -> {
				// Bind is offered only when the other hand holds the one accepted item or a stack
				// that Binders.leafOf recognises as a leaf.
				if (otherHandBinds()) {
					m_142416_(WroughtUi.button(bx + bw + 4, by, bw, 16, Component.m_237115_("screen.inkwright.binder.bind"),
							b -> act(BinderActionPacket.Action.BIND, slot.index(), null)));
				}
			}
			default -> {}
		}
	}

	private boolean otherHandBinds() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return false;
		}
		ItemStack other = mc.f_91074_.m_21120_(
				hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
		return other.m_150930_(Items.f_42516_) || Binders.leafOf(other) != null;
	}

	private void act(BinderActionPacket.Action action, int index, @Nullable Leaf leaf) {
		InkwrightNetwork.sendToServer(new BinderActionPacket(this.hand, action, index,
				leaf == null ? Util.f_137441_ : leaf.id()));
		Minecraft.m_91087_().m_91106_()
				.m_120367_(SimpleSoundInstance.m_119755_(action == BinderActionPacket.Action.SCRAPE
						? SoundEvents.f_276624_ : SoundEvents.f_11713_,
						action == BinderActionPacket.Action.SCRAPE ? 1.2F : 0.8F, 0.6F));
		// Forces the next tick's rebuild() to redraw the buttons, because the server's reply may
		// change the slot.
		this.builtFor = "";
	}

	private int rowHeight() {
		// The book height minus a 24 px margin is split into six equal rows. Example: h = 250
		// gives rh = 37.
		return (this.y1 - this.y0 - 24) / 6;
	}

	private int rowAt(double x, double y) {
		int rh = rowHeight();
		int top = this.y0 + 14;
		// The hit area starts 10 px left of the book, so the ribbons are clickable too, and stops
		// 6 px before the spine.
		if (x < this.x0 - 10 || x >= this.spine - 6 || y < top || y >= top + rh * 6) {
			return -1;
		}
		// Example: with rh = 37, a click 80 px below top gives row 2.
		return (int) ((y - top) / rh);
	}

	// --- reading ------------------------------------------------------

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public void m_86600_() {
		rebuild();
	}

	private void choose(int index) {
		// The clamp is fixed at six rows, not slots.size(), so a binder with fewer slots can show
		// an empty index and slot() then returns null.
		index = Mth.m_14045_(index, 0, 5);
		if (index == this.chosen) {
			return;
		}
		// turnLeft records the direction of the curl animation: true when moving to a later slot.
		this.turnLeft = index > this.chosen;
		this.chosen = index;
		this.turnedAt = InkSelect.clock();
		this.live.clear();
		this.drawing = false;
		// Unsent strokes belong to the page being left, so they are dropped on every turn.
		for (List<Stroke> list : this.strokes) {
			list.clear();
		}
		this.rows.focusKey(index);
		rebuild();
		Minecraft.m_91087_().m_91106_()
				.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.1F, 0.55F));
	}

	@Override
	public boolean m_6050_(double x, double y, double delta) {
		if (x < this.spine && delta != 0) {
			// Scrolling down (negative delta) moves to the next slot, but only while the pointer
			// is over the left page.
			choose(this.chosen + (delta < 0 ? 1 : -1));
			return true;
		}
		return super.m_6050_(x, y, delta);
	}

	private boolean drawable() {
		Binders.Slot slot = this.slot();
		// Drawing is blocked while a laid figure is still drying, so it cannot mix with the next
		// figure.
		return slot != null && slot.state() == Binders.State.BLANK && this.drying == null;
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		// Row clicks are checked before the widgets, then the widgets get the click, and only an
		// unclaimed left click on the right page starts a line.
		if (button == 0 && x < this.spine) {
			int row = rowAt(x, y);
			if (row >= 0) {
				InkSelect.quill();
				choose(row);
				return true;
			}
		}
		if (super.m_6375_(x, y, button)) {
			return true;
		}
		if (button == 0 && x >= this.spine && this.drawable()) {
			this.drawing = true;
			this.live.clear();
			this.live.add(new double[]{x, y});
			return true;
		}
		return false;
	}

	@Override
	public boolean m_7979_(double x, double y, int button, double dx, double dy) {
		if (this.drawing && button == 0) {
			double[] last = this.live.get(this.live.size() - 1);
			// A point is added only after more than 1.5 px of Manhattan movement, which keeps
			// near-duplicate points out of the line.
			if (Math.abs(x - last[0]) + Math.abs(y - last[1]) > 1.5) {
				this.live.add(new double[]{x, y});
				long now = System.currentTimeMillis();
				if (now - this.lastScratch > 160L) {
					this.lastScratch = now;
					Minecraft.m_91087_().m_91106_()
							.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12493_, 1.9F, 0.05F));
				}
			}
			return true;
		}
		return super.m_7979_(x, y, button, dx, dy);
	}

	@Override
	public boolean m_6348_(double x, double y, int button) {
		if (this.drawing && button == 0) {
			this.drawing = false;
			// The line is filed before live is cleared, because file() reads the points from live.
			file();
			this.live.clear();
			return true;
		}
		return super.m_6348_(x, y, button);
	}

	/** Files the finished line into the first rune or proviso tile that
	    holds all of it, else into the figure field if it started there;
	    the stroke is stored in that field's unit space. */
	private void file() {
		// Presses with fewer than MIN_POINTS recorded points, such as clicks or tiny jiggles, are
		// not filed.
		if (this.live.size() < MIN_POINTS) {
			return;
		}
		int index = -1;
		// Tiles are tried in index order, runes then provisos, before the figure. A short line
		// drawn entirely within a rune tile is therefore filed to that tile, even though the tile
		// lies inside the figure field.
		for (int i = 1; i < this.fields.size() && index < 0; i++) {
			if (holds(this.fields.get(i))) {
				index = i;
			}
		}
		// The figure only requires the line's first point to be inside, so a line may run off its
		// edge.
		if (index < 0 && inside(this.fields.get(0), this.live.get(0)[0], this.live.get(0)[1])) {
			index = 0;
		}
		if (index < 0) {
			return;
		}
		int[] f = this.fields.get(index);
		float[] xy = new float[this.live.size() * 2];
		for (int i = 0; i < this.live.size(); i++) {
			// Points become offsets from the field centre divided by its radius. Example: centre
			// (300,120), radius 80, point (340,120) gives (0.5, 0).
			xy[i * 2] = (float) ((this.live.get(i)[0] - f[0]) / f[2]);
			xy[i * 2 + 1] = (float) ((this.live.get(i)[1] - f[1]) / f[2]);
		}
		Stroke s = Stroke.polyline(xy);
		// Lines shorter than MIN_LENGTH in unit space are discarded; longer ones are stored
		// resampled to SEND_POINTS points.
		if (s.length() >= MIN_LENGTH) {
			this.strokes.get(index).add(s.resample(SEND_POINTS));
		}
	}

	private boolean holds(int[] f) {
		for (double[] p : this.live) {
			if (!inside(f, p[0], p[1])) {
				return false;
			}
		}
		return true;
	}

	private boolean inside(int[] f, double x, double y) {
		double dx = x - f[0];
		double dy = y - f[1];
		// The disc test includes the rim and compares squared distances, so no square root is
		// needed.
		return dx * dx + dy * dy <= (double) f[2] * f[2];
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// Enter lays the drawing.
		if (drawable() && (key == 257 || key == 335)) {
			lay();
			return true;
		}
		// Backspace drops the last stroke of the highest field that has any.
		if (drawable() && key == 259) {
			// Fields are searched from the highest index down, so proviso marks are undone before
			// rune marks and rune marks before the figure.
			for (int i = this.strokes.size() - 1; i >= 0; i--) {
				List<Stroke> list = this.strokes.get(i);
				if (!list.isEmpty()) {
					list.remove(list.size() - 1);
					return true;
				}
			}
			// Backspace is consumed on a drawable page even when there is nothing to remove.
			return true;
		}
		// Up/Down turn the page.
		if (key == 265 || key == 264) {
			choose(this.chosen + (key == 264 ? 1 : -1));
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}

	/** Sends the figure with the non-empty rune and proviso tiles, and
	    keeps the figure on the page while it dries. */
	private void lay() {
		List<Stroke> figure = this.strokes.get(0);
		// Nothing is sent until the figure field holds at least one stroke. This also guarantees
		// that drying is never empty.
		if (figure.isEmpty()) {
			return;
		}
		List<List<Stroke>> marks = new ArrayList<>();
		// Only tiles with strokes are sent, so the lists carry no tile positions. Strokes in rune
		// tiles 1 and 3 arrive as two entries, the same as tiles 1 and 2.
		for (int i = 1; i <= RUNE_SLOTS; i++) {
			if (!this.strokes.get(i).isEmpty()) {
				marks.add(List.copyOf(this.strokes.get(i)));
			}
		}
		List<List<Stroke>> provisos = new ArrayList<>();
		for (int i = 1 + RUNE_SLOTS; i < this.strokes.size(); i++) {
			if (!this.strokes.get(i).isEmpty()) {
				provisos.add(List.copyOf(this.strokes.get(i)));
			}
		}
		// The lists are copied so that the clear below cannot change what was sent or what stays
		// on screen.
		InkwrightNetwork.sendToServer(new LayLeafPacket(this.hand, this.chosen, List.copyOf(figure), marks, provisos));
		this.drying = List.copyOf(figure);
		this.dryingSlot = this.chosen;
		this.dryingAt = InkSelect.clock();
		for (List<Stroke> list : this.strokes) {
			list.clear();
		}
		InkSelect.quill();
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		m_280273_(g);
		List<Binders.Slot> slots = slots();
		long ms = InkSelect.clock();
		long now = now();
		Binders.Slot slot = slot();

		// Stop showing the drying figure once the leaf is laid, the page
		// changes, or it times out.
		if (this.drying != null && (ms - this.dryingAt > 4000F
				|| slot == null || this.dryingSlot != this.chosen
				|| slot.state() == Binders.State.LAID && ms - this.dryingAt > DRY_MS)) {
			this.drying = null;
		}

		int rh = rowHeight();
		int top = this.y0 + 14;

		g.m_286007_(() -> {
			g.m_280509_(this.x0 - 6, this.y0 - 6, this.x1 + 6, this.y1 + 6, 0xFF4A2C1C);
			g.m_280509_(this.x0 - 4, this.y0 - 4, this.x1 + 4, this.y1 + 4, 0xFF5C3824);
			int lw = (this.spine - this.x0) / 2;
			int rw = (this.x1 - this.spine) / 2;
			int ph = (this.y1 - this.y0) / 2;
			Weft.page(g, this.x0 + lw, this.y0 + ph, lw - 1, ph);
			Weft.page(g, this.spine + rw, this.y0 + ph, rw - 1, ph);
			// The gutter.
			g.m_280509_(this.spine - 1, this.y0, this.spine + 1, this.y1, 0x40000000);
			// Ribbons for every filled slot; the chosen one sticks out further.
			for (int i = 0; i < slots.size(); i++) {
				Binders.State state = slots.get(i).state();
				if (state != Binders.State.EMPTY) {
					int c = state == Binders.State.LAID ? RIBBON_LAID
							: state == Binders.State.BLOTTED ? RIBBON_BLOTTED : RIBBON_BLANK;
					int ry = top + i * rh + rh / 2 - 3;
					// The chosen slot's ribbon reaches 12 px past the book's edge, the others 7
					// px.
					int out = i == this.chosen ? 12 : 7;
					g.m_280509_(this.x0 - out, ry, this.x0 + 2, ry + 6, c);
					g.m_280509_(this.x0 - out, ry + 5, this.x0 + 2, ry + 6, 0x40000000);
				}
			}
		});

		this.rows.begin(mouseX, mouseY);
		// All six row boxes are registered even when the binder has fewer slots, so the highlight
		// can land on an empty index.
		for (int i = 0; i < 6; i++) {
			this.rows.row(i, this.x0 + 6, top + i * rh, this.spine - 8, top + (i + 1) * rh);
		}
		this.rows.paint(g, this.chosen);
		for (int i = 0; i < slots.size(); i++) {
			row(g, slots.get(i), this.x0 + 6, top + i * rh, this.spine - 8, rh, now, ms);
		}

		rightPage(g, slot, now, ms, mouseX, mouseY);

		// Curls the page for TURN_MS after a turn. Example: 50 ms after turning, t = 0.5.
		if (this.turnedAt >= 0) {
			float t = (ms - this.turnedAt) / TURN_MS;
			if (t < 1F) {
				g.m_286007_(() -> LeafPage.curl(g, this.x0, this.spine, this.x1, this.y0, this.y1, t,
						this.turnLeft));
			}
		}
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	/** One chooser row: a thumbnail of the leaf's figure, its name, its
	    provisos and a freshness bar. */
	private void row(GuiGraphics g, Binders.Slot slot, int x, int y, int x1, int rh,
			long now, long ms) {
		// Thumbnail radius: with rh = 37 it is max(6, 15) = 15.
		int mr = Math.max(6, rh / 2 - 3);
		float mx = x + 4 + mr;
		float my = y + rh / 2F;
		Leaf leaf = slot.leaf();
		int colour = TEXT;
		Component name;
		switch (slot.state()) {
			case EMPTY -> { name = Component.m_237115_("screen.inkwright.binder.empty"); colour = MUTED; }
			case BLANK -> { name = Component.m_237115_("screen.inkwright.binder.blank"); colour = MUTED; }
			default -> {
				Spell spell = leaf == null ? null : leaf.spell();
				name = spell == null ? Component.m_237113_("?") : Component.m_237115_(spell.translationKey());
			}
		}
		if (leaf != null) {
			// Freshness depends on world time, so the bar and ink colour change as the world clock
			// advances.
			float fresh = leaf.freshness(now);
			g.m_286007_(() -> {
				if (slot.state() == Binders.State.BLOTTED) {
					LeafPage.figure(g, leaf.strokes(), mx, my, mr, LeafPage.inkFor(0F), 0.4F);
					// Seeding the blot from the leaf id keeps each leaf's blot the same from frame
					// to frame.
					LeafPage.blot(g, mx, my, mr * 0.9F, 1F, leaf.id().getLeastSignificantBits());
				} else {
					LeafPage.figure(g, leaf.strokes(), mx, my, mr, LeafPage.inkFor(fresh), 0.55F);
				}
			});
			int barX = x1 - 22;
			g.m_280509_(barX, y + rh / 2 + 4, barX + 18, y + rh / 2 + 5, 0x30000000);
			// The bar is 18 px at full freshness. Example: fresh 0.4 gives round(7.2) = 7 px in
			// the darker red, which is used at or below 0.5.
			g.m_280509_(barX, y + rh / 2 + 4, barX + Math.round(18 * fresh), y + rh / 2 + 5,
					fresh > 0.5F ? 0xFF5A4630 : 0xFF8A3A24);
		} else if (slot.state() == Binders.State.EMPTY) {
			g.m_280509_(Math.round(mx - mr * 0.7F), Math.round(my - mr * 0.8F), Math.round(mx - mr * 0.5F),
					Math.round(my + mr * 0.8F), 0x50705038);
		}
		int tx = Math.round(mx + mr + 6F);
		g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(name.getString(), x1 - tx - 24),
				tx, y + rh / 2 - (leaf == null || leaf.provisos().isEmpty() ? 4 : 8), colour, false);
		if (leaf != null && !leaf.provisos().isEmpty()) {
			StringBuilder marks = new StringBuilder();
			for (Proviso p : leaf.provisos()) {
				if (marks.length() > 0) {
					marks.append(" / ");
				}
				marks.append(p.name().toLowerCase(Locale.ROOT).replace('_', ' '));
			}
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(tx, y + rh / 2F + 2F, 0F);
			g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
			// The text is drawn at 0.75 scale, so the width limit is divided by 0.75 to fill the
			// same screen space.
			g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(marks.toString(), Math.round((x1 - tx - 24) / 0.75F)),
					0, 0, STEEL, false);
			g.m_280168_().m_85849_();
		}
	}

	private void rightPage(GuiGraphics g, @Nullable Binders.Slot slot, long now, long ms,
			int mouseX, int mouseY) {
		int[] f = this.fields.get(0);
		if (slot == null) {
			return;
		}
		// While drying, all strokes except the last are drawn in dry ink. The last one blends from
		// the wet colour toward the paper colour as alpha falls to 0 over DRY_MS, so it is gone at
		// t = 1.
		if (this.drying != null) {
			float t = Mth.m_14036_((ms - this.dryingAt) / DRY_MS, 0F, 1F);
			List<Stroke> kept = this.drying.subList(0, Math.max(0, this.drying.size() - 1));
			Stroke last = this.drying.get(this.drying.size() - 1);
			g.m_286007_(() -> {
				LeafPage.figure(g, kept, f[0], f[1], f[2], LeafPage.inkFor(1F), 1F);
				if (t < 1F) { // the last stroke fades from wet to dry ink
					LeafPage.figure(g, List.of(last), f[0], f[1], f[2],
							LeafPage.alpha(LeafPage.mix(0x34201A, 0xC8B89A, t), 1F - t), 1F);
				}
			});
			return;
		}
		switch (slot.state()) {
			case LAID, BLOTTED -> laid(g, slot, now, ms);
			case EMPTY -> g.m_280653_(this.f_96547_, Component.m_237115_("screen.inkwright.binder.empty.hint"),
					f[0], f[1], MUTED);
			case BLANK -> surface(g, mouseX, mouseY);
			default -> {}
		}
	}

	/** The blank drawing surface: washed and bordered fields, the filed
	    strokes, the line being drawn and the nib under the cursor. */
	private void surface(GuiGraphics g, int mouseX, int mouseY) {
		g.m_286007_(() -> {
			for (int i = 0; i < this.fields.size(); i++) {
				int[] f = this.fields.get(i);
				if (i == 0) {
					// Each field's fill level grows with its stroke count and is full from four
					// strokes on.
					Weft.field(g, f[0], f[1], f[2], COLOR_FIELD, Math.min(1F, this.strokes.get(0).size() / 4F));
				} else if (i <= RUNE_SLOTS) {
					Weft.wash(g, f[0], f[1], f[2], COLOR_RUNE_WASH);
					Weft.field(g, f[0], f[1], f[2], COLOR_RUNE_FIELD,
							Math.min(1F, this.strokes.get(i).size() / 4F));
				} else {
					Weft.wash(g, f[0], f[1], f[2], COLOR_PROVISO_WASH);
					Weft.field(g, f[0], f[1], f[2], COLOR_PROVISO_FIELD,
							Math.min(1F, this.strokes.get(i).size() / 4F));
				}
			}
			for (int i = 0; i < this.strokes.size(); i++) {
				int[] f = this.fields.get(i);
				// Each stroke group is drawn in its field's own ink and scaled back from unit
				// space by that field's centre and radius.
				int c = i == 0 ? COLOR_INK : i <= RUNE_SLOTS ? COLOR_RUNE_INK : COLOR_PROVISO_INK;
				LeafPage.figure(g, this.strokes.get(i), f[0], f[1], f[2], c, 1F);
			}
			// The line being drawn.
			for (int i = 1; i < this.live.size(); i++) {
				double[] a = this.live.get(i - 1);
				double[] b = this.live.get(i);
				Weft.wet(g, (float) a[0], (float) a[1], (float) b[0], (float) b[1], COLOR_INK);
			}
			// The nib is drawn only over the right page, where lines can start.
			if (mouseX >= this.spine) {
				Weft.nib(g, mouseX, mouseY, COLOR_INK);
			}
		});
		g.m_280653_(this.f_96547_, Component.m_237115_("screen.inkwright.binder.lay.hint"),
				(this.spine + this.x1) / 2, this.y1 - 14, MUTED);
	}

	/** A laid or blotted leaf: its figure, the spell name, the mark
	    badge, the quote or blotted line, and its amplifiers. */
	private void laid(GuiGraphics g, Binders.Slot slot, long now, long ms) {
		Leaf leaf = slot.leaf();
		if (leaf == null) {
			return;
		}
		int[] f = this.fields.get(0);
		// A laid figure is drawn at 82 percent of the field radius and 4 px higher, which leaves
		// room for the text lines below.
		int r = Math.round(f[2] * 0.82F);
		int cy = f[1] - 4;
		float fresh = leaf.freshness(now);
		boolean blotted = slot.state() == Binders.State.BLOTTED;

		g.m_286007_(() -> {
			if (!blotted) {
				LeafPage.glow(g, leaf.strokes(), f[0], cy, r, ms, fresh);
			}
			LeafPage.figure(g, leaf.strokes(), f[0], cy, r, LeafPage.inkFor(blotted ? 0F : fresh), 1F);
			if (blotted) {
				LeafPage.blot(g, f[0], cy, r * 0.8F, 1F, leaf.id().getLeastSignificantBits());
			}
		});

		Spell spell = leaf.spell();
		int px = (this.spine + this.x1) / 2;
		int ty = this.y0 + 8;
		g.m_280653_(this.f_96547_, spell == null ? Component.m_237113_("?") : Component.m_237115_(spell.translationKey()),
				px, ty, TEXT);
		if (BinderInput.marked() != null && BinderInput.marked().equals(leaf.id())) {
			g.m_280614_(this.f_96547_, Component.m_237115_("screen.inkwright.binder.marked"),
					this.x1 - 46, ty, RIBBON_LAID, false);
		}
		Component line;
		if (blotted) {
			line = Component.m_237115_("screen.inkwright.binder.blotted");
		} else {
			// The quote is rounded to a whole number. The fading label also shows the percentage:
			// freshness 0.734 shows as 73.
			int cost = Math.round(Binders.quote(leaf, now));
			line = Component.m_237110_(fresh >= 0.999F ? "screen.inkwright.binder.quote.fresh"
					: "screen.inkwright.binder.quote.fading", cost, Math.round(fresh * 100F));
		}
		g.m_280653_(this.f_96547_, line, px, this.y1 - 38, MUTED);
		if (!leaf.amplifiers().isEmpty()) {
			StringBuilder s = new StringBuilder();
			for (Amplifier a : leaf.amplifiers()) {
				if (s.length() > 0) {
					s.append(", ");
				}
				s.append(a.name().toLowerCase(Locale.ROOT).replace('_', ' '));
			}
			g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(s.toString(), this.x1 - this.spine - 12),
					this.spine + 6, ty + 11, COLOR_RUNE_INK, false);
		}
	}

	// --- test hooks ----------------------------------------------------

	public int[] figureField() {
		// Returns a copy so callers cannot change the layout.
		return this.fields.get(0).clone();
	}

	public int[] rowCentre(int index) {
		int rh = rowHeight();
		// Returns the middle of the left page's width and the vertical middle of the given row.
		return new int[]{(this.x0 + this.spine) / 2, this.y0 + 14 + index * rh + rh / 2};
	}

	/** Replays a unit-space stroke on the figure field as mouse input. */
	public void drawStroke(Stroke unit) {
		// Maps unit points back to pixels, the inverse of file(), and replays them as press, drags
		// and release. Drag points closer than the 1.5 px threshold are dropped exactly as for
		// real input.
		int[] f = this.fields.get(0);
		this.m_6375_(f[0] + unit.x(0) * f[2], f[1] + unit.y(0) * f[2], 0);
		for (int i = 1; i < unit.size(); i++) {
			this.m_7979_(f[0] + unit.x(i) * f[2], f[1] + unit.y(i) * f[2], 0, 0, 0);
		}
		this.m_6348_(f[0] + unit.x(unit.size() - 1) * f[2], f[1] + unit.y(unit.size() - 1) * f[2], 0);
	}

	public int chosen() {
		return this.chosen;
	}

	public void chooseForProbe(int index) {
		choose(index);
	}

	/** Clears every tile's marks and any line being drawn. */
	public void clearForProbe() {
		for (List<Stroke> list : this.strokes) {
			list.clear();
		}
		this.live.clear();
		this.drawing = false;
	}

}

/*
 * Runs the server side of a small smithing minigame: choose a weapon kind, load weft and ichor,
 * heat the metal, land eight strikes on the beat, then finish to get the weapon. All shared state
 * sits in an eight-value ContainerData synced to the client: 0 kind, 1 phase, 2 strikes, 3 heat, 4
 * beat, 5 target, 6 status code, 7 score. Button ids arrive through m_6366_ and move the phase
 * from MATERIALS to FORGING (HEAT), to QUENCH after the required strikes, and back to MATERIALS
 * (FINISH). update() derives beat and heat from world time since the last heat, and runs before
 * every button and every broadcast.
 */
package dev.evrevik.inkwright.common.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Server truth for the miniature smithing beat. */
public final class ForgeMenu extends AbstractContainerMenu {
    /**
     * Phase values stored in data index 1.
     */
    public static final int MATERIALS = 0;
    public static final int FORGING = 1;
    public static final int QUENCH = 2;
    public static final int REQUIRED_HITS = 8;
    public static final int MIN_HEAT = 30;
    /**
     * Also the minimum gap in ticks between strike attempts and the heat lost per successful hit.
     */
    public static final int GOOD_WINDOW = 8;
    public static final int PERFECT_WINDOW = 3;

    /**
     * Button ids accepted by m_6366_.
     */
    public static final int PREVIOUS = 0;
    public static final int NEXT = 1;
    public static final int HEAT = 2;
    public static final int REHEAT = 3;
    public static final int FINISH = 4;
    public static final int STRIKE = 10;

    public final BlockPos pos;
    private final Player player;
    private final ContainerLevelAccess access;
    /**
     * The two input slots; whatever is left in them is handed back to the player when the menu
     * closes.
     */
    private final SimpleContainer input = new SimpleContainer(2);
    public final ContainerData data = new SimpleContainerData(8);
    /**
     * Game time of the last heat, from which beat, heat and beat passes are measured.
     */
    private long started;
    /**
     * Starts far in the past so the first strike always clears the rate limit.
     */
    private long lastStrike = -100;
    private long lastTick = -1;
    /**
     * Index of the 40-tick pass that last produced a hit; -1 means none yet.
     */
    private long lastHitPass = -1;
    private int strikes;
    private int score;
    private int heatSpent;
    private boolean closed;

    public ForgeMenu(int id, Inventory inventory, BlockPos pos) {
        super(HephaestusContent.MENU.get(), id);
        this.pos = pos;
        this.player = inventory.f_35978_;
        this.access = ContainerLevelAccess.m_39289_(player.m_9236_(), pos);
        m_38897_(new Slot(input, 0, 22, 106) { @Override public boolean m_5857_(ItemStack stack) { return phase() == MATERIALS && stack.m_150930_(HephaestusContent.WEFT.get()); } @Override public boolean m_8010_(Player player) { return phase() == MATERIALS; } });
        m_38897_(new Slot(input, 1, 64, 106) { @Override public boolean m_5857_(ItemStack stack) { return phase() == MATERIALS && stack.m_150930_(HephaestusContent.ICHOR.get()); } @Override public boolean m_8010_(Player player) { return phase() == MATERIALS; } });
        // Player inventory rows become menu slots 2 to 28 and the hotbar 29 to 37, the range that
        // quick-move uses.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) m_38897_(new Slot(inventory, x + y * 9 + 9, 77 + x * 18, 153 + y * 18));
        for (int x = 0; x < 9; x++) m_38897_(new Slot(inventory, x, 77 + x * 18, 211));
        m_38884_(data);
    }

    /**
     * floorMod wraps any stored value into range, so -1 selects the last kind.
     */
    public ForgedWeaponKind kind() { return ForgedWeaponKind.values()[Math.floorMod(data.m_6413_(0), ForgedWeaponKind.values().length)]; }
    @Override public boolean m_6875_(Player sender) { return !closed && m_38889_(access, sender, HephaestusContent.ANVIL.get()); }
    public int phase() { return data.m_6413_(1); }
    public int beat() { return data.m_6413_(4); }
    public int target() { return data.m_6413_(5); }
    /**
     * Gives a target from 0 to 4; for kind 1 at strike 2, (3 + 4) mod 5 = 2.
     */
    public static int targetFor(int kind, int strike) { return Math.floorMod(kind * 3 + strike * 2, 5); }
    /**
     * A triangle wave over 80 ticks: it rises from 0 to 40 and falls back, so elapsed 50 gives 30,
     * and the sweet spot of 20 is passed once in every 40-tick pass.
     */
    public static int beatAt(long elapsed) { int cycle = Math.floorMod(elapsed, 80); return cycle <= 40 ? cycle : 80 - cycle; }
    public boolean ingredients() { return input.m_8020_(0).m_150930_(HephaestusContent.WEFT.get()) && input.m_8020_(0).m_41613_() >= kind().weft
        && input.m_8020_(1).m_150930_(HephaestusContent.ICHOR.get()) && input.m_8020_(1).m_41613_() >= kind().ichor; }

    /**
     * Only the server recomputes, and only while forging.
     */
    private void update() {
        if (player.m_9236_().f_46443_ || phase() != FORGING || closed) return;
        long now = player.m_9236_().m_46467_();
        // Recompute the beat and heat at most once per game tick.
        if (now == lastTick) return;
        lastTick = now;
        data.m_8050_(4, beatAt(now - started));
        // Heat falls one point per 16 ticks plus what hits spent; after 320 ticks and two hits it
        // is 100 - 16 - 20 = 64.
        data.m_8050_(3, Math.max(0, 100 - heatSpent - (int) ((now - started) / 16)));
        if (data.m_6413_(3) < MIN_HEAT) data.m_8050_(6, 3);
    }

    /**
     * Refreshes the derived values first so the sync sends current beat and heat.
     */
    @Override public void m_38946_() { update(); super.m_38946_(); }

    @Override
    public boolean m_6366_(Player sender, int id) {
        // Only the menu's owner, alive, on the server and with a valid menu may press buttons.
        if (sender != player || sender.m_9236_().f_46443_ || !sender.m_6084_() || !m_6875_(sender)) return false;
        update();
        if (id == PREVIOUS || id == NEXT) {
            if (phase() != MATERIALS) return false;
            data.m_8050_(0, Math.floorMod(data.m_6413_(0) + (id == PREVIOUS ? -1 : 1), ForgedWeaponKind.values().length));
            data.m_8050_(6, 0);
            return true;
        }
        if (id == HEAT) {
            if (phase() != MATERIALS || !ingredients()) return false;
            // Starts a fresh run: count and score reset, the first target is set, and heat()
            // restarts the clock.
            score = 0; strikes = 0; data.m_8050_(1, FORGING); data.m_8050_(2, 0); data.m_8050_(7, 0); data.m_8050_(5, targetFor(data.m_6413_(0), 0)); heat(); return true;
        }
        if (id == REHEAT) {
            // Reheating is allowed only at 70 heat or below; it restores heat to 100 but keeps
            // strikes and score.
            if (phase() != FORGING || data.m_6413_(3) > 70) return false;
            heat(); return true;
        }
        if (id == FINISH) {
            // Finishing needs all eight strikes and the materials still present, since they are
            // only consumed here.
            if (phase() != QUENCH || strikes != REQUIRED_HITS || !ingredients()) return false;
            ForgedWeaponKind kind = kind(); input.m_7407_(0, kind.weft); input.m_7407_(1, kind.ichor);
            give(new ItemStack(Items.f_42590_, kind.ichor));
            // Quality comes from the score of eight hits (8 to 16): 14 or more gives 2, 10 to 13
            // gives 1; six perfect and two good hits make 14.
            ItemStack stack = new ItemStack(HephaestusContent.WEAPONS.get(kind).get()); stack.m_41784_().m_128405_("ForgeQuality", score >= 14 ? 2 : score >= 10 ? 1 : 0); give(stack);
            data.m_8050_(1, MATERIALS); data.m_8050_(6, 4); sound(SoundEvents.f_11937_, 1.1F);
            if (sender.m_9236_() instanceof ServerLevel server) {
                WeaponVfx.play(server, "forge_quench", Vec3.m_82512_(pos).m_82520_(0, 0.6, 0), Vec3.f_82478_, 1.0F);
            }
            m_38946_(); return true;
        }
        // Any id not handled above except a strike during forging is rejected.
        if (id != STRIKE || phase() != FORGING || !ingredients()) return false;
        long now = sender.m_9236_().m_46467_(); long pass = (now - started) / 40;
        // Strikes are rate-limited and at most one can hit per beat pass.
        if (now - lastStrike < GOOD_WINDOW || pass == lastHitPass) return false; lastStrike = now;
        // Distance from the sweet spot; a beat of 17 gives error 3, a perfect hit.
        int error = Math.abs(beat() - 20);
        // A miss or cold metal only sets status 3 (too cold) or 2 (off beat) and plays a sound;
        // nothing is counted.
        if (error > GOOD_WINDOW || data.m_6413_(3) < MIN_HEAT) { data.m_8050_(6, data.m_6413_(3) < MIN_HEAT ? 3 : 2); sound(SoundEvents.f_11668_, 0.5F); return true; }
        // A hit records its pass, scores 2 if perfect or 1 if good, costs 8 heat at once and sets
        // the next target.
        lastHitPass = pass; score += error <= PERFECT_WINDOW ? 2 : 1; strikes++; heatSpent += GOOD_WINDOW; data.m_8050_(3, Math.max(0, data.m_6413_(3) - GOOD_WINDOW)); data.m_8050_(2, strikes); data.m_8050_(7, score); data.m_8050_(6, error <= PERFECT_WINDOW ? 5 : 1); data.m_8050_(5, targetFor(data.m_6413_(0), strikes)); sound(SoundEvents.f_11671_, 1.1F);
        if (sender.m_9236_() instanceof ServerLevel server) {
            WeaponVfx.impact(server, Vec3.m_82512_(pos).m_82520_(0, 0.6, 0), new Vec3(0, 1, 0));
        }
        // The eighth hit ends forging and moves to quench.
        if (strikes == REQUIRED_HITS) { data.m_8050_(1, QUENCH); data.m_8050_(6, 6); }
        m_38946_(); return true;
    }

    private void heat() {
        // Clearing lastTick and lastHitPass lets the next update recompute at once and lets the
        // new run hit in its first pass.
        started = player.m_9236_().m_46467_(); lastTick = -1L; lastHitPass = -1L; heatSpent = 0; data.m_8050_(3, 100); data.m_8050_(4, 0); data.m_8050_(6, 0); sound(SoundEvents.f_11874_, 0.8F);
        if (player.m_9236_() instanceof ServerLevel server) {
            WeaponVfx.play(server, "forge_heat", Vec3.m_82512_(pos).m_82520_(0, 0.6, 0), Vec3.f_82478_, 1.0F);
        }
    }
    private void sound(SoundEvent sound, float pitch) { player.m_9236_().m_5594_(null, pos, sound, SoundSource.BLOCKS, 0.8F, pitch); }
    /**
     * Stacks that do not fit in the inventory are dropped at the player.
     */
    private void give(ItemStack stack) { if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false); }

    @Override
    public ItemStack m_7648_(Player sender, int index) {
        // Shift-clicking works only during the materials phase, matching the input slots' own
        // rules.
        if (closed || sender != player || index < 0 || index >= f_38839_.size() || phase() != MATERIALS) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Input slots empty into the player slots 2 to 37, searched from the end; from the
        // inventory, weft goes only to slot 0 and ichor only to slot 1, and anything else stays.
        boolean moved = index < 2 ? m_38903_(stack, 2, 38, true) : stack.m_150930_(HephaestusContent.WEFT.get()) ? m_38903_(stack, 0, 1, false)
            : stack.m_150930_(HephaestusContent.ICHOR.get()) && m_38903_(stack, 1, 2, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        slot.m_142406_(sender, stack);
        return copy;
    }

    /**
     * Marking the menu closed makes it invalid for further buttons, and on the server the input
     * items are returned.
     */
    @Override public void m_6877_(Player sender) { super.m_6877_(sender); closed = true; if (!sender.m_9236_().f_46443_) m_150411_(sender, input); }
}

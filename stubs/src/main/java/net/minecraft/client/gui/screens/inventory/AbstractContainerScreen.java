// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what Inkwright uses; not the real class. Holds its menu and slots; drawing does nothing.
package net.minecraft.client.gui.screens.inventory;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Unlike the game, a frame here draws no slots, items, slot highlight or tooltip: it only calls
 * the background hook, the base screen and the label hook shifted to the panel corner. A click on
 * a slot passes on just its index, button and shift state, with no dragging or cursor-stack
 * handling.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected final T f_97732_;
    protected int f_97735_;
    protected int f_97736_;
    @Nullable
    protected Slot f_97734_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    @Override
    public T getMenu() {
        return f_97732_;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        f_97734_ = slotAt(mouseX, mouseY);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) {
        double localX = mouseX - f_97735_;
        double localY = mouseY - f_97736_;
        return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        Slot slot = slotAt(mouseX, mouseY);
        if (slot == null || f_96541_ == null) return false;
        boolean quickMove = m_96638_();
        int index = f_97732_.f_38839_.indexOf(slot);
        var gameMode = f_96541_.f_91072_;
        if (gameMode != null && gameMode.slotClickHandler() != null) {
            gameMode.slotClickHandler().slotClicked(f_97732_.f_38840_, index, button, quickMove);
        } else if (quickMove && f_96541_.f_91074_ != null) {
            f_97732_.m_7648_(f_96541_.f_91074_, index);
        }
        return true;
    }

    @Nullable
    private Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) {
            if (m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) return slot;
        }
        return null;
    }

    @Override
    public void m_86600_() {
        m_181908_();
    }

    protected void m_181908_() {
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.containerClosed(f_97732_);
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

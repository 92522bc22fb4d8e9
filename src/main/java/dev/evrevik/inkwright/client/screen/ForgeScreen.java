/*
 * Client screen for the forge menu, walking one weapon through three phases read from the menu:
 * choosing a weapon and adding materials, striking a hot billet, then quenching. Every button,
 * Space press and click on the timing area becomes a numbered menu button click sent through the
 * game mode. Display state comes from synced menu data: slot 2 is the hit count out of eight, slot
 * 3 is heat from 0 to 100, and slot 6 is a status code for the message lines. Button labels and
 * enablement are recomputed every tick and every frame, so they follow the latest synced values.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.forge.ForgeMenu;
import dev.evrevik.inkwright.common.forge.HephaestusContent;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The Hephaestus forge: pick a weapon, add materials, heat the billet, hammer it on the beat, then quench. */
public final class ForgeScreen extends AbstractContainerScreen<ForgeMenu> {
    private static final int TEXT = 0xFFE9E0CF, MUTED = 0xFFB3B9B6, GOLD = 0xFFF2CE7D;
    private Button previous, next, primary, reheat;
    /**
     * lastProgress is the last hit count seen; hammerAge counts ticks since it last rose and
     * starts at 20, so no hammer is drawn on opening (the swing shows only below 9).
     */
    private int lastProgress, hammerAge = 20;
    /**
     * Guards against key repeat, so holding Space strikes once.
     */
    private boolean spaceHeld;
    /**
     * Eased copy of the menu's beat, so the timing marker glides instead of jumping between synced
     * values.
     */
    private float shownBeat;
    public ForgeScreen(ForgeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The 316 by 238 panel matches the corner rivets drawn at offsets 306 and 228.
        f_97726_ = 316;
        f_97727_ = 238;
    }
    @Override protected void m_7856_() {
        // The superclass init must run first, because it computes the panel's left and top, which
        // button() adds to every offset.
        super.m_7856_(); previous = button("<", 11, 67, 18, b -> send(0));
        next = button(">", 74, 67, 18, b -> send(1));
        primary = button("Heat billet", 105, 121, 122, b -> mainAction());
        // Syncing here makes labels and enablement correct before the first tick.
        reheat = button("Reheat", 233, 121, 70, b -> send(3)); syncButtons();
    }
    private Button button(String s, int x, int y, int w, Button.OnPress p) {
        return m_142416_(new Button(f_97735_ + x, f_97736_ + y, w, 18, Component.m_237113_(s), p, Supplier::get) {
            @Override public void m_87963_(GuiGraphics g, int mx, int my, float a) {
                // Fill is lighter only when hovered and active; a gold top-left edge and an
                // underline mark the hovered button.
                boolean hot = m_198029_() && f_93623_; bevel(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), f_93623_ ? hot ? 0xFF354A48 : 0xFF292C2B : 0xFF272C2D, hot ? GOLD : 0xFF66502F, 0xFF10191B);
                if (hot) g.m_280509_(m_252754_()+3,m_252907_()+m_93694_()-2,m_252754_()+m_5711_()-3,m_252907_()+m_93694_()-1,0xFF72D2D7);
                g.m_280653_(f_96547_, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + 5, f_93623_ ? TEXT : 0xFF777B76);
            }
        });
    }
    // Menu button ids: 0/1 previous/next weapon, 2 heat, 3 reheat, 4 quench, 10 strike.
    private void send(int action) { if (f_96541_ != null && f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, action); }
    /**
     * Phase 1 sends strike (10), phase 2 quench (4), anything else heat (2); gating on primary's
     * active flag makes Space and canvas clicks obey the same rules as the button.
     */
    private void mainAction() { if (primary.f_93623_) send(f_97732_.phase() == 1 ? 10 : f_97732_.phase() == 2 ? 4 : 2); }
    private void syncButtons() { previous.f_93623_ = next.f_93623_ = f_97732_.phase() == 0;
        primary.m_93666_(Component.m_237113_(f_97732_.phase() == 1 ? "Strike [Space]" : f_97732_.phase() == 2 ? "Quench & finish" : "Heat billet"));
        // In phase 1 Strike needs heat of at least 30 and Reheat needs heat of at most 70, so at
        // heat 25 only Reheat works; in phase 0 the main button needs materials.
        primary.f_93623_ = f_97732_.phase() == 0 ? f_97732_.ingredients() : f_97732_.phase() == 2 || f_97732_.data.m_6413_(3) >= 30; reheat.f_93623_ = f_97732_.phase() == 1 && f_97732_.data.m_6413_(3) <= 70; }
    /**
     * Only a rising hit count restarts the hammer swing; a drop just updates lastProgress.
     */
    @Override protected void m_181908_() { super.m_181908_(); hammerAge++; if (f_97732_.data.m_6413_(2) != lastProgress) { if (f_97732_.data.m_6413_(2) > lastProgress) hammerAge = 0; lastProgress = f_97732_.data.m_6413_(2); } syncButtons(); }

    /**
     * Dark full rectangle, then a light one a pixel short on the right and bottom, then the fill
     * inset a pixel on all sides, giving light top-left and dark bottom-right edges.
     */
    private static void bevel(GuiGraphics g,int x,int y,int w,int h,int fill,int light,int dark){g.m_280509_(x,y,x+w,y+h,dark);g.m_280509_(x,y,x+w-1,y+h-1,light);g.m_280509_(x+1,y+1,x+w-1,y+h-1,fill);} private void inset(GuiGraphics g,int x,int y,int w,int h){WroughtUi.well(g,f_97735_+x,f_97736_+y,w,h);} @Override protected void m_7286_(GuiGraphics g,float a,int mouseX,int mouseY){int x=f_97735_,y=f_97736_,p=f_97732_.phase();
    WroughtUi.frame(g,x,y,f_97726_,f_97727_); WroughtUi.header(g,f_96547_,Component.m_237113_("Hephaestus Forge"),x+8,y+5,f_97726_-16); String[]steps={"1  Materials","2  Hammer","3  Quench"}; for(int i=0;i<3;i++)g.m_280056_(f_96547_,steps[i],x+13+i*102,y+27,p==i?GOLD:MUTED,false);
    // The kind id gets a capital first letter, so "sword" shows as "Magic Sword".
    inset(g,8,39,88,98); inset(g,101,39,207,79); String k=f_97732_.kind().id(),Name=Character.toUpperCase(k.charAt(0))+k.substring(1); g.m_280137_(f_96547_,"Magic "+Name,x+52,y+44,TEXT);
    // Scaling by 2 inside a pushed pose draws the 16-pixel item at 32 pixels; the pop keeps the
    // scale off later drawing.
    g.m_280168_().m_85836_();g.m_280168_().m_252880_(x+36,y+59,0);g.m_280168_().m_85841_(2,2,1);g.m_280480_(new ItemStack(HephaestusContent.WEAPONS.get(f_97732_.kind()).get()),0,0);g.m_280168_().m_85849_();
    // An empty slot shows a dimmed ghost of the expected item; the count is capped at the need, so
    // 5 held of 3 needed reads "3/3" in green.
    g.m_280137_(f_96547_,"Weft",x+30,y+95,0xFFC0A1DC);g.m_280137_(f_96547_,"Ichor",x+72,y+95,0xFFE4B563); for(int i=0;i<2;i++){Slot s=f_97732_.m_38853_(i);inset(g,s.f_40220_-1,s.f_40221_-1,18,18);if(!s.m_6657_()){g.m_280480_(new ItemStack(i==0?HephaestusContent.WEFT.get():HephaestusContent.ICHOR.get()),x+s.f_40220_,y+s.f_40221_);g.m_280509_(x+s.f_40220_,y+s.f_40221_,x+s.f_40220_+16,y+s.f_40221_+16,0xA825292A);} int have=s.m_7993_().m_41613_(),need=i==0?f_97732_.kind().weft:f_97732_.kind().ichor;g.m_280137_(f_96547_,Math.min(have,need)+"/"+need,x+s.f_40220_+8,y+126,have>=need?0xFFB4CE94:MUTED);}
    // Cold metal (heat under 30) takes priority over the strike result code in phase 1.
    String a0,a1; if(p==0){a0=f_97732_.data.m_6413_(6)==4?"Forged! Check your inventory.":"Choose a weapon. Add materials.";a1=f_97732_.ingredients()?"Ready: press Heat billet.":"Shift-click materials to add them.";}else if(p==2){a0="Shaping complete.";a1="Quench to receive your weapon.";}else if(f_97732_.data.m_6413_(3)<30){a0="Metal is too cold.";a1="Press Reheat. Progress is saved.";}else{a0="Strike when the marker is green.";a1=switch(f_97732_.data.m_6413_(6)){case 5->"Perfect! Follow the next pass.";case 1->"Good strike. Follow the next pass.";case 2->"Missed. Try again; progress saved.";default->"Click Strike or tap Space.";};}
    g.m_280056_(f_96547_,a0,x+108,y+44,TEXT,false);g.m_280056_(f_96547_,a1,x+108,y+55,MUTED,false); billet(g,x,y,p);
    // The bar is 40 beat units across 188 pixels: green spans units 12 to 28 (pixels 56 to 131)
    // and the pale centre 17 to 23. The marker closes a frame-time-scaled fraction of its gap to
    // the beat, so beat 20 settles at pixel 93.
    int tx=x+111,ty=y+96,tw=188;bevel(g,tx,ty,tw,9,0xFF171D20,0xFF121617,0xFF5C6258);g.m_280509_(tx+12*tw/40,ty+1,tx+28*tw/40,ty+8,p==1?0xFF698953:0xFF404C3C);g.m_280509_(tx+17*tw/40,ty+1,tx+23*tw/40,ty+8,p==1?0xFFBDC686:0xFF58624C);if(p==1){shownBeat+=(f_97732_.beat()-shownBeat)*Math.min(1,f_96541_.m_91297_()*0.65f);int mx=tx+Math.round(shownBeat*(tw-2)/40f);g.m_280509_(mx,ty-2,mx+2,ty+11,0xFFF1E9CD);}
    // Heat maps onto 61 pixels, so the tick 18 pixels in sits at about 30, the strike threshold.
    g.m_280056_(f_96547_,"Heat",x+110,y+109,MUTED,false);int heat=p==0?0:f_97732_.data.m_6413_(3);g.m_280509_(x+138,y+110,x+199,y+115,0xFF171B1B);g.m_280509_(x+138,y+110,x+138+heat*61/100,y+115,heat<30?0xFF848487:0xFFCF914C);g.m_280509_(x+156,y+109,x+157,y+116,0xFFE1C697);g.m_280056_(f_96547_,(p==0?0:f_97732_.data.m_6413_(2))+"/8 hits",x+249,y+109,TEXT,false);
    // Slots from index 2 on are the player inventory; slots 0 and 1 are weft and ichor, drawn
    // above.
    g.m_280056_(f_96547_,"Inventory",x+77,y+142,MUTED,false); for(Slot s:f_97732_.f_38839_)if(s.f_40219_>=2)inset(g,s.f_40220_-1,s.f_40221_-1,18,18); for(int mx:new int[]{6,306})for(int my:new int[]{6,228})g.m_280509_(x+mx,y+my,x+mx+3,y+my+3,0xFF9B8254);}
    // The billet morphs from a plain bar towards the weapon's profile as hits land.
    private void billet(GuiGraphics g,int x,int y,int p){int cy=y+80;g.m_280509_(x+122,cy+8,x+288,cy+11,0xFF171B1B);g.m_280509_(x+160,cy+11,x+247,cy+13,0xFF171B1B);float t=p==0?0:f_97732_.data.m_6413_(2)/8f;int fill=p==2?0xFFC2B8A0:p==0||f_97732_.data.m_6413_(3)<30?0xFF858989:0xFFE7AA60;for(int x0=0;x0<150;x0++){float f=x0/149f;int base=switch(f_97732_.kind()){case SWORD,DAGGER->f<.23?2:f<.30?8:(int)(5*(1-f));case AXE->f>.73?9:2;case HAMMER->f>.70?8:2;case SPEAR->f>.78?(int)(9*(1-f)/.22):2;case WAND,STAFF->f>.87?5:2;case BOW->(int)(2+6*Math.abs(Math.sin(f*Math.PI)));case TOME->f>.15&&f<.85?8:2;case ORB->(int)(9*Math.sqrt(Math.max(0,1-Math.pow((f-.65)/.32,2))));};int h=Math.max(1,(int)(base*t+3*(1-t)));g.m_280509_(x+129+x0,cy-h,x+130+x0,cy+h,fill);g.m_280509_(x+129+x0,cy-h,x+130+x0,cy-h+1,0xFFE4CCB0);}
    // The lift is |4 − age| × 2, so the head drops to the billet at age 4 and rises again before
    // vanishing at 9.
    if(hammerAge<9&&p!=0){int tx=x+140+ForgeMenu.targetFor(f_97732_.data.m_6413_(0),Math.max(0,f_97732_.data.m_6413_(2)-1))*30;int lift=Math.abs(4-hammerAge)*2;g.m_280509_(tx-1,cy-13-lift,tx+2,cy-3-lift,0xFF8B6845);g.m_280509_(tx-6,cy-18-lift,tx+7,cy-12-lift,0xFFB7B9AD);} }
    /**
     * Left empty so the default title and inventory labels aren't drawn over the custom
     * background.
     */
    @Override protected void m_280003_(GuiGraphics g,int mx,int my){}
    /**
     * Key 32 is Space; it strikes only in phase 1, and only on the first press until release
     * clears spaceHeld.
     */
    @Override public boolean m_7933_(int k,int s,int m){if(k==32){if(!spaceHeld&&f_97732_.phase()==1)mainAction();spaceHeld=true;return true;}return super.m_7933_(k,s,m);}@Override public boolean m_7920_(int k,int s,int m){if(k==32){spaceHeld=false;return true;}return super.m_7920_(k,s,m);}
    /**
     * A left click inside the timing area (x 111 to 299, y 68 to 107) strikes during phase 1.
     */
    @Override public boolean m_6375_(double x,double y,int b){if(b==0&&f_97732_.phase()==1&&x>=f_97735_+111&&x<f_97735_+299&&y>=f_97736_+68&&y<f_97736_+107){mainAction();return true;}return super.m_6375_(x,y,b);}
    /**
     * The materials tooltip is suppressed while a slot is hovered, so item tooltips win there.
     */
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float a){syncButtons();m_280273_(g);super.m_88315_(g,mx,my,a);m_280072_(g,mx,my);if(m_6774_(8,95,88,42,mx,my)&&f_97734_==null)g.m_280557_(f_96547_,Component.m_237113_("Materials are consumed only when you quench. Closing returns them."),mx,my);else if(m_6774_(111,96,188,9,mx,my))g.m_280557_(f_96547_,Component.m_237113_("Green = good. Pale center = perfect. Eight hits, then quench."),mx,my);else if(reheat.m_198029_())g.m_280557_(f_96547_,Component.m_237113_("Restores heat. Available at 70% or below. Keeps all progress."),mx,my);}
}

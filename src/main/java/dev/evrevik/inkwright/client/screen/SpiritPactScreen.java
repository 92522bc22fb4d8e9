/*
 * Control sheet for the selected spirit bond, built from a ResonanceNetwork.Snapshot. show either
 * swaps a new snapshot into an already open sheet or opens a new one, and sends snapshots whose
 * message starts with LESSONS to SpiritLessonScreen instead. A non-blank message puts the sheet in
 * text mode: one well of text plus navigation buttons. Otherwise a bond list sits on the left and
 * three tabs (Pact, Combat, Eye) on the right. Every action button sends its ResonanceNetwork
 * action with the selected bond id. A button is disabled, with the bond's refusal reason as its
 * tooltip, whenever that reason is non-empty.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.ClientSpiritEye;
import dev.evrevik.inkwright.common.resonance.BondView;
import dev.evrevik.inkwright.common.resonance.ResonanceNetwork;
import dev.evrevik.inkwright.common.resonance.SpiritMindRooms;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Compact selected-spirit control sheet. */
public final class SpiritPactScreen extends Screen {
    /**
     * left and top are the panel origin, recomputed on each layout. tab (0 to 2) survives snapshot
     * swaps because show reuses this instance. ticks counts client ticks for the refresh timer.
     */
    private ResonanceNetwork.Snapshot view; private int left, top, tab, ticks;
    private SpiritPactScreen(ResonanceNetwork.Snapshot view) { super(Component.m_237113_("Spirit pacts")); this.view=view; }
    public static void show(ResonanceNetwork.Snapshot view) {
        Minecraft mc=Minecraft.m_91087_();
        // Lesson snapshots open a different screen outright, so they never reach text mode here.
        if(view.message().startsWith("LESSONS")) { mc.m_91152_(new SpiritLessonScreen(view)); return; }
        // Reusing the open sheet keeps the current tab and tick count; only the snapshot changes
        // before the widgets are rebuilt.
        if(mc.f_91080_ instanceof SpiritPactScreen s) { s.view=view; s.m_232761_(); }
        else mc.m_91152_(new SpiritPactScreen(view));
    }
    /**
     * Clamps the index into 0..2 (5 becomes 2, -1 becomes 0), then rebuilds the widgets for that
     * tab.
     */
    public void reviewTab(int index){tab=Math.max(0,Math.min(2,index));m_232761_();}
    @Override public boolean m_7043_(){return false;}
    /**
     * Finds the bond whose id equals the snapshot's selected id. It returns null when none
     * matches, which the buttons treat as no spirit chosen.
     */
    private BondView selected(){return view.bonds().stream().filter(b->b.id().equals(view.selected())).findFirst().orElse(null);}
    private void send(ResonanceNetwork.Action a){ResonanceNetwork.request(a,view.selected());}
    private void button(String t,int x,int y,int w,ResonanceNetwork.Action a,boolean active,String help){
        // With no selected bond every action gets a prompt as its reason. Otherwise the bond gives
        // a reason per action, and an empty reason means the action is allowed.
        BondView s=selected(); String reason=s==null?"Choose a spirit first.":s.reason(a);
        // Leaving the mind and opening the pact never carry a reason, so only the caller's active
        // flag decides them, even with no bond selected.
        if(a==ResonanceNetwork.Action.LEAVE_MIND||a==ResonanceNetwork.Action.OPEN) reason="";
        // Confirming a seal and entering the eye use a hold button rather than a single click
        // before the action is sent.
        boolean confirm=a==ResonanceNetwork.Action.CONFIRM_SEAL||a==ResonanceNetwork.Action.EYE;
        Button b=confirm?WroughtUi.holdButton(left+x,top+y,w,20,Component.m_237113_(t),()->send(a)):WroughtUi.button(left+x,top+y,w,20,Component.m_237113_(t),p->send(a));
        // A button is enabled only when the caller's condition holds and there is no reason. The
        // tooltip shows the reason if there is one, otherwise the help text.
        b.f_93623_=active&&reason.isEmpty(); b.m_257544_(Tooltip.m_257550_(Component.m_237113_(reason.isEmpty()?help:reason)));
        m_142416_(b);
    }
    @Override protected void m_7856_(){
        // Centres a 356 by 232 panel; on an 856 by 480 window, left is 250 and top is 124.
        left=(f_96543_-356)/2; top=(f_96544_-232)/2; BondView s=selected(); boolean has=s!=null;
        // Text mode adds only the seal-confirm or mind-conversation buttons plus navigation, then
        // returns before the list and tabs are built.
        if(!view.message().isBlank()){
            if(view.message().startsWith("SEAL PREVIEW")) button("Confirm seal",12,173,332,ResonanceNetwork.Action.CONFIRM_SEAL,has,"Revalidate this weapon and transfer the spirit.");
            else if(view.mind()&&has){button("Our pact",12,173,104,ResonanceNetwork.Action.TALK,true,"Discuss your bond."); button("Combat craft",126,173,104,ResonanceNetwork.Action.TACTICS,true,"Learn this spirit's fighting style."); button("The covenant",240,173,104,ResonanceNetwork.Action.COVENANT,true,"Discuss the right-eye covenant.");}
            button("Back to pact",12,204,160,ResonanceNetwork.Action.OPEN,true,"Return to your selected spirit.");
            // Return to body is offered only while the player is inside the mind.
            if(view.mind()) button("Return to body",184,204,160,ResonanceNetwork.Action.LEAVE_MIND,true,"Leave safely now.");
            return;
        }
        // Bond rows start 39 pixels below the top and step down by 25, so the third row sits at
        // 89.
        int y=39;
        for(var b:view.bonds()){
            MutableComponent name=Component.m_237113_(b.name()); if(b.id().equals(view.selected())) name.m_130940_(ChatFormatting.AQUA);
            // Clicking a row sends OPEN with that row's own id rather than the selected one; this
            // is how the selection changes.
            Button row=WroughtUi.tab(left+9,top+y,128,20,name,p->ResonanceNetwork.request(ResonanceNetwork.Action.OPEN,b.id()),b.id().equals(view.selected()));
            row.m_257544_(Tooltip.m_257550_(Component.m_237113_(b.residence()+" | Bond "+b.bond()+"/100")));
            m_142416_(row); y+=25;
        }
        // Inside the mind this slot leaves it and stays enabled even with no bond. Outside the
        // mind it enters the selected spirit's mind.
        button(view.mind()?"Return to body":"Visit spirit",9,204,128,view.mind()?ResonanceNetwork.Action.LEAVE_MIND:ResonanceNetwork.Action.ENTER_MIND,view.mind()||has,view.mind()?"Return to your original body location.":"Visit this spirit's private realm. Stand still 5 seconds; costs 8 Weft.");
        // Tab buttons sit at x 146, 213 and 280, each 63 wide. A click stores the index and
        // rebuilds, and the active tab is drawn in gold.
        String[] names={"Pact","Combat","Eye"}; for(int i=0;i<3;i++){ int tabIndex=i; MutableComponent label=Component.m_237113_(names[i]); if(tab==i) label.m_130940_(ChatFormatting.GOLD); m_142416_(WroughtUi.tab(left+146+i*67,top+111,63,20,label,p->{tab=tabIndex;m_232761_();},tab==i)); }
        // Labels follow the bond's residence: a Weapon resident shows Reclaim seal and a Companion
        // shows Recall, but the actions sent stay SEAL and RELEASE.
        if(tab==0){button("Visit realm",146,140,95,ResonanceNetwork.Action.ENTER_MIND,has,"Walk into this spirit's own mind realm."); button("Speak",249,140,95,ResonanceNetwork.Action.TALK,has&&view.mind(),"Speak privately. Visit the mind first."); button(has&&"Weapon".equals(s.residence())?"Reclaim seal":"Seal weapon",146,166,95,ResonanceNetwork.Action.SEAL,has,"At bond 20, seal your nearby companion into a held forged weapon."); button(has&&"Companion".equals(s.residence())?"Recall":"Release",249,166,95,ResonanceNetwork.Action.RELEASE,has&&!view.mind(),"Bring your spirit back beside you on clear ground."); button("Trials & promises",146,192,198,ResonanceNetwork.Action.LESSONS,has&&view.mind(),"Combat lessons, optional promises and techniques in this spirit realm.");}
        else if(tab==1)button(has&&s.cooldown()>0?"Recovering: "+s.cooldown()+"s":"Invoke combat art",146,140,198,ResonanceNetwork.Action.UTILITY,has&&!view.mind(),"Aim before invoking. Costs 6 Weft; 30-second recovery. No target means no cost.");
        else {button("Enter right eye",146,140,95,ResonanceNetwork.Action.EYE,has,"Bond 80, inside the mind. Move a sealed spirit into your eye."); button("To weapon",249,140,95,ResonanceNetwork.Action.RETURN_WEAPON,has&&view.mind(),"Inside the mind, move the spirit to your held forged weapon."); button(view.awake()?"Calm the eye":"Awaken the eye",146,166,198,view.awake()?ResonanceNetwork.Action.CALM:ResonanceNetwork.Action.AWAKEN,has,"Awakening builds pressure; calming releases it. Takeover begins at 100.");}
    }
    /**
     * Once every 20 ticks, in list mode with a level loaded, OPEN asks again for the snapshot so
     * bond, cooldown and pressure stay current. Text mode is not refreshed this way.
     */
    @Override public void m_86600_(){super.m_86600_(); if(++ticks%20==0&&view.message().isBlank()&&f_96541_!=null&&f_96541_.f_91073_!=null)send(ResonanceNetwork.Action.OPEN);}
    /**
     * Wraps text to the given width and draws one line every 10 pixels, stopping once y passes
     * max. For example, y 60 with max 151 fits ten lines, from 60 through 150.
     */
    private void lines(GuiGraphics gg,String text,int x,int y,int width,int max,int color){for(FormattedCharSequence l:f_96547_.m_92923_(Component.m_237113_(text),width)){if(y>max)break;gg.m_280649_(f_96547_,l,left+x,top+y,color,false);y+=10;}}
    /**
     * Text mode draws the bond name, then the message with a leading LESSONS line removed, then
     * returns early. In list mode the bond bar is 190 pixels for 100 points: bond 50 fills 95
     * pixels, and values above 100 are capped. The two marks at offsets 37 and 151 sit near bond
     * 20 and bond 80.
     */
    @Override public void m_88315_(GuiGraphics gg,int mx,int my,float pt){m_280273_(gg);WroughtUi.frame(gg,left,top,356,232);WroughtUi.header(gg,f_96547_,Component.m_237113_(view.mind()?"INNER MIND / SPIRIT PACTS":"SPIRIT PACTS"),left+8,top+7,340);BondView s=selected();if(!view.message().isBlank()){WroughtUi.well(gg,left+10,top+35,336,128);if(s!=null)gg.m_280056_(f_96547_,s.name(),left+20,top+43,0xFF72D2D7,false);lines(gg,view.message().replace("LESSONS\n",""),20,60,314,view.message().startsWith("LESSONS")?126:151,0xFFE9E0CF);super.m_88315_(gg,mx,my,pt);return;}WroughtUi.well(gg,left+7,top+34,132,162);WroughtUi.well(gg,left+143,top+34,205,72);if(s!=null){gg.m_280056_(f_96547_,s.residence()+"  |  Bond "+s.bond()+"/100",left+150,top+40,0xFF72D2D7,false);gg.m_280509_(left+150,top+53,left+340,top+57,0xFF292C2B);gg.m_280509_(left+150,top+53,left+150+Math.min(100,s.bond())*190/100,top+57,0xFFB78A43);gg.m_280509_(left+187,top+52,left+189,top+59,0xFFE9E0CF);gg.m_280509_(left+301,top+52,left+303,top+59,0xFFE9E0CF);lines(gg,tab==0?SpiritMindRooms.title(s.kind()):s.ability(),150,65,188,96,0xFFE9E0CF); if(tab==1){lines(gg,"6 Weft | 30s recovery\nAim at a foe, then press "+ClientSpiritEye.ART.m_90863_().getString()+".\nA clear shot is required.",148,169,194,208,0xFFBDCCC8);if(!s.reason(ResonanceNetwork.Action.UTILITY).isEmpty())lines(gg,s.reason(ResonanceNetwork.Action.UTILITY),148,207,194,217,0xFFE3BD85);}
            // The pressure bar is 191 wide and turns warm at 80 or more. Pressure 40 fills 76
            // pixels (40 * 191 / 100 with integer division).
            if(tab==2){int p=view.pressure(),c=p>=80?0xFFE79871:0xFF83D6C8;gg.m_280509_(left+149,top+197,left+340,top+202,0xFF394A50);gg.m_280509_(left+149,top+197,left+149+Math.min(100,p)*191/100,top+202,c);gg.m_280056_(f_96547_,"Pressure "+p+" / 100",left+150,top+209,c,false);}
        } else lines(gg,"Summon a spirit through its ceremonial spell. Defeat it, then make a pact with an empty hand.",150,42,187,101,0xFFD6DCD4);
        // Widgets are drawn last so the buttons sit over the panel art.
        super.m_88315_(gg,mx,my,pt);
    }
}

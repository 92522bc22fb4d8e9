/*
 * Lists the ten forged weapon kinds and their stats. damage and speed set the item's melee
 * attributes, cost is the Weft charged per use, cooldown is the use delay, and ability is the
 * tooltip text.
 */
package dev.evrevik.inkwright.common.forge;

import java.util.Locale;

public enum ForgedWeaponKind {
    AXE(8, -3F, 6, 3, 8F, 70, "Cleaving sweep"), BOW(2, -2.4F, 5, 2, 4F, 18, "Charged piercing shot"),
    DAGGER(4, -1.5F, 3, 1, 5F, 45, "Lunge and wound"), HAMMER(10, -3.4F, 8, 4, 12F, 100, "Staggering ground slam"),
    ORB(3, -2.4F, 6, 3, 10F, 90, "Repulsion pulse and ward"), SPEAR(6, -2.6F, 5, 2, 6F, 40, "Long piercing thrust"),
    STAFF(4, -2.6F, 6, 3, 8F, 55, "Three-target lightning chain"), SWORD(6, -2.4F, 5, 2, 6F, 45, "Arcane cleave"),
    TOME(2, -2.4F, 7, 3, 12F, 100, "Binding field"), WAND(2, -2F, 3, 1, 3F, 16, "Focused arcane bolt");
    public final int damage, weft, ichor, cooldown; public final float speed, cost; public final String ability;
    /**
     * Arguments arrive as damage, speed, weft, ichor, cost, cooldown, ability; for example, HAMMER
     * has damage 10, speed -3.4, cost 12 and cooldown 100.
     */
    ForgedWeaponKind(int d,float s,int w,int i,float c,int cd,String a){damage=d;speed=s;weft=w;ichor=i;cost=c;cooldown=cd;ability=a;}
    /**
     * Uses the locale-independent lower-case constant name, so AXE becomes "axe".
     */
    public String id(){return name().toLowerCase(Locale.ROOT);}
}

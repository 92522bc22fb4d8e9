/*
 * Maps figure key strings to FigureLook objects, so a figure's own particles and motion can be
 * looked up by key on the client. The static initializer fills one HashMap once, at class
 * initialization, building one look object per key. After that, of answers single lookups and
 * figures exposes the key set read-only. Nothing in this class writes to the map after
 * initialization, so every lookup for a key returns the same shared object. Entries are written in
 * source order, UltimateLooksA.into adds its own entries near the end, two explicit puts follow
 * it, and a later put under an existing key replaces the earlier value.
 */
package dev.evrevik.inkwright.client.render.look;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Figure-specific look identities (client-only). A figure with an entry here shows
 * its own particles/motion in a working hand; figures without are unchanged.
 */
public final class FigureLooks {
    /**
     * Backing registry keyed by the exact figure key string. Only the static initializer, and the
     * UltimateLooksA.into call it hands this map to, add entries; of and figures only read. Class
     * initialization finishes before any other thread can use the class, so readers see every
     * entry added during it. Neither of nor figures hands out the map itself, only single values
     * or an unmodifiable view of the keys.
     */
    private static final Map<String, FigureLook> LOOKS = new HashMap<>();

    static {
        // The static initializer runs once, on the first use of FigureLooks, and builds every look
        // here at that moment, whether or not it is ever asked for. If any of these constructors
        // throws, class initialization fails with ExceptionInInitializerError. Later uses of
        // FigureLooks then throw NoClassDefFoundError, so no figure gets a look at all.
        LOOKS.put("masons_line", new MasonsLineLook());
        // Weather of the Hill (Rime): rain/wind/snow/fog figures.
        LOOKS.put("hoarfrost", new WeatherLooks.Hoarfrost());
        // Keys match exactly and case-sensitively, because lookup is a plain HashMap.get. So
        // of("turning_tide") finds this entry, while of("Turning_Tide") or of("turning tide")
        // finds nothing and returns null.
        LOOKS.put("turning_tide", new WeatherLooks.TurningTide());
        LOOKS.put("squall", new WeatherLooks.Squall());
        LOOKS.put("weather_eye", new WeatherLooks.WeatherEye());
        LOOKS.put("snowline", new WeatherLooks.Snowline());
        LOOKS.put("levee", new WeatherLooks.Levee());
        LOOKS.put("fog", new WeatherLooks.Fog());
        LOOKS.put("broken_cloud", new WeatherLooks.BrokenCloud());
        LOOKS.put("spring_head", new WeatherLooks.SpringHead());
        LOOKS.put("long_drought", new WeatherLooks.LongDrought());
        LOOKS.put("slush", new WeatherLooks.Slush());
        LOOKS.put("weir", new WeatherLooks.Weir());
        // Water discipline: rivers, rain, weather-of-water figures.
        LOOKS.put("parting", new WaterLooks.Parting());
        // The headings above each run of puts are for reading only. The map has one flat
        // namespace, so a water key and a weather key would clash if they used the same string.
        LOOKS.put("standing_water", new WaterLooks.StandingWater());
        LOOKS.put("freshet", new WaterLooks.Freshet());
        LOOKS.put("rime", new WaterLooks.Rime());
        LOOKS.put("thaw", new WaterLooks.Thaw());
        LOOKS.put("cistern", new WaterLooks.Cistern());
        LOOKS.put("sea_wall", new WaterLooks.SeaWall());
        LOOKS.put("downpour", new WaterLooks.Downpour());
        LOOKS.put("dry_spot", new WaterLooks.DrySpot());
        LOOKS.put("undertow", new WaterLooks.Undertow());
        LOOKS.put("waterspout", new WaterLooks.Waterspout());
        // There is no prefix matching: "still" here and "still_water" in the Founding run are
        // unrelated entries. of("still_w") returns null rather than either of them.
        LOOKS.put("still", new WaterLooks.Still());
        // The Deep (Delving): rock/ore working figures.
        LOOKS.put("hard_rock", new DeepLooks.HardRock());
        LOOKS.put("sounding", new DeepLooks.Sounding());
        LOOKS.put("firesetting", new DeepLooks.Firesetting());
        LOOKS.put("rise", new DeepLooks.Rise());
        LOOKS.put("blackdamp", new DeepLooks.Blackdamp());
        LOOKS.put("ore_cart", new DeepLooks.OreCart());
        LOOKS.put("bedrock_sense", new DeepLooks.BedrockSense());
        LOOKS.put("stope", new DeepLooks.Stope());
        LOOKS.put("timbering", new DeepLooks.Timbering());
        LOOKS.put("sett", new DeepLooks.Sett());
        LOOKS.put("wet_feet", new DeepLooks.WetFeet());
        // Digging: pit/seam/ore working figures.
        LOOKS.put("adit", new DiggingLooks.Adit());
        LOOKS.put("deadfall_watch", new DiggingLooks.DeadfallWatch());
        LOOKS.put("dowser", new DiggingLooks.Dowser());
        LOOKS.put("assay", new DiggingLooks.Assay());
        LOOKS.put("winze", new DiggingLooks.Winze());
        LOOKS.put("chokedamp", new DiggingLooks.Chokedamp());
        LOOKS.put("prop", new DiggingLooks.Prop());
        LOOKS.put("ore_sense", new DiggingLooks.OreSense());
        LOOKS.put("sump_pump", new DiggingLooks.SumpPump());
        LOOKS.put("backfill", new DiggingLooks.Backfill());
        LOOKS.put("cage", new DiggingLooks.Cage());
        // Stonework: cutting/fitting/raising figures.
        LOOKS.put("course", new MasonryLooks.Course());
        LOOKS.put("set_square", new MasonryLooks.SetSquare());
        LOOKS.put("falsework", new MasonryLooks.Falsework());
        LOOKS.put("keystone", new MasonryLooks.Keystone());
        LOOKS.put("rough_out", new MasonryLooks.RoughOut());
        // Stonework, continued.
        LOOKS.put("render", new MasonryLooks.Render());
        LOOKS.put("weathering", new MasonryLooks.Weathering());
        LOOKS.put("sound_roof", new MasonryLooks.SoundRoof());
        LOOKS.put("underpinning", new MasonryLooks.Underpinning());
        LOOKS.put("straight_wall", new MasonryLooks.StraightWall());
        LOOKS.put("dressing", new MasonryLooks.Dressing());
        // Three Afternoon deep: scribe/needle/maker figures.
        LOOKS.put("quickening", new AfternoonLooks.Quickening());
        LOOKS.put("whetted_edge", new AfternoonLooks.WhettedEdge());
        LOOKS.put("second_spring", new AfternoonLooks.SecondSpring());
        LOOKS.put("kindling", new AfternoonLooks.Kindling());
        LOOKS.put("standing_pot", new AfternoonLooks.StandingPot());
        LOOKS.put("turned_table", new AfternoonLooks.TurnedTable());
        LOOKS.put("loan", new AfternoonLooks.Loan());
        LOOKS.put("named_hand", new AfternoonLooks.NamedHand());
        // "stand_in" and the Beast key "stand" differ only by a suffix, and each resolves to its
        // own class. Lookups never trim or split keys.
        LOOKS.put("stand_in", new AfternoonLooks.StandIn());
        // Riser — cross-cutting ability animation.
        LOOKS.put("riser", new RiserLook());
        // Plain Working: everyday discipline work in a working hand.
        LOOKS.put("bellstroke", new PlainLooks.Bellstroke());
        LOOKS.put("scouring", new PlainLooks.Scouring());
        LOOKS.put("long_cry", new PlainLooks.LongCry());
        LOOKS.put("palisade", new PlainLooks.Palisade());
        LOOKS.put("blank_page", new PlainLooks.BlankPage());
        LOOKS.put("cold_trail", new PlainLooks.ColdTrail());
        LOOKS.put("foulweather", new PlainLooks.Foulweather());
        LOOKS.put("returning_stream", new PlainLooks.ReturningStream());
        // Waves of the Furrow (The Long Field), wave 1.
        LOOKS.put("long_furrow", new WaveLooksA.LongFurrow());
        LOOKS.put("standing_hay", new WaveLooksA.StandingHay());
        LOOKS.put("windrow", new WaveLooksA.Windrow());
        LOOKS.put("rootfast", new WaveLooksA.Rootfast());
        LOOKS.put("grafting", new WaveLooksA.Grafting());
        LOOKS.put("coppice", new WaveLooksA.Coppice());
        LOOKS.put("dry_year", new WaveLooksA.DryYear());
        LOOKS.put("wet_year", new WaveLooksA.WetYear());
        LOOKS.put("pollen", new WaveLooksA.Pollen());
        LOOKS.put("beekeepers_word", new WaveLooksA.BeekeepersWord());
        LOOKS.put("frost_watch", new WaveLooksA.FrostWatch());
        LOOKS.put("scarecrow", new WaveLooksA.Scarecrow());
        LOOKS.put("chaff", new WaveLooksA.Chaff());
        LOOKS.put("silage", new WaveLooksA.Silage());
        LOOKS.put("sap_line", new WaveLooksA.SapLine());
        LOOKS.put("deep_root", new WaveLooksA.DeepRoot());
        LOOKS.put("orchard_rule", new WaveLooksA.OrchardRule());
        LOOKS.put("windfall", new WaveLooksA.Windfall());
        LOOKS.put("fallow_hand", new WaveLooksA.FallowHand());
        LOOKS.put("weeding", new WaveLooksA.Weeding());
        LOOKS.put("long_row", new WaveLooksA.LongRow());
        LOOKS.put("sheeps_word", new WaveLooksA.SheepsWord());
        // Waves of the Furrow (The Long Field), wave 2.
        LOOKS.put("cold_larder", new WaveLooksB.ColdLarder());
        LOOKS.put("salt", new WaveLooksB.Salt());
        LOOKS.put("bakers_hour", new WaveLooksB.BakersHour());
        LOOKS.put("draught", new WaveLooksB.Draught());
        LOOKS.put("stocktaking", new WaveLooksB.Stocktaking());
        LOOKS.put("carry", new WaveLooksB.Carry());
        LOOKS.put("handcart", new WaveLooksB.Handcart());
        LOOKS.put("housekeeping", new WaveLooksB.Housekeeping());
        // "plumb" here and "plumb_bob" in the next run are separate keys, so of("plumb") never
        // returns the PlumbBob look.
        LOOKS.put("plumb", new WaveLooksB.Plumb());
        LOOKS.put("sitting_fire", new WaveLooksB.SittingFire());
        LOOKS.put("water_clock", new WaveLooksB.WaterClock());
        LOOKS.put("threadbare", new WaveLooksB.Threadbare());
        LOOKS.put("fetch", new WaveLooksB.Fetch());
        LOOKS.put("nightwatch", new WaveLooksB.Nightwatch());
        LOOKS.put("even_cut", new WaveLooksB.EvenCut());
        LOOKS.put("steeping", new WaveLooksB.Steeping());
        LOOKS.put("pack_rat", new WaveLooksB.PackRat());
        LOOKS.put("handwash", new WaveLooksB.Handwash());
        LOOKS.put("reckoned_load", new WaveLooksB.ReckonedLoad());
        // The Lantern Hour: night-light discipline figures.
        LOOKS.put("lantern", new WaveLooksC.Lantern());
        // This key sits in the WaveLooksC run but is backed by the separate ForgeLook class, so a
        // key's place under a heading says nothing about its class.
        LOOKS.put("hephaestus_forge", new ForgeLook());
        LOOKS.put("nightsight", new WaveLooksC.Nightsight());
        LOOKS.put("shuttered_eye", new WaveLooksC.ShutteredEye());
        LOOKS.put("cast_shadow", new WaveLooksC.CastShadow());
        LOOKS.put("dark_lantern", new WaveLooksC.DarkLantern());
        LOOKS.put("lookback", new WaveLooksC.Lookback());
        LOOKS.put("signal", new WaveLooksC.Signal());
        LOOKS.put("glare", new WaveLooksC.Glare());
        LOOKS.put("silhouette", new WaveLooksC.Silhouette());
        LOOKS.put("false_wall", new WaveLooksC.FalseWall());
        LOOKS.put("plumb_bob", new WaveLooksC.PlumbBob());
        LOOKS.put("bond", new WaveLooksC.Bond());
        LOOKS.put("salvage", new WaveLooksC.Salvage());
        LOOKS.put("rafter", new WaveLooksC.Rafter());
        LOOKS.put("firebreak", new WaveLooksC.Firebreak());
        LOOKS.put("sunk_post", new WaveLooksC.SunkPost());
        LOOKS.put("level_ground", new WaveLooksC.LevelGround());
        LOOKS.put("rendered_face", new WaveLooksC.RenderedFace());
        LOOKS.put("scaffold", new WaveLooksC.Scaffold());
        LOOKS.put("drystone", new WaveLooksC.Drystone());
        LOOKS.put("boundary", new WaveLooksC.Boundary());
        // The Forge Ford: hotwork and the slow work of fire.
        LOOKS.put("banked_fire", new FireLooks.BankedFire());
        // The key and the class name need not agree: of("draw") returns this FireLooks.DrawAir
        // instance, while of("draw_air") returns null. "draw_down" in the Guild run is a separate
        // entry.
        LOOKS.put("draw", new FireLooks.DrawAir());
        LOOKS.put("quench", new FireLooks.Quench());
        LOOKS.put("ashfall", new FireLooks.Ashfall());
        LOOKS.put("forge_hand", new FireLooks.ForgeHand());
        LOOKS.put("cinder", new FireLooks.Cinder());
        LOOKS.put("slow_match", new FireLooks.SlowMatch());
        LOOKS.put("fireproof", new FireLooks.Fireproof());
        LOOKS.put("bellows", new FireLooks.Bellows());
        LOOKS.put("smoulder", new FireLooks.Smoulder());
        // Likewise "the_char" is the key for FireLooks.Char, so a lookup by "char" finds nothing.
        LOOKS.put("the_char", new FireLooks.Char());
        LOOKS.put("backdraught", new FireLooks.Backdraught());
        LOOKS.put("cold_forge", new FireLooks.ColdForge());
        LOOKS.put("firewalk", new FireLooks.Firewalk());
        // "kiln" here and "kiln_of_the_world" in the Lantern Sea run are separate keys backed by
        // different classes.
        LOOKS.put("kiln", new FireLooks.Kiln());
        LOOKS.put("flashover", new FireLooks.Flashover());
        LOOKS.put("ember_line", new FireLooks.EmberLine());
        LOOKS.put("low_smoke", new FireLooks.LowSmoke());
        LOOKS.put("tempering", new FireLooks.Tempering());
        LOOKS.put("wildfire", new FireLooks.Wildfire());
        // The Long Sight (Plain Working): sight and signal.
        LOOKS.put("afterimage", new SeeingLooks.Afterimage());
        LOOKS.put("mirror", new SeeingLooks.Mirror());
        LOOKS.put("dazzle", new SeeingLooks.Dazzle());
        LOOKS.put("long_look", new SeeingLooks.LongLook());
        LOOKS.put("ghostlight", new SeeingLooks.Ghostlight());
        LOOKS.put("sealed_eye", new SeeingLooks.SealedEye());
        LOOKS.put("makers_mark", new SeeingLooks.MakersMark());
        LOOKS.put("colour_line", new SeeingLooks.ColourLine());
        LOOKS.put("overlook", new SeeingLooks.Overlook());
        LOOKS.put("bright_hour", new SeeingLooks.BrightHour());
        LOOKS.put("blind_spot", new SeeingLooks.BlindSpot());
        // The Road's Truth (Paths): the ways and their weathers.
        LOOKS.put("sure_foot", new RoadLooks.SureFoot());
        LOOKS.put("long_stride", new RoadLooks.LongStride());
        LOOKS.put("deep_wade", new RoadLooks.DeepWade());
        LOOKS.put("windward", new RoadLooks.Windward());
        LOOKS.put("stair", new RoadLooks.Stair());
        LOOKS.put("rope", new RoadLooks.Rope());
        LOOKS.put("downhill", new RoadLooks.Downhill());
        LOOKS.put("sledge", new RoadLooks.Sledge());
        LOOKS.put("hoofsure", new RoadLooks.Hoofsure());
        LOOKS.put("marching_road", new RoadLooks.MarchingRoad());
        LOOKS.put("way_marked", new RoadLooks.WayMarked());
        LOOKS.put("ferry", new RoadLooks.Ferry());
        LOOKS.put("backtrack", new RoadLooks.Backtrack());
        LOOKS.put("pass", new RoadLooks.Pass());
        LOOKS.put("foot_sore", new RoadLooks.FootSore());
        LOOKS.put("landmark", new RoadLooks.Landmark());
        LOOKS.put("portage", new RoadLooks.Portage());
        // "nightfall_watch" here, the Beast key "long_watch" and the Lantern key "nightwatch"
        // share a word but not a key. No one of these lookups can return another's look.
        LOOKS.put("nightfall_watch", new RoadLooks.NightfallWatch());
        LOOKS.put("cut_corner", new RoadLooks.CutCorner());
        LOOKS.put("watched_path", new RoadLooks.WatchedPath());
        LOOKS.put("fast_water", new RoadLooks.FastWater());
        LOOKS.put("windbreak", new RoadLooks.Windbreak());
        // The Long Watch (Beasts): husbandry without names.
        LOOKS.put("drover", new BeastLooks.Drover());
        LOOKS.put("bell_wether", new BeastLooks.BellWether());
        LOOKS.put("cull", new BeastLooks.Cull());
        LOOKS.put("broken_in", new BeastLooks.BrokenIn());
        LOOKS.put("lure", new BeastLooks.Lure());
        LOOKS.put("kennel", new BeastLooks.Kennel());
        LOOKS.put("blood_trail", new BeastLooks.BloodTrail());
        LOOKS.put("hobbled_beast", new BeastLooks.HobbledBeast());
        LOOKS.put("milking", new BeastLooks.Milking());
        LOOKS.put("beast_speech", new BeastLooks.BeastSpeech());
        LOOKS.put("stand", new BeastLooks.Stand());
        LOOKS.put("rut", new BeastLooks.Rut());
        LOOKS.put("sheepfold", new BeastLooks.Sheepfold());
        LOOKS.put("carrion_call", new BeastLooks.CarrionCall());
        LOOKS.put("rein", new BeastLooks.Rein());
        LOOKS.put("skinning", new BeastLooks.Skinning());
        LOOKS.put("quiet_herd", new BeastLooks.QuietHerd());
        LOOKS.put("bolt_hole", new BeastLooks.BoltHole());
        LOOKS.put("hunts_end", new BeastLooks.HuntsEnd());
        LOOKS.put("packbond", new BeastLooks.Packbond());
        LOOKS.put("long_watch", new BeastLooks.LongWatch());
        LOOKS.put("stillbirth", new BeastLooks.Stillbirth());
        // The Physic Hand (Surgery): the hurt made to hold.
        LOOKS.put("splint", new PhysicLooks.Splint());
        LOOKS.put("blood_stopper", new PhysicLooks.BloodStopper());
        LOOKS.put("slow_draught", new PhysicLooks.SlowDraught());
        // Several keys across the block begin with "second_", such as "second_spring",
        // "second_skin", "second_chair" and "second_pull". Each names a different class, and the
        // shared prefix means nothing to the map.
        LOOKS.put("second_wind", new PhysicLooks.SecondWind());
        LOOKS.put("set_bone", new PhysicLooks.SetBone());
        LOOKS.put("numb", new PhysicLooks.Numb());
        LOOKS.put("fever", new PhysicLooks.Fever());
        LOOKS.put("held_breath", new PhysicLooks.HeldBreath());
        LOOKS.put("steady_hand", new PhysicLooks.SteadyHand());
        LOOKS.put("sleep", new PhysicLooks.Sleep());
        LOOKS.put("constitution", new PhysicLooks.Constitution());
        LOOKS.put("shock", new PhysicLooks.Shock());
        LOOKS.put("long_convalescence", new PhysicLooks.LongConvalescence());
        LOOKS.put("adrenaline", new PhysicLooks.Adrenaline());
        LOOKS.put("second_skin", new PhysicLooks.SecondSkin());
        LOOKS.put("palsy", new PhysicLooks.Palsy());
        LOOKS.put("clean_wound", new PhysicLooks.CleanWound());
        LOOKS.put("sober", new PhysicLooks.Sober());
        LOOKS.put("grafted_hand", new PhysicLooks.GraftedHand());
        LOOKS.put("marrow", new PhysicLooks.Marrow());
        LOOKS.put("waking_nerve", new PhysicLooks.WakingNerve());
        LOOKS.put("rigor", new PhysicLooks.Rigor());
        // The Other Hands (Dialectic): shared figures.
        LOOKS.put("cosigned", new OtherHandsLooks.Cosigned());
        LOOKS.put("handover", new OtherHandsLooks.Handover());
        LOOKS.put("second_chair", new OtherHandsLooks.SecondChair());
        LOOKS.put("witness_mark", new OtherHandsLooks.WitnessMark());
        LOOKS.put("over_the_shoulder", new OtherHandsLooks.OverTheShoulder());
        LOOKS.put("shared_circle", new OtherHandsLooks.SharedCircle());
        LOOKS.put("debt_note", new OtherHandsLooks.DebtNote());
        LOOKS.put("chorus", new OtherHandsLooks.Chorus());
        LOOKS.put("correction", new OtherHandsLooks.Correction());
        LOOKS.put("refusal", new OtherHandsLooks.Refusal());
        LOOKS.put("apprentice", new OtherHandsLooks.Apprentice());
        LOOKS.put("toll_shared", new OtherHandsLooks.TollShared());
        LOOKS.put("blind_trust", new OtherHandsLooks.BlindTrust());
        // "answer", the Ceremonial "answer_of_the_ground" and the Cataclysm "answering_ground" are
        // three keys with three different look classes.
        LOOKS.put("answer", new OtherHandsLooks.Answer());
        LOOKS.put("signature", new OtherHandsLooks.Signature());
        // Scrivener deep: the hand on the page.
        LOOKS.put("cheap_line", new ScrivenerLooks.CheapLine());
        LOOKS.put("fair_copy", new ScrivenerLooks.FairCopy());
        LOOKS.put("ruled_page", new ScrivenerLooks.RuledPage());
        LOOKS.put("slow_hand", new ScrivenerLooks.SlowHand());
        LOOKS.put("second_ink", new ScrivenerLooks.SecondInk());
        LOOKS.put("wasted_draw", new ScrivenerLooks.WastedDraw());
        LOOKS.put("learners_circle", new ScrivenerLooks.LearnersCircle());
        LOOKS.put("overdrawn_line", new ScrivenerLooks.OverdrawnLine());
        LOOKS.put("dry_pen", new ScrivenerLooks.DryPen());
        LOOKS.put("practised_eye", new ScrivenerLooks.PractisedEye());
        LOOKS.put("forgotten_figure", new ScrivenerLooks.ForgottenFigure());
        LOOKS.put("long_ink", new ScrivenerLooks.LongInk());
        LOOKS.put("deliberate_botch", new ScrivenerLooks.DeliberateBotch());
        LOOKS.put("standing_draft", new ScrivenerLooks.StandingDraft());
        LOOKS.put("cold_start", new ScrivenerLooks.ColdStart());
        LOOKS.put("ledger_line", new ScrivenerLooks.LedgerLine());
        // The Snare's Grammar (Snaring).
        LOOKS.put("turnstile", new SnareLooks.Turnstile());
        LOOKS.put("toll_gate", new SnareLooks.TollGate());
        LOOKS.put("caltrops", new SnareLooks.Caltrops());
        LOOKS.put("held_door", new SnareLooks.HeldDoor());
        LOOKS.put("deadmans_line", new SnareLooks.DeadmansLine());
        LOOKS.put("weighted_floor", new SnareLooks.WeightedFloor());
        LOOKS.put("backstop", new SnareLooks.Backstop());
        LOOKS.put("choke", new SnareLooks.Choke());
        LOOKS.put("pitfall", new SnareLooks.Pitfall());
        LOOKS.put("ward_bell", new SnareLooks.WardBell());
        LOOKS.put("trip", new SnareLooks.Trip());
        LOOKS.put("hedge", new SnareLooks.Hedge());
        LOOKS.put("cordon", new SnareLooks.Cordon());
        LOOKS.put("dead_air", new SnareLooks.DeadAir());
        LOOKS.put("guarded_chest", new SnareLooks.GuardedChest());
        LOOKS.put("slip_line", new SnareLooks.SlipLine());
        LOOKS.put("watched_door", new SnareLooks.WatchedDoor());
        LOOKS.put("barbed_ward", new SnareLooks.BarbedWard());
        LOOKS.put("long_bar", new SnareLooks.LongBar());
        LOOKS.put("sally_port", new SnareLooks.SallyPort());
        LOOKS.put("refused_ground", new SnareLooks.RefusedGround());
        // The Near War (Martial): the guard meets the guard, fang to fang.
        LOOKS.put("half_step", new NearWarLooks.HalfStep());
        // "riposte" here and "arm_riposte_mantle" in the armed run are separate keys. The kit key
        // carries its own prefix, so the martial figure and the armed look do not collide.
        LOOKS.put("riposte", new NearWarLooks.Riposte());
        LOOKS.put("bracer", new NearWarLooks.Bracer());
        LOOKS.put("grapple", new NearWarLooks.Grapple());
        LOOKS.put("wrestler", new NearWarLooks.Wrestler());
        LOOKS.put("foul_blow", new NearWarLooks.FoulBlow());
        LOOKS.put("two_cuts", new NearWarLooks.TwoCuts());
        LOOKS.put("shield_break", new NearWarLooks.ShieldBreak());
        LOOKS.put("inside_guard", new NearWarLooks.InsideGuard());
        LOOKS.put("disarm", new NearWarLooks.Disarm());
        LOOKS.put("heavy_hand", new NearWarLooks.HeavyHand());
        LOOKS.put("sweep", new NearWarLooks.Sweep());
        LOOKS.put("stopped_blade", new NearWarLooks.StoppedBlade());
        LOOKS.put("underhand", new NearWarLooks.Underhand());
        LOOKS.put("bull_rush", new NearWarLooks.BullRush());
        LOOKS.put("bind_weapon", new NearWarLooks.BindWeapon());
        LOOKS.put("cracked_guard", new NearWarLooks.CrackedGuard());
        LOOKS.put("backhand", new NearWarLooks.Backhand());
        LOOKS.put("locked_step", new NearWarLooks.LockedStep());
        LOOKS.put("killing_ground", new NearWarLooks.KillingGround());
        LOOKS.put("opened_vein", new NearWarLooks.OpenedVein());
        LOOKS.put("parry", new NearWarLooks.Parry());
        // The Far War (Martial): the problem of reaching.
        LOOKS.put("ranging_shot", new FarWarLooks.RangingShot());
        LOOKS.put("enfilade", new FarWarLooks.Enfilade());
        LOOKS.put("dropped_round", new FarWarLooks.DroppedRound());
        LOOKS.put("counterbattery", new FarWarLooks.Counterbattery());
        LOOKS.put("long_pull", new FarWarLooks.LongPull());
        LOOKS.put("volley_fire", new FarWarLooks.VolleyFire());
        LOOKS.put("held_shot", new FarWarLooks.HeldShot());
        LOOKS.put("skipping_stone", new FarWarLooks.SkippingStone());
        LOOKS.put("range_card", new FarWarLooks.RangeCard());
        LOOKS.put("suppression", new FarWarLooks.Suppression());
        LOOKS.put("bracketed_shot", new FarWarLooks.BracketedShot());
        LOOKS.put("interdiction", new FarWarLooks.Interdiction());
        LOOKS.put("wall_breaker", new FarWarLooks.WallBreaker());
        LOOKS.put("spotter", new FarWarLooks.Spotter());
        LOOKS.put("falling_line", new FarWarLooks.FallingLine());
        LOOKS.put("grapeshot", new FarWarLooks.Grapeshot());
        LOOKS.put("overshoot", new FarWarLooks.Overshoot());
        LOOKS.put("ricochet", new FarWarLooks.Ricochet());
        LOOKS.put("standing_barrage", new FarWarLooks.StandingBarrage());
        LOOKS.put("windage", new FarWarLooks.Windage());
        LOOKS.put("marked_field", new FarWarLooks.MarkedField());
        LOOKS.put("broadside", new FarWarLooks.Broadside());
        // The Raising Circle: the year told in whole scenes.
        LOOKS.put("raising", new CeremonialLooks.Raising());
        LOOKS.put("long_reading", new CeremonialLooks.LongReading());
        LOOKS.put("great_waking", new CeremonialLooks.GreatWaking());
        LOOKS.put("ossuary", new CeremonialLooks.Ossuary());
        LOOKS.put("named_day", new CeremonialLooks.NamedDay());
        LOOKS.put("great_binding", new CeremonialLooks.GreatBinding());
        // "reckoning_of_ground" and the Guild key "reckoning" are independent entries, and lookup
        // by one never yields the other.
        LOOKS.put("reckoning_of_ground", new CeremonialLooks.ReckoningOfGround());
        LOOKS.put("anchoring", new CeremonialLooks.Anchoring());
        LOOKS.put("second_sun", new CeremonialLooks.SecondSun());
        LOOKS.put("deep_delving", new CeremonialLooks.DeepDelving());
        LOOKS.put("mending_of_the_land", new CeremonialLooks.MendingOfTheLand());
        LOOKS.put("calling_down", new CeremonialLooks.CallingDown());
        LOOKS.put("court", new CeremonialLooks.Court());
        LOOKS.put("winter", new CeremonialLooks.Winter());
        LOOKS.put("great_ward", new CeremonialLooks.GreatWard());
        LOOKS.put("reforging", new CeremonialLooks.Reforging());
        LOOKS.put("homecoming", new CeremonialLooks.Homecoming());
        LOOKS.put("long_night", new CeremonialLooks.LongNight());
        LOOKS.put("settling", new CeremonialLooks.Settling());
        LOOKS.put("answer_of_the_ground", new CeremonialLooks.AnswerOfTheGround());
    // The Greater Account: what the world does.
    LOOKS.put("standing_mountain", new CataclysmLooks.StandingMountain());
    LOOKS.put("answering_ground", new CataclysmLooks.AnsweringGround());
    LOOKS.put("sundering_of_the_sky", new CataclysmLooks.SunderingOfTheSky());
    LOOKS.put("silence", new CataclysmLooks.Silence());
    // "rain_of_iron" and the later "iron_rain" use the same words in reverse but are unrelated
    // keys. They are backed by CataclysmLooks.RainOfIron and BookLooksA.IronRain.
    LOOKS.put("rain_of_iron", new CataclysmLooks.RainOfIron());
    LOOKS.put("furnace", new CataclysmLooks.Furnace());
    LOOKS.put("last_word", new CataclysmLooks.LastWord());
    LOOKS.put("second_hand", new CataclysmLooks.SecondHand());
    LOOKS.put("sea_called", new CataclysmLooks.SeaCalled());
    LOOKS.put("great_levelling", new CataclysmLooks.GreatLevelling());
    LOOKS.put("wandering_waste", new CataclysmLooks.WanderingWaste());
    LOOKS.put("hand_of_the_well", new CataclysmLooks.HandOfTheWell());
    LOOKS.put("marching_wall", new CataclysmLooks.MarchingWall());
    LOOKS.put("called_storm", new CataclysmLooks.CalledStorm());
    // "thunderhead" is backed by Strikes.Thunderhead though it sits in the CataclysmLooks run. Any
    // FigureLook type can back a key.
    LOOKS.put("thunderhead", new Strikes.Thunderhead());
    LOOKS.put("opened_ground", new CataclysmLooks.OpenedGround());
    LOOKS.put("the_fall", new CataclysmLooks.TheFall());
    LOOKS.put("long_winters_hand", new CataclysmLooks.LongWintersHand());
    LOOKS.put("unwriting", new CataclysmLooks.Unwriting());
    // "great_unpicking" here and "unpicking" in the Guild run are distinct keys with distinct
    // classes.
    LOOKS.put("great_unpicking", new CataclysmLooks.GreatUnpicking());
    LOOKS.put("hollowing", new CataclysmLooks.Hollowing());
    LOOKS.put("roots_of_the_hill", new CataclysmLooks.RootsOfTheHill());
        // Herald of the Long Voyage: the silent tongue.
        LOOKS.put("coursing", new BookLooksC.Coursing());
        LOOKS.put("earthstop", new BookLooksC.Earthstop());
        LOOKS.put("slot", new BookLooksC.Slot());
        LOOKS.put("waylay", new BookLooksC.Waylay());
        LOOKS.put("counterweight", new BookLooksC.Counterweight());
        LOOKS.put("hard_landing", new BookLooksC.HardLanding());
        LOOKS.put("put_back", new BookLooksC.PutBack());
        LOOKS.put("counterproof", new BookLooksC.Counterproof());
        LOOKS.put("first_state", new BookLooksC.FirstState());
        LOOKS.put("second_pull", new BookLooksC.SecondPull());
        LOOKS.put("tally", new BookLooksC.Tally());
        LOOKS.put("flinch", new BookLooksC.Flinch());
        LOOKS.put("long_measure", new BookLooksC.LongMeasure());
        LOOKS.put("absent_hand", new BookLooksC.AbsentHand());
        LOOKS.put("making_whole", new BookLooksC.MakingWhole());
        // Guild Account: the bureaucratic vocabulary.
        LOOKS.put("arms_price", new BookLooksB.ArmsPrice());
        LOOKS.put("guttering", new BookLooksB.Guttering());
        LOOKS.put("long_debt", new BookLooksB.LongDebt());
        LOOKS.put("quiet_hour", new BookLooksB.QuietHour());
        LOOKS.put("reckoning", new BookLooksB.Reckoning());
        LOOKS.put("salt_line", new BookLooksB.SaltLine());
        LOOKS.put("second_reading", new BookLooksB.SecondReading());
        LOOKS.put("truths_address", new BookLooksB.TruthsAddress());
        LOOKS.put("unpicking", new BookLooksB.Unpicking());
        LOOKS.put("unstringing", new BookLooksB.Unstringing());
        LOOKS.put("carters_line", new BookLooksB.CartersLine());
        LOOKS.put("draw_down", new BookLooksB.DrawDown());
        LOOKS.put("fold", new BookLooksB.Fold());
        LOOKS.put("long_walk", new BookLooksB.LongWalk());
        LOOKS.put("quiet_room", new BookLooksB.QuietRoom());
        LOOKS.put("sump", new BookLooksB.Sump());
        LOOKS.put("borrowing", new BookLooksB.Borrowing());
        LOOKS.put("causeway", new BookLooksB.Causeway());
        LOOKS.put("datum", new BookLooksB.Datum());
        LOOKS.put("plinth", new BookLooksB.Plinth());
        LOOKS.put("entrenchment", new BookLooksB.Entrenchment());
        LOOKS.put("far_stone", new BookLooksB.FarStone());
        LOOKS.put("ram", new BookLooksB.Ram());
        LOOKS.put("undermining", new BookLooksB.Undermining());
        // Anatomist Ward, set 2: the known body's labours.
        LOOKS.put("blindside", new BookLooksA.Blindside());
        LOOKS.put("cleave", new BookLooksA.Cleave());
        LOOKS.put("cobbling", new BookLooksA.Cobbling());
        LOOKS.put("feint", new BookLooksA.Feint());
        LOOKS.put("field_dressing", new BookLooksA.FieldDressing());
        LOOKS.put("open_country", new BookLooksA.OpenCountry());
        LOOKS.put("sightline", new BookLooksA.Sightline());
        LOOKS.put("slice", new BookLooksA.Slice());
        LOOKS.put("step", new BookLooksA.Step());
        LOOKS.put("striking", new BookLooksA.Striking());
        LOOKS.put("survey", new BookLooksA.Survey());
        // "waking" is separate from the Ceremonial "great_waking" and the Physic "waking_nerve";
        // each key resolves to its own class.
        LOOKS.put("waking", new BookLooksA.Waking());
        // The Founding: bespoke figures.
        LOOKS.put("hobble", new FoundingLooks.Hobble());
        LOOKS.put("threshold", new FoundingLooks.Threshold());
        LOOKS.put("still_water", new FoundingLooks.StillWater());
        LOOKS.put("held_sky", new FoundingLooks.HeldSky());
        LOOKS.put("snare", new FoundingLooks.Snare());
        LOOKS.put("deadfall", new FoundingLooks.Deadfall());
        // "turning" is backed by FoundingLooks.TurningShell. It is unrelated to "turning_tide",
        // "turning_waste" and "arm_hoardgate_turning".
        LOOKS.put("turning", new FoundingLooks.TurningShell());
        LOOKS.put("light_of_the_blade", new FoundingLooks.LightOfTheBlade());
        LOOKS.put("dry_point", new FoundingLooks.DryPoint());
        LOOKS.put("watermark", new FoundingLooks.Watermark());
        LOOKS.put("ligature", new FoundingLooks.Ligature());
        LOOKS.put("closing_hand", new FoundingLooks.ClosingHand());
        LOOKS.put("standing_cold", new FoundingLooks.StandingCold());
        // The Arch: Anatomist Ward — the Trained Eye, the Cartwright.
        LOOKS.put("blotting", new BookLooksA.Blotting());
        LOOKS.put("wet_path", new BookLooksA.WetPath());
        LOOKS.put("long_second", new BookLooksA.LongSecond());
        LOOKS.put("unquenched", new BookLooksA.Unquenched());
        LOOKS.put("answering_sky", new BookLooksA.AnsweringSky());
        LOOKS.put("iron_rain", new BookLooksA.IronRain());
        LOOKS.put("standing_wave", new BookLooksA.StandingWave());
        // "sundering" here and "sundering_of_the_sky" in the Cataclysm run are two keys with two
        // classes. A lookup must name one of them exactly.
        LOOKS.put("sundering", new BookLooksA.Sundering());
        // Millenary Archive: the teaching hand.
        LOOKS.put("rote", new CraftLooks.Rote());
        LOOKS.put("widows_mark", new CraftLooks.WidowsMark());
        LOOKS.put("understudy", new CraftLooks.Understudy());
        LOOKS.put("same_hand", new CraftLooks.SameHand());
        LOOKS.put("countersign", new CraftLooks.Countersign());
        // The Machinist's Cant: linkage, stress, and the long shaft.
        LOOKS.put("millrace", new CraftLooks.Millrace());
        LOOKS.put("long_shaft", new CraftLooks.LongShaft());
        // "wheel_reading" here and "wheel" in the war run are distinct keys, backed by CraftLooks
        // and WarLooks respectively.
        LOOKS.put("wheel_reading", new CraftLooks.WheelReading());
        // Vision Deep: the traced surface.
        LOOKS.put("intaglio", new TracedLooks.Intaglio());
        LOOKS.put("cartoon", new TracedLooks.Cartoon());
        // The key "leat_by_hand" is backed by TracedLooks.Leat, so of("leat") returns null.
        LOOKS.put("leat_by_hand", new TracedLooks.Leat());
        // The Volume of War: aimed violence as record.
        LOOKS.put("straight_line", new WarLooks.StraightLine());
        LOOKS.put("wheel", new WarLooks.Wheel());
        LOOKS.put("quillstorm", new WarLooks.Quillstorm());
        LOOKS.put("mortarfall", new WarLooks.Mortarfall());
        LOOKS.put("turning_waste", new WarLooks.TurningWaste());
        LOOKS.put("bastion", new WarLooks.Bastion());
        // These two keys sit under the war heading but are backed by BookLooksA, not WarLooks.
        LOOKS.put("holdfast", new BookLooksA.Holdfast());
        LOOKS.put("levy", new BookLooksA.Levy());
        // Vision Deep: the traced surface, continued.
        LOOKS.put("standing_score", new TracedLooks.StandingScore());
        LOOKS.put("anamorph", new TracedLooks.Anamorph());
        LOOKS.put("reredos", new TracedLooks.Reredos());
        LOOKS.put("orrery", new TracedLooks.Orrery());
        // Kit figures (cantrip gear, hand-owned).
        LOOKS.put("tool_bench_dog", new ToolLooks.BenchDog());
        LOOKS.put("tool_stepping_rule", new ToolLooks.SteppingRule());
        LOOKS.put("tool_tether_ring", new ToolLooks.TetherRing());
        LOOKS.put("tool_grounding_stake", new ToolLooks.GroundingStake());
        // The Studied Wrack (Armory): armed looks keyed by kit id.
        LOOKS.put("arm_wrackspear", new ArmLooks.Wrackspear());
        LOOKS.put("arm_bladecrown", new ArmLooks.Bladecrown());
        LOOKS.put("arm_starveling_greatsword", new ArmLooks.StarvelingGreatsword());
        LOOKS.put("arm_quarry_helm", new ArmLooks.QuarryHelm());
        LOOKS.put("arm_hurlfang", new ArmLooks.Hurlfang());
        LOOKS.put("arm_riposte_mantle", new ArmLooks.RiposteMantle());
        LOOKS.put("arm_culling_glaive", new ArmLooks.CullingGlaive());
        LOOKS.put("arm_kindled_hilt", new ArmLooks.KindledHilt());
        LOOKS.put("arm_cinderstride_greaves", new ArmLooks.CinderstrideGreaves());
        LOOKS.put("arm_hollowbow", new ArmLooks.Hollowbow());
        // Hoardgate Authority: the metalwork forms.
    LOOKS.put("arm_hoardgate_open", new HoardgateLooks.Open());
    LOOKS.put("arm_hoardgate_stream", new HoardgateLooks.Stream());
    LOOKS.put("arm_hoardgate_named", new HoardgateLooks.Named());
    LOOKS.put("arm_hoardgate_volley", new HoardgateLooks.Volley());
    LOOKS.put("arm_hoardgate_ea", new HoardgateLooks.Ea());
    LOOKS.put("arm_hoardgate_turning", new HoardgateLooks.Turning());
    LOOKS.put("arm_hoardgate_drop", new HoardgateLooks.Drop());
    LOOKS.put("arm_hoardgate_guard", new HoardgateLooks.Guard());
    LOOKS.put("arm_hoardgate_recall", new HoardgateLooks.Recall());
    LOOKS.put("arm_hoardgate_planting", new HoardgateLooks.Planting());
    LOOKS.put("arm_hoardgate_vault", new HoardgateLooks.Vault());
    LOOKS.put("arm_hoardgate_fist", new HoardgateLooks.Fist());
    LOOKS.put("arm_hoardgate_lapse", new HoardgateLooks.Lapse());
    LOOKS.put("arm_hoardgate_regrow", new HoardgateLooks.Regrow());
    LOOKS.put("arm_hoardgate_cadence", new HoardgateLooks.Cadence());
        // The Weapon's Own Histories Vol. III.
        LOOKS.put("arm_hoardgate_empty", new HoardgateLooks.Empty());
        LOOKS.put("arm_hoardgate_unheld", new HoardgateLooks.Unheld());
        LOOKS.put("arm_hoardgate_round", new HoardgateLooks.Round());
        // The Weapon's Own Histories Vol. I: the eight weapon kits.
    LOOKS.put("weapon_proof_press", new WeaponLooks.ProofPress());
    LOOKS.put("weapon_unbroken_stroke", new WeaponLooks.UnbrokenStroke());
    LOOKS.put("weapon_fugitive_edge", new WeaponLooks.FugitiveEdge());
    LOOKS.put("weapon_fallow_pike", new WeaponLooks.FallowPike());
    LOOKS.put("weapon_tithe_blade", new WeaponLooks.TitheBlade());
    LOOKS.put("weapon_seam_hook", new WeaponLooks.SeamHook());
    LOOKS.put("weapon_letting_fleam", new WeaponLooks.LettingFleam());
    LOOKS.put("weapon_common_bill", new WeaponLooks.CommonBill());
        // The Lantern Sea — ability aftermaths and equipment.
        LOOKS.put("lantern_sea", new UltimateLooksD.Lantern());
        LOOKS.put("restoration_sigil", new UltimateLooksD.Restoration());
        // "kiln_of_the_world" and the Fire key "kiln" are separate entries, so each lookup gets
        // its own class.
        LOOKS.put("kiln_of_the_world", new UltimateLooksD.Kiln());
        // The long Ultimate tail: UltimateLooksA adds its own entries, then
        // OwnEffects backs the two wired here.
        UltimateLooksA.into(LOOKS);
        // This put runs after into, so for this key it replaces anything into stored. Each of the
        // two keys gets its own new OwnEffects instance; they are not the same object.
        LOOKS.put("weight_of_names", new UltimateLooksA.OwnEffects());
        LOOKS.put("long_wake", new UltimateLooksA.OwnEffects());
    }

    /**
     * The private constructor leaves no way to create an instance, so the class is used only
     * through of and figures.
     */
    private FigureLooks() {}

    /** Look for a figure key, or null if that figure has no particle identity. */
    public static FigureLook of(String figure) {
        // A null or empty key returns null without touching the map. Otherwise HashMap.get returns
        // the registered look, or null when the key was never put. For example, of("fog") returns
        // the same WeatherLooks.Fog object on every call, while of(" fog") returns null because
        // nothing is trimmed. The returned object is shared, so any state a look holds is seen by
        // every caller of that key.
        return figure == null || figure.isEmpty() ? null : LOOKS.get(figure);
    }

    /** Every figure key that has a look wired. */
    public static Set<String> figures() {
        // Returns an unmodifiable view over the map's key set, not a copy; add or remove on it
        // throws UnsupportedOperationException. Iteration order follows HashMap hashing and is not
        // guaranteed to match the order of the put calls above. No code here writes to the map
        // after initialization, so the set's contents do not change while it is in use.
        return Collections.unmodifiableSet(LOOKS.keySet());
    }
}

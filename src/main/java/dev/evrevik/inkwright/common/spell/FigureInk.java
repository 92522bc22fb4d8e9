/*
 * Maps spell figures to drawing parameters: an ARGB colour, a sheet index, spoke and side counts,
 * and a shape family. A static table filled when the class loads holds fixed looks keyed by id
 * path. of() checks that table first and otherwise builds a look from a non-negative string hash
 * of the path, so the same path and colour always yield the same look. The hash from seed() feeds
 * every derived value: spokes, sides, form, sheet and a hue, saturation and brightness shift of
 * the caller's colour. Listed figures also take their spoke and side counts from that hash; only
 * colour, sheet and form are written into the table.
 */
package dev.evrevik.inkwright.common.spell;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * How a figure is drawn. Every listed figure has a fixed {@link Look}; figures
 * not listed get one derived from the figure id by {@link #of(Spell, int)}, so
 * the shape is deterministic for a given id.
 */
public final class FigureInk {

	/** The shape family a figure draws. */
	public enum Form { RING, SPIRAL, LATTICE, CHEVRONS, SCATTER, CROSS, COLUMNS, PETALS }

	/**
	 * One figure's drawing.
	 *
	 * @param color  the figure's ARGB tint
	 * @param sheet  the sheet index
	 * @param spokes how many copies of {@link #form} are drawn
	 * @param sides  how many points the outline traces
	 * @param form   which shape family is drawn
	 */
	public record Look(int color, int sheet, int spokes, int sides, Form form) {}

	/** Listed figures, keyed by the figure id's path. */
	private static final Map<String, Look> BOOK = new HashMap<>();

	static {
		// The static block runs in textual order after BOOK's initializer, so BOOK already exists
		// when ink() is called; moving the BOOK declaration below this block would make every
		// ink() call fail on a null map. Each entry gives the path, a signed int holding the ARGB
		// colour, the sheet index and the shape family.
		ink("absent_hand", -1715481368, 5, Form.PETALS);
		ink("adit", -10858168, 6, Form.CROSS);
		ink("assay", -1054766, 2, Form.LATTICE);
		ink("backfill", -7703464, 6, Form.CROSS);
		ink("bakers_hour", -1006020, 0, Form.RING);
		ink("bedrock_sense", -1511692, 2, Form.LATTICE);
		ink("beekeepers_word", -1530322, 5, Form.PETALS);
		ink("bellstroke", -6310184, 1, Form.CHEVRONS);
		ink("blackdamp", -8753240, 2, Form.LATTICE);
		ink("blotting", -6310184, 1, Form.CHEVRONS);
		ink("bond", -2513855, 3, Form.COLUMNS);
		ink("boundary", -6586410, 0, Form.RING);
		ink("broken_cloud", -8410928, 8, Form.SCATTER);
		ink("cage", -2054048, 7, Form.SPIRAL);
		ink("carry", -4675879, 0, Form.RING);
		ink("chaff", -3564998, 8, Form.SCATTER);
		ink("chokedamp", -3622838, 8, Form.SCATTER);
		ink("cistern", -6772556, 8, Form.SCATTER);
		ink("cold_larder", -2298894, 2, Form.LATTICE);
		ink("cold_trail", 1724437728, 8, Form.SCATTER);
		ink("countersign", -2575268, 0, Form.RING);
		ink("course", -4935514, 3, Form.COLUMNS);
		ink("deadfall_watch", -3915206, 8, Form.SCATTER);
		ink("deep_root", -8758726, 0, Form.RING);
		ink("downpour", -10719616, 8, Form.SCATTER);
		ink("dowser", -9453664, 2, Form.LATTICE);
		ink("dressing", -857656, 1, Form.CHEVRONS);
		ink("dry_spot", -2572168, 2, Form.LATTICE);
		ink("dry_year", -4607324, 7, Form.SPIRAL);
		ink("drystone", -7368826, 8, Form.SCATTER);
		ink("even_cut", -2567484, 1, Form.CHEVRONS);
		ink("fallow_hand", -4609654, 8, Form.SCATTER);
		ink("false_wall", -7566188, 1, Form.CHEVRONS);
		ink("falsework", -2043224, 8, Form.SCATTER);
		ink("fetch", -2049952, 3, Form.COLUMNS);
		ink("firebreak", -9543079, 0, Form.RING);
		ink("firesetting", -2858438, 7, Form.SPIRAL);
		ink("fog", -1513240, 2, Form.LATTICE);
		ink("freshet", -2299150, 2, Form.LATTICE);
		ink("frost_watch", -1003408, 7, Form.SPIRAL);
		ink("glare", -1046, 3, Form.COLUMNS);
		ink("grafting", -8534934, 1, Form.CHEVRONS);
		ink("handcart", -2052022, 2, Form.LATTICE);
		ink("handwash", -8481120, 8, Form.SCATTER);
		ink("hard_rock", -6314316, 2, Form.LATTICE);
		ink("hoarfrost", -2299666, 2, Form.LATTICE);
		ink("holdfast", -6310184, 1, Form.CHEVRONS);
		ink("housekeeping", -7567744, 8, Form.SCATTER);
		ink("keystone", -2578116, 7, Form.SPIRAL);
		ink("kindling", -3431574, 1, Form.CHEVRONS);
		ink("lantern", -11654, 7, Form.SPIRAL);
		ink("levee", -7572398, 6, Form.CROSS);
		ink("level_ground", -7574971, 8, Form.SCATTER);
		ink("loan", -854273, 3, Form.COLUMNS);
		ink("long_debt", -6303606, 7, Form.SPIRAL);
		ink("long_drought", -4153264, 7, Form.SPIRAL);
		ink("long_furrow", -7710165, 1, Form.CHEVRONS);
		ink("long_row", -8400774, 1, Form.CHEVRONS);
		ink("long_shaft", -4209464, 1, Form.CHEVRONS);
		ink("lookback", -4934476, 0, Form.RING);
		ink("millrace", -3431606, 1, Form.CHEVRONS);
		ink("named_hand", -4669236, 8, Form.SCATTER);
		ink("nightsight", -6642512, 0, Form.RING);
		ink("nightwatch", -10596742, 0, Form.RING);
		ink("orchard_rule", -10506406, 0, Form.RING);
		ink("ore_cart", -5196612, 3, Form.COLUMNS);
		ink("ore_sense", -10508072, 5, Form.PETALS);
		ink("pack_rat", -6654904, 0, Form.RING);
		ink("parting", -11628344, 2, Form.LATTICE);
		ink("plumb_bob", -854792, 3, Form.COLUMNS);
		ink("pollen", -863670, 8, Form.SCATTER);
		ink("prop", -2774710, 7, Form.SPIRAL);
		ink("quickening", -9453750, 3, Form.COLUMNS);
		ink("quiet_hour", -7362876, 0, Form.RING);
		ink("rafter", -3572946, 1, Form.CHEVRONS);
		ink("reading_light", -1521520, 7, Form.SPIRAL);
		ink("reckoned_load", -7564648, 1, Form.CHEVRONS);
		ink("reckoning", -16119284, 0, Form.RING);
		ink("render", -1185572, 2, Form.LATTICE);
		ink("rendered_face", -5657166, 1, Form.CHEVRONS);
		ink("rime", -1773322, 2, Form.LATTICE);
		ink("rise", -7567232, 6, Form.CROSS);
		ink("rootfast", -1642252, 2, Form.LATTICE);
		ink("rote", -2698556, 0, Form.RING);
		ink("rough_out", -5728128, 6, Form.CROSS);
		ink("salt", -593178, 1, Form.CHEVRONS);
		ink("salt_line", -1511692, 1, Form.CHEVRONS);
		ink("salvage", -4681126, 1, Form.CHEVRONS);
		ink("same_hand", -3619660, 3, Form.COLUMNS);
		ink("sap_line", -2520533, 3, Form.COLUMNS);
		ink("scaffold", -2045832, 5, Form.PETALS);
		ink("scarecrow", -2047904, 0, Form.RING);
		ink("scouring", -6310184, 1, Form.CHEVRONS);
		ink("sea_wall", -6246728, 8, Form.SCATTER);
		ink("second_reading", -2564892, 3, Form.COLUMNS);
		ink("second_spring", -6564260, 5, Form.PETALS);
		ink("set_square", -8410940, 2, Form.LATTICE);
		ink("sett", -13751254, 7, Form.SPIRAL);
		ink("sheeps_word", -724504, 3, Form.COLUMNS);
		ink("shuttered_eye", -3557144, 0, Form.RING);
		ink("signal", -723713, 7, Form.SPIRAL);
		ink("silage", -7364496, 2, Form.LATTICE);
		ink("silhouette", -8406785, 5, Form.PETALS);
		ink("sitting_fire", -868262, 7, Form.SPIRAL);
		ink("slush", -5722444, 8, Form.SCATTER);
		ink("snowline", -985864, 2, Form.LATTICE);
		ink("sound_roof", -9537917, 2, Form.LATTICE);
		ink("sounding", -8411960, 2, Form.LATTICE);
		ink("spring_head", -10508168, 2, Form.LATTICE);
		ink("squall", -7826272, 8, Form.SCATTER);
		ink("stand_in", -2596790, 0, Form.RING);
		ink("standing_hay", -1851046, 1, Form.CHEVRONS);
		ink("standing_pot", -1539014, 8, Form.SCATTER);
		ink("standing_water", -7355176, 2, Form.LATTICE);
		ink("steeping", -5739848, 8, Form.SCATTER);
		ink("still", -4161456, 2, Form.LATTICE);
		ink("stocktaking", -3551274, 8, Form.SCATTER);
		ink("stope", -2575282, 2, Form.LATTICE);
		ink("straight_wall", -4145740, 6, Form.CROSS);
		ink("sump_pump", -11628608, 2, Form.LATTICE);
		ink("sunk_post", -8761814, 1, Form.CHEVRONS);
		ink("thaw", -9456472, 7, Form.SPIRAL);
		ink("threadbare", -3554636, 8, Form.SCATTER);
		ink("thunderhead", -6310184, 1, Form.CHEVRONS);
		ink("timbering", -6653360, 2, Form.LATTICE);
		ink("truths_address", -724244, 5, Form.PETALS);
		ink("turned_table", -8410936, 3, Form.COLUMNS);
		ink("turning_tide", -5717808, 8, Form.SCATTER);
		ink("underpinning", -7704240, 6, Form.CROSS);
		ink("understudy", -10848600, 5, Form.PETALS);
		ink("undertow", -13739400, 8, Form.SCATTER);
		ink("unpicking", -9538954, 8, Form.SCATTER);
		ink("unstringing", -6643544, 1, Form.CHEVRONS);
		ink("waterspout", -12027728, 2, Form.LATTICE);
		ink("weather_eye", -2576288, 2, Form.LATTICE);
		ink("weathering", -8745894, 7, Form.SPIRAL);
		ink("weeding", -6641520, 0, Form.RING);
		ink("weir", -11628408, 2, Form.LATTICE);
		ink("wet_feet", -10508128, 2, Form.LATTICE);
		ink("wet_path", -6310184, 1, Form.CHEVRONS);
		ink("wet_year", -11650520, 8, Form.SCATTER);
		ink("wheel_reading", -3431606, 3, Form.COLUMNS);
		ink("whetted_edge", -1511694, 1, Form.CHEVRONS);
		ink("widows_mark", -7583174, 0, Form.RING);
		ink("windfall", -2994116, 8, Form.SCATTER);
		ink("windrow", -3561877, 3, Form.COLUMNS);
		ink("winze", -12699082, 7, Form.SPIRAL);
		// The order of ink calls does not affect lookup because BOOK is a hash map. Only a
		// repeated name would matter, and then the later call's look would replace the earlier
		// one.
		ink("ashfall", -5199198, 8, Form.SCATTER);
		ink("backdraught", -2594224, 8, Form.SCATTER);
		ink("banked_fire", -4963286, 8, Form.SCATTER);
		ink("bellows", -4153232, 7, Form.SPIRAL);
		ink("cinder", -2060224, 7, Form.SPIRAL);
		ink("cold_forge", -10711872, 2, Form.LATTICE);
		ink("draw", -726312, 7, Form.SPIRAL);
		ink("ember_line", -1548256, 7, Form.SPIRAL);
		ink("fireproof", -12962256, 8, Form.SCATTER);
		ink("firewalk", -999328, 7, Form.SPIRAL);
		ink("flashover", -3888, 7, Form.SPIRAL);
		ink("forge_hand", -2066392, 7, Form.SPIRAL);
		ink("kiln", -5744584, 8, Form.SCATTER);
		ink("low_smoke", -9541018, 8, Form.SCATTER);
		ink("quench", -9459512, 2, Form.LATTICE);
		ink("slow_match", -3631024, 7, Form.SPIRAL);
		ink("smoulder", -7583192, 7, Form.SPIRAL);
		ink("tempering", -6784832, 0, Form.RING);
		ink("the_char", -13751770, 8, Form.SCATTER);
		ink("wildfire", -4669368, 7, Form.SPIRAL);
		ink("afterimage", -4670264, 5, Form.PETALS);
		ink("blind_spot", -7827296, 8, Form.SCATTER);
		ink("bright_hour", -8052, 5, Form.PETALS);
		ink("colour_line", -2074480, 3, Form.COLUMNS);
		ink("dazzle", -1048, 5, Form.PETALS);
		ink("ghostlight", -3088152, 8, Form.SCATTER);
		ink("long_look", -10707752, 3, Form.COLUMNS);
		ink("makers_mark", -4153272, 5, Form.PETALS);
		ink("mirror", -3615524, 5, Form.PETALS);
		ink("overlook", -3352348, 3, Form.COLUMNS);
		ink("sealed_eye", -14014416, 8, Form.SCATTER);
		ink("backtrack", -9663288, 3, Form.COLUMNS);
		ink("cut_corner", -10724184, 5, Form.PETALS);
		ink("deep_wade", -12678028, 0, Form.RING);
		ink("downhill", -8879988, 0, Form.RING);
		ink("fast_water", -12012344, 3, Form.COLUMNS);
		ink("ferry", -11756384, 3, Form.COLUMNS);
		ink("foot_sore", -5728128, 8, Form.SCATTER);
		ink("hoofsure", -4155028, 0, Form.RING);
		ink("landmark", -986888, 3, Form.COLUMNS);
		ink("long_stride", -6521648, 3, Form.COLUMNS);
		ink("marching_road", -2049952, 3, Form.COLUMNS);
		ink("nightfall_watch", -11768672, 5, Form.PETALS);
		ink("pass", -7697776, 1, Form.CHEVRONS);
		ink("portage", -5207984, 3, Form.COLUMNS);
		ink("rope", -3624832, 3, Form.COLUMNS);
		ink("sledge", -6655928, 3, Form.COLUMNS);
		ink("stair", -6249304, 3, Form.COLUMNS);
		ink("sure_foot", -7574972, 0, Form.RING);
		ink("watched_path", -3106736, 0, Form.RING);
		ink("way_marked", -9650040, 3, Form.COLUMNS);
		ink("windbreak", -6642516, 0, Form.RING);
		ink("windward", -3153684, 0, Form.RING);
		ink("beast_speech", -6259512, 3, Form.COLUMNS);
		ink("bell_wether", -3628992, 0, Form.RING);
		ink("blood_trail", -5230536, 5, Form.PETALS);
		ink("bolt_hole", -11777980, 8, Form.SCATTER);
		ink("broken_in", -4419488, 5, Form.PETALS);
		ink("carrion_call", -9672604, 8, Form.SCATTER);
		ink("cull", -6516600, 5, Form.PETALS);
		ink("drover", -8607652, 5, Form.PETALS);
		ink("hobbled_beast", -8616820, 0, Form.RING);
		ink("hunts_end", -6281168, 1, Form.CHEVRONS);
		ink("kennel", -7575484, 0, Form.RING);
		ink("long_watch", -3617580, 0, Form.RING);
		ink("lure", -3114856, 0, Form.RING);
		ink("milking", -724764, 3, Form.COLUMNS);
		ink("packbond", -10711872, 3, Form.COLUMNS);
		ink("quiet_herd", -6643546, 8, Form.SCATTER);
		ink("rein", -6260656, 3, Form.COLUMNS);
		ink("rut", -2585440, 8, Form.SCATTER);
		ink("sheepfold", -9656200, 0, Form.RING);
		ink("skinning", -7578564, 1, Form.CHEVRONS);
		ink("stand", -2056136, 5, Form.PETALS);
		ink("stillbirth", -7829364, 8, Form.SCATTER);
		ink("adrenaline", -1558496, 5, Form.PETALS);
		ink("blood_stopper", -6281160, 8, Form.SCATTER);
		ink("clean_wound", -2299664, 0, Form.PETALS);
		ink("constitution", -11753376, 0, Form.RING);
		ink("fever", -2072484, 7, Form.SPIRAL);
		ink("grafted_hand", -6529960, 1, Form.CHEVRONS);
		ink("held_breath", -10698560, 0, Form.RING);
		ink("long_convalescence", -2574216, 0, Form.RING);
		ink("marrow", -725808, 5, Form.PETALS);
		ink("numb", -9669504, 8, Form.SCATTER);
		ink("palsy", -7841624, 8, Form.SCATTER);
		ink("rigor", -8881024, 2, Form.LATTICE);
		ink("second_skin", -5721924, 0, Form.RING);
		ink("second_wind", -29632, 5, Form.PETALS);
		ink("set_bone", -988968, 1, Form.CHEVRONS);
		ink("shock", -2880, 3, Form.COLUMNS);
		ink("sleep", -5201704, 8, Form.SCATTER);
		ink("slow_draught", -1526692, 0, Form.RING);
		ink("sober", -3616556, 8, Form.SCATTER);
		ink("splint", -1515316, 0, Form.RING);
		ink("steady_hand", -10463048, 5, Form.PETALS);
		ink("waking_nerve", -995256, 3, Form.COLUMNS);
		ink("answer", -3879720, 2, Form.LATTICE);
		ink("apprentice", -10188600, 3, Form.COLUMNS);
		ink("blind_trust", -7313216, 3, Form.COLUMNS);
		ink("chorus", -997280, 7, Form.SPIRAL);
		ink("correction", -9129868, 1, Form.CHEVRONS);
		ink("cosigned", -7561000, 3, Form.COLUMNS);
		ink("debt_note", -5228472, 3, Form.COLUMNS);
		ink("handover", -1778496, 3, Form.COLUMNS);
		ink("over_the_shoulder", -1514280, 3, Form.COLUMNS);
		ink("refusal", -13094848, 1, Form.CHEVRONS);
		ink("second_chair", -6522808, 0, Form.RING);
		ink("shared_circle", -8601424, 0, Form.RING);
		ink("signature", -12826536, 5, Form.PETALS);
		ink("toll_shared", -5206960, 7, Form.SPIRAL);
		ink("witness_mark", -9670528, 0, Form.RING);
		ink("cheap_line", -4672344, 8, Form.SCATTER);
		ink("cold_start", -5717808, 2, Form.LATTICE);
		ink("deliberate_botch", -8376252, 1, Form.CHEVRONS);
		ink("dry_pen", -2041664, 5, Form.PETALS);
		ink("fair_copy", -988976, 5, Form.PETALS);
		ink("forgotten_figure", -9672592, 8, Form.SCATTER);
		ink("learners_circle", -2562836, 0, Form.RING);
		ink("ledger_line", -11760540, 0, Form.RING);
		ink("long_ink", -9677768, 8, Form.SCATTER);
		ink("overdrawn_line", -4169672, 7, Form.SPIRAL);
		ink("practised_eye", -7810896, 3, Form.COLUMNS);
		ink("ruled_page", -9402184, 0, Form.RING);
		ink("second_ink", -6533984, 8, Form.SCATTER);
		ink("slow_hand", -13620172, 8, Form.SCATTER);
		ink("standing_draft", -1512208, 8, Form.SCATTER);
		ink("wasted_draw", -7566192, 0, Form.RING);
		ink("backstop", -6514544, 3, Form.COLUMNS);
		ink("barbed_ward", -7827296, 1, Form.CHEVRONS);
		ink("caltrops", -2564896, 2, Form.LATTICE);
		ink("choke", -9418592, 3, Form.COLUMNS);
		ink("cordon", -4177864, 3, Form.COLUMNS);
		ink("dead_air", -10723224, 8, Form.SCATTER);
		ink("deadmans_line", -9404272, 3, Form.COLUMNS);
		ink("guarded_chest", -3106760, 5, Form.PETALS);
		ink("hedge", -12816328, 7, Form.SPIRAL);
		ink("held_door", -1523616, 5, Form.PETALS);
		ink("long_bar", -2299664, 5, Form.PETALS);
		ink("pitfall", -14410712, 8, Form.SCATTER);
		ink("refused_ground", -5732280, 7, Form.SPIRAL);
		ink("sally_port", -995208, 7, Form.SPIRAL);
		ink("slip_line", -10436392, 3, Form.COLUMNS);
		ink("toll_gate", -3628976, 5, Form.PETALS);
		ink("trip", -6262720, 3, Form.COLUMNS);
		ink("turnstile", -1511180, 0, Form.RING);
		ink("ward_bell", -5208008, 0, Form.RING);
		ink("watched_door", -3614492, 3, Form.COLUMNS);
		ink("weighted_floor", -10979168, 7, Form.SPIRAL);
		ink("backhand", -8365968, 1, Form.CHEVRONS);
		ink("bind_weapon", -5214136, 3, Form.COLUMNS);
		ink("bracer", -1525688, 5, Form.PETALS);
		ink("bull_rush", -4179928, 7, Form.SPIRAL);
		ink("cracked_guard", -7300960, 1, Form.CHEVRONS);
		ink("disarm", -3090208, 3, Form.COLUMNS);
		ink("foul_blow", -8614840, 8, Form.SCATTER);
		ink("grapple", -7567232, 3, Form.COLUMNS);
		ink("half_step", -5192488, 8, Form.SCATTER);
		ink("heavy_hand", -2066384, 7, Form.SPIRAL);
		ink("inside_guard", -10454884, 0, Form.RING);
		ink("killing_ground", -11786192, 7, Form.SPIRAL);
		ink("locked_step", -9406336, 3, Form.COLUMNS);
		ink("opened_vein", -6805448, 1, Form.CHEVRONS);
		ink("parry", -2036492, 5, Form.PETALS);
		ink("riposte", -4142896, 0, Form.RING);
		ink("shield_break", -5731232, 1, Form.CHEVRONS);
		ink("stopped_blade", -5714720, 2, Form.LATTICE);
		ink("sweep", -4937588, 8, Form.SCATTER);
		ink("two_cuts", -985864, 1, Form.CHEVRONS);
		ink("underhand", -12043184, 1, Form.CHEVRONS);
		ink("wrestler", -4157344, 3, Form.COLUMNS);
		ink("bracketed_shot", -5220296, 0, Form.RING);
		ink("broadside", -10960680, 3, Form.COLUMNS);
		ink("raising", -6314328, 1, Form.LATTICE);
		ink("long_reading", -12677160, 4, Form.COLUMNS);
		ink("great_waking", -10304134, 0, Form.PETALS);
		ink("ossuary", -1778496, 2, Form.COLUMNS);
		ink("named_day", -1525686, 7, Form.RING);
		ink("great_binding", -8616044, 6, Form.CROSS);
		ink("reckoning_of_ground", -11904392, 4, Form.LATTICE);
		ink("anchoring", -7568008, 1, Form.CROSS);
		ink("second_sun", -1007568, 7, Form.SPIRAL);
		ink("deep_delving", -9733570, 1, Form.SPIRAL);
		ink("mending_of_the_land", -12601680, 8, Form.PETALS);
		ink("calling_down", -2074072, 7, Form.CHEVRONS);
		ink("court", -4205336, 3, Form.COLUMNS);
		ink("winter", -3152142, 2, Form.SCATTER);
		ink("great_ward", -5665832, 8, Form.RING);
		ink("reforging", -3572923, 6, Form.CHEVRONS);
		ink("homecoming", -7417676, 5, Form.PETALS);
		ink("long_night", -14015432, 8, Form.SCATTER);
		ink("settling", -6774100, 2, Form.LATTICE);
		ink("answer_of_the_ground", -6653358, 4, Form.SPIRAL);
		ink("standing_mountain", -7699336, 1, Form.RING);
		ink("answering_ground", -2534358, 7, Form.LATTICE);
		ink("sundering_of_the_sky", -854792, 3, Form.CROSS);
		ink("silence", -9541006, 8, Form.RING);
		ink("rain_of_iron", -9144194, 6, Form.SCATTER);
		ink("furnace", -2080742, 7, Form.SPIRAL);
		ink("last_word", -2872, 0, Form.RING);
		ink("second_hand", -3615520, 0, Form.PETALS);
		ink("sea_called", -13733960, 5, Form.SPIRAL);
		ink("great_levelling", -8492472, 2, Form.CROSS);
		ink("wandering_waste", -8762192, 1, Form.SPIRAL);
		ink("hand_of_the_well", -12827592, 1, Form.COLUMNS);
		ink("marching_wall", -6646646, 2, Form.LATTICE);
		ink("called_storm", -14276044, 1, Form.CHEVRONS);
		ink("opened_ground", -5728128, 2, Form.CHEVRONS);
		ink("the_fall", -328966, 3, Form.COLUMNS);
		ink("long_winters_hand", -4662032, 8, Form.COLUMNS);
		ink("unwriting", -12564392, 4, Form.SCATTER);
		ink("great_unpicking", -1515265, 1, Form.PETALS);
		ink("hollowing", -14802912, 8, Form.CROSS);
		ink("roots_of_the_hill", -12678596, 5, Form.LATTICE);
		ink("great_removal", -12944427, 5, Form.SPIRAL);
		ink("folded_room", -1516352, 4, Form.LATTICE);
		ink("elsewhere_gate", -13997448, 8, Form.RING);
		ink("far_eye", -9781104, 3, Form.COLUMNS);
		ink("chainstep", -6235905, 1, Form.CHEVRONS);
		ink("small_moon", -11851142, 2, Form.SPIRAL);
		ink("great_held_breath", -4681126, 4, Form.RING);
		ink("world_turned_over", -13356950, 2, Form.SCATTER);
		ink("tidal_book", -13988742, 5, Form.CHEVRONS);
		ink("strikethrough", -3137504, 3, Form.CROSS);
		ink("mirror_host", -3616552, 1, Form.PETALS);
		ink("hollow_crown", -8775126, 3, Form.RING);
		ink("ink_titan", -15722456, 4, Form.COLUMNS);
		ink("weight_of_names", -10855840, 4, Form.CROSS);
		ink("long_wake", -1531736, 5, Form.PETALS);
		ink("lantern_sea", -993136, 8, Form.SCATTER);
		ink("unbroken_hour", -12682678, 1, Form.LATTICE);
		ink("restoration_sigil", -11896640, 4, Form.LATTICE);
		ink("kiln_of_the_world", -1544166, 7, Form.SPIRAL);
		ink("quiet_country", -5721928, 2, Form.SCATTER);
		ink("counterbattery", -10712896, 3, Form.COLUMNS);
		ink("dropped_round", -8884116, 3, Form.COLUMNS);
		ink("enfilade", -4668212, 1, Form.CHEVRONS);
		ink("falling_line", -9674664, 3, Form.COLUMNS);
		ink("grapeshot", -7569288, 3, Form.COLUMNS);
		ink("held_shot", -1523640, 3, Form.COLUMNS);
		ink("interdiction", -8628048, 3, Form.COLUMNS);
		ink("long_pull", -4416408, 7, Form.SPIRAL);
		ink("marked_field", -2066288, 5, Form.PETALS);
		ink("overshoot", -1512208, 1, Form.CHEVRONS);
		ink("range_card", -10966928, 3, Form.COLUMNS);
		ink("ranging_shot", -991136, 3, Form.COLUMNS);
		ink("ricochet", -4161456, 3, Form.COLUMNS);
		ink("skipping_stone", -7563100, 3, Form.COLUMNS);
		ink("spotter", -12015456, 0, Form.RING);
		ink("standing_barrage", -9410464, 0, Form.RING);
		ink("suppression", -3108800, 7, Form.SPIRAL);
		ink("volley_fire", -722692, 3, Form.COLUMNS);
		ink("wall_breaker", -6776676, 1, Form.CHEVRONS);
		ink("windage", -3614496, 8, Form.SCATTER);
	}

	/**
	 * All members are static, so the private constructor leaves no way to create instances from
	 * outside the class.
	 */
	private FigureInk() {}

	/**
	 * Fills one table entry, so it is only called from the static block. Spokes and sides are
	 * computed from the name's hash, not passed in, so a listed figure keeps the same counts it
	 * would get if it were unlisted. For example, "fog" gets 8 spokes and 4 sides from its hash
	 * while its colour, sheet 2 and LATTICE come from the table.
	 */
	private static void ink(String name, int rgb, int sheet, Form form) {
		BOOK.put(name, new Look(rgb, sheet, spokesOf(name), sidesOf(name), form));
	}

	/**
	 * The drawing for a spell. A {@code null} spell gets a plain ring in
	 * {@code verbColour}; a spell that is not listed gets a look derived from its
	 * id path, tinted from {@code verbColour}.
	 */
	public static Look of(@Nullable Spell figure, int verbColour) {
		// The null fallback is fixed: it uses the caller's colour unchanged, including its alpha,
		// with sheet 0, 8 spokes, 6 sides and a RING. It ignores every hash-derived value.
		if (figure == null) return new Look(verbColour, 0, 8, 6, Form.RING);
		// The lookup key is the string returned by m_135815_() on the spell's id. Table names
		// carry no namespace, so only that string decides whether a figure is listed.
		String path = figure.id().m_135815_();
		Look known = BOOK.get(path);
		// A listed figure returns the stored record itself and ignores verbColour entirely.
		// Because records have final fields, handing out the shared instance cannot change the
		// table.
		if (known != null) return known;
		// An unlisted figure computes each field from the same path seed. Only the colour also
		// depends on verbColour, so two figures with equal paths but different verb colours share
		// shape, counts and sheet.
		return new Look(shifted(verbColour, path), sheetOf(path),
				spokesOf(path), sidesOf(path), formOf(path));
	}

	/** The listed look for a figure path, or {@code null} if it is not listed. */
	@Nullable
	static Look known(String figure) {
		// This looks up the path directly in the table with no fallback. Unlike of(), it returns
		// null for an unlisted path instead of deriving a look, so callers must handle a missing
		// entry.
		return BOOK.get(figure);
	}

	/**
	 * Computes the same polynomial as String.hashCode, multiplying by 31 and adding each char with
	 * int overflow wrapping. It then clears the sign bit so the result is in 0 to 2147483647.
	 */
	static int seed(String name) {
		int hash = 0;
		// Worked example for "fog": 102, then 102*31+111 = 3273, then 3273*31+103 = 101566. That
		// result is already positive, so the mask leaves seed("fog") = 101566.
		for (int i = 0; i < name.length(); i++) hash = hash * 31 + name.charAt(i);
		// The mask keeps every later % result non-negative. Without it a negative hash would give
		// a negative remainder, producing counts below the minimum, a negative sheet, and an
		// out-of-range index into Form.values().
		return hash & 0x7fffffff;
	}

	/**
	 * Spokes fall in 5 to 11 because seed % 7 is 0 to 6. For "fog", 101566 % 7 = 3, giving 8
	 * spokes.
	 */
	static int spokesOf(String name) { return 5 + (seed(name) % 7); }
	/**
	 * Sides fall in 3 to 8. Dividing by 7 first makes this count use different hash digits from
	 * spokesOf. For "fog", 101566 / 7 = 14509 and 14509 % 6 = 1, giving 4 sides.
	 */
	static int sidesOf(String name) { return 3 + (seed(name) / 7 % 6); }

	/**
	 * Picks a shape family by index, so reordering or adding Form constants changes the derived
	 * form of every unlisted figure.
	 */
	static Form formOf(String name) {
		Form[] all = Form.values();
		// The index is (seed / 3) modulo the number of constants, currently 8. For "fog", 101566 /
		// 3 = 33855 and 33855 % 8 = 7, which selects PETALS, the last constant.
		return all[(seed(name) / 3) % all.length];
	}

	/**
	 * Sheet indices fall in 0 to 8, the same range the table uses. For "fog", 101566 / 13 = 7812
	 * and 7812 % 9 = 0, giving sheet 0.
	 */
	static int sheetOf(String name) { return (seed(name) / 13) % 9; }

	/** Shifts hue, saturation and brightness by amounts derived from the id; alpha is kept. */
	static int shifted(int rgb, String id) {
		// Only the low 24 bits are split into red, green and blue bytes for the HSB conversion.
		// The alpha byte is ignored here and restored at the end.
		float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
		// The hue offset is (seed % 1000 / 1000 - 0.5) / 3, roughly -0.167 to +0.166 of a full
		// turn. Color.HSBtoRGB wraps hue values outside 0 to 1, so a negative sum still works. For
		// "fog", 566 gives (0.566 - 0.5) / 3 = 0.022.
		float hue = hsb[0] + (((float) (seed(id) % 1000) / 1000f) - 0.5f) / 3f;
		// This factor ranges from 0.85 to 1.149 using higher digits of the seed. For "fog", 101566
		// / 1000 = 101 and 101 % 300 = 101, giving 0.951.
		float value = 0.85f + ((float) ((seed(id) / 1000) % 300) / 1000f);
		// Saturation is multiplied by the factor and brightness by two minus the factor, so one
		// rises when the other falls. Each product is capped at 1 because HSB components must stay
		// within 0 to 1. With "fog", saturation scales by 0.951 and brightness by 1.049.
		int result = Color.HSBtoRGB(hue, Math.min(1f, hsb[1] * value), Math.min(1f, hsb[2] * (2f - value)));
		// HSBtoRGB sets its own opaque alpha, so only its colour bits are kept. The input's alpha
		// byte is put back, which means a translucent verb colour stays translucent.
		return (rgb & 0xFF000000) | (result & 0x00FFFFFF);
	}
}

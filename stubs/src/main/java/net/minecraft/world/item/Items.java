// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

/**
 * Every field is a plain Item with default Properties, registered when the class loads under an id
 * made from its field name; in the game each of these items has its own id and, for many, its own
 * class and settings such as stack size, durability or food, so code that reads those values sees
 * only the defaults here.
 */
public class Items {
    public static final Item f_41852_ = register("f_41852_", new Item(new Item.Properties()));
    public static final Item f_151012_ = register("f_151012_", new Item(new Item.Properties()));
    public static final Item f_151013_ = register("f_151013_", new Item(new Item.Properties()));
    public static final Item f_151035_ = register("f_151035_", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("f_151049_", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("f_151052_", new Item(new Item.Properties()));
    public static final Item f_151079_ = register("f_151079_", new Item(new Item.Properties()));
    public static final Item f_220175_ = register("f_220175_", new Item(new Item.Properties()));
    public static final Item f_271375_ = register("f_271375_", new Item(new Item.Properties()));
    public static final Item f_41826_ = register("f_41826_", new Item(new Item.Properties()));
    public static final Item f_41827_ = register("f_41827_", new Item(new Item.Properties()));
    public static final Item f_41828_ = register("f_41828_", new Item(new Item.Properties()));
    public static final Item f_41830_ = register("f_41830_", new Item(new Item.Properties()));
    public static final Item f_41870_ = register("f_41870_", new Item(new Item.Properties()));
    public static final Item f_41904_ = register("f_41904_", new Item(new Item.Properties()));
    public static final Item f_42129_ = register("f_42129_", new Item(new Item.Properties()));
    public static final Item f_42395_ = register("f_42395_", new Item(new Item.Properties()));
    public static final Item f_42398_ = register("f_42398_", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("f_42402_", new Item(new Item.Properties()));
    public static final Item f_42404_ = register("f_42404_", new Item(new Item.Properties()));
    public static final Item f_42410_ = register("f_42410_", new Item(new Item.Properties()));
    public static final Item f_42414_ = register("f_42414_", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("f_42416_", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("f_42417_", new Item(new Item.Properties()));
    public static final Item f_42446_ = register("f_42446_", new Item(new Item.Properties()));
    public static final Item f_42447_ = register("f_42447_", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("f_42454_", new Item(new Item.Properties()));
    public static final Item f_42468_ = register("f_42468_", new Item(new Item.Properties()));
    public static final Item f_42469_ = register("f_42469_", new Item(new Item.Properties()));
    public static final Item f_42470_ = register("f_42470_", new Item(new Item.Properties()));
    public static final Item f_42471_ = register("f_42471_", new Item(new Item.Properties()));
    public static final Item f_42499_ = register("f_42499_", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("f_42516_", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("f_42517_", new Item(new Item.Properties()));
    public static final Item f_42532_ = register("f_42532_", new Item(new Item.Properties()));
    public static final Item f_42533_ = register("f_42533_", new Item(new Item.Properties()));
    public static final Item f_42589_ = register("f_42589_", new Item(new Item.Properties()));
    public static final Item f_42590_ = register("f_42590_", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("f_42616_", new Item(new Item.Properties()));
    public static final Item f_42647_ = register("f_42647_", new Item(new Item.Properties()));
    public static final Item f_42649_ = register("f_42649_", new Item(new Item.Properties()));
    public static final Item f_42713_ = register("f_42713_", new Item(new Item.Properties()));
    public static final Item f_42740_ = register("f_42740_", new Item(new Item.Properties()));
    public static final Item f_42749_ = register("f_42749_", new Item(new Item.Properties()));
    public static final Item f_42780_ = register("f_42780_", new Item(new Item.Properties()));
    public static final Item f_42787_ = register("f_42787_", new Item(new Item.Properties()));
    public static final Item f_42799_ = register("f_42799_", new Item(new Item.Properties()));
    public static final Item f_42800_ = register("f_42800_", new Item(new Item.Properties()));
    public static final Item f_42801_ = register("f_42801_", new Item(new Item.Properties()));

    private static Item register(String name, Item item) {
        net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation("minecraft", name);
        ((net.minecraft.core.MappedRegistry<Item>) net.minecraft.core.registries.BuiltInRegistries.f_257033_).registerValue(id, item);
        return item;
    }
}

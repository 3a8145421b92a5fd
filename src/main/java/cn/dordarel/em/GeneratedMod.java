/*
 * Registers the mod's blocks, items, block entity types, cabin entity and creative tabs through
 * five NeoForge deferred registers, which the constructor attaches to the mod event bus. Static
 * fields run in textual order when the class loads, so each register call only queues a name and a
 * supplier. The suppliers run later, when the game fills each registry, which is why they can call
 * get() on holders declared elsewhere in the class. Helper factories (snack, buildingBlock,
 * lobbyTrim, escalator) register a block and its item in one call and feed the lists that the
 * three tabs read when their contents are built.
 */
package cn.dordarel.em;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GlazedTerracottaBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(GeneratedMod.MOD_ID)
public final class GeneratedMod {
    /**
     * Namespace of every id registered here; it is also built into the tab translation keys, for
     * example itemGroup.em_electronics_mod.electronics, and into the cabin entity id.
     */
    public static final String MOD_ID = "em_electronics_mod";

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /**
     * The phone stacks to one and has 256 points of durability; PhoneItem is only constructed when
     * the item registry runs the supplier.
     */
    public static final DeferredItem<Item> PHONE = ITEMS.register("phone", () -> new PhoneItem(new Item.Properties().stacksTo(1).durability(256)));

    public static final DeferredBlock<ParcelLockerBlock> PARCEL_LOCKER = BLOCKS.register("parcel_locker", ParcelLockerBlock::new);

    /**
     * registerSimpleBlockItem reuses the block's name, so the block and the item are both
     * parcel_locker; blocks and items are separate registries, so the shared name does not clash.
     */
    public static final DeferredItem<BlockItem> PARCEL_LOCKER_ITEM = ITEMS.registerSimpleBlockItem(PARCEL_LOCKER);

    public static final DeferredBlock<LinearLedBlock> LINEAR_LED = BLOCKS.register("linear_led", LinearLedBlock::new);
    public static final DeferredItem<BlockItem> LINEAR_LED_ITEM = ITEMS.registerSimpleBlockItem(LINEAR_LED);
    public static final DeferredItem<Item> LINEAR_LED_TUBE = ITEMS.register("linear_led_tube", LinearLedTubeItem::new);

    /**
     * The console and the call button are two registrations of the same ElevatorConsole class
     * under different ids, and ELEVATOR_CONTROLS lists both, so they share one block entity type.
     */
    static final DeferredBlock<ElevatorConsole> ELEVATOR_CONSOLE = BLOCKS.register("elevator_console", ElevatorConsole::new);
    static final DeferredItem<BlockItem> ELEVATOR_CONSOLE_ITEM = ITEMS.registerSimpleBlockItem(ELEVATOR_CONSOLE);
    static final DeferredBlock<ElevatorConsole> ELEVATOR_CALL = BLOCKS.register("elevator_call", ElevatorConsole::new);
    static final DeferredItem<BlockItem> ELEVATOR_CALL_ITEM = ITEMS.registerSimpleBlockItem(ELEVATOR_CALL);

    static final DeferredItem<Item> ELEVATOR_LINKER = ITEMS.register("elevator_linker", ElevatorLinker::new);
    static final DeferredBlock<ElevatorLandingDoor> ELEVATOR_LANDING = BLOCKS.register("elevator_landing_door", ElevatorLandingDoor::new);
    /**
     * The item is an ElevatorLandingDoor.Kit rather than a plain block item; its supplier calls
     * ELEVATOR_LANDING.get(), which resolves because NeoForge fills the block registry before the
     * item registry.
     */
    static final DeferredItem<BlockItem> ELEVATOR_LANDING_ITEM = ITEMS.register("elevator_landing_door", () -> new ElevatorLandingDoor.Kit(ELEVATOR_LANDING.get()));

    static final DeferredBlock<ElevatorLandingDoor> ELEVATOR_GLASS_LANDING = BLOCKS.register("elevator_glass_landing_door", ElevatorLandingDoor::new);
    static final DeferredItem<BlockItem> ELEVATOR_GLASS_LANDING_ITEM = ITEMS.register("elevator_glass_landing_door", () -> new ElevatorLandingDoor.Kit(ELEVATOR_GLASS_LANDING.get()));

    /**
     * One block entity type is valid on both landing door blocks; it reuses the id
     * elevator_landing_door in a third registry, and build(null) passes no data-fixer type.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElevatorLandingData>> ELEVATOR_LANDING_DATA = BLOCK_ENTITIES.register("elevator_landing_door", () ->
            BlockEntityType.Builder.of(ElevatorLandingData::new, ELEVATOR_LANDING.get(), ELEVATOR_GLASS_LANDING.get()).build(null));

    static final DeferredBlock<ElevatorShaftBeam> ELEVATOR_SHAFT_BEAM = BLOCKS.register("elevator_shaft_beam", ElevatorShaftBeam::new);

    static final DeferredItem<BlockItem> ELEVATOR_SHAFT_BEAM_ITEM = ITEMS.registerSimpleBlockItem(ELEVATOR_SHAFT_BEAM);

    static final DeferredBlock<Block> ELEVATOR_MARBLE = BLOCKS.register("elevator_marble", () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(2, 6).sound(SoundType.STONE)));

    static final DeferredItem<BlockItem> ELEVATOR_MARBLE_ITEM = ITEMS.registerSimpleBlockItem(ELEVATOR_MARBLE);

    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElevatorControls>> ELEVATOR_CONTROLS = BLOCK_ENTITIES.register("elevator_controls", () ->
            BlockEntityType.Builder.of(ElevatorControls::new, ELEVATOR_CONSOLE.get(), ELEVATOR_CALL.get()).build(null));

    /**
     * The cabin has a 5 by 5 block hitbox, is tracked by clients within 10 chunks and sends
     * position updates every tick.
     */
    static final DeferredHolder<EntityType<?>, EntityType<ElevatorCabin>> ELEVATOR_CABIN = ENTITIES.register("elevator_cabin", () ->
            EntityType.Builder.of(ElevatorCabin::new, MobCategory.MISC).sized(5, 5).clientTrackingRange(10).updateInterval(1).build(MOD_ID + ":elevator_cabin"));

    /**
     * All three shutter blocks are the same ShutterBlock class and differ only by Kind;
     * SHUTTER_DATA accepts every one of them.
     */
    static final DeferredBlock<ShutterBlock> SHUTTER_MOTOR = BLOCKS.register("shutter_motor", () -> new ShutterBlock(ShutterBlock.Kind.MOTOR));
    static final DeferredBlock<ShutterBlock> SHUTTER_HOOD = BLOCKS.register("shutter_hood", () -> new ShutterBlock(ShutterBlock.Kind.HOOD));
    static final DeferredBlock<ShutterBlock> SHUTTER_CURTAIN = BLOCKS.register("shutter_curtain", () -> new ShutterBlock(ShutterBlock.Kind.CURTAIN));
    /**
     * The anonymous BlockItem subclass only adds one translated tooltip line; otherwise it behaves
     * like a simple block item.
     */
    static final DeferredItem<BlockItem> SHUTTER_MOTOR_ITEM = ITEMS.register("shutter_motor", () -> new BlockItem(SHUTTER_MOTOR.get(), new Item.Properties()) {
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("message.em_electronics_mod.shutter.tooltip_motor"));
        }
    });
    static final DeferredItem<ShutterInstaller> SHUTTER_INSTALLER = ITEMS.register("shutter_installer", ShutterInstaller::new);
    /**
     * Remote and key are one class told apart by the boolean, and the panel and key switch below
     * follow the same pattern with ShutterWallBlock.
     */
    static final DeferredItem<ShutterControlItem> SHUTTER_REMOTE = ITEMS.register("shutter_remote", () -> new ShutterControlItem(false));
    static final DeferredItem<ShutterControlItem> SHUTTER_KEY = ITEMS.register("shutter_key", () -> new ShutterControlItem(true));
    static final DeferredBlock<ShutterWallBlock> SHUTTER_PANEL = BLOCKS.register("shutter_panel", () -> new ShutterWallBlock(false));
    static final DeferredBlock<ShutterWallBlock> SHUTTER_KEY_SWITCH = BLOCKS.register("shutter_key_switch", () -> new ShutterWallBlock(true));
    static final DeferredBlock<ShutterCable> SHUTTER_CABLE = BLOCKS.register("shutter_cable", ShutterCable::new);
    static final DeferredItem<BlockItem> SHUTTER_PANEL_ITEM = ITEMS.registerSimpleBlockItem(SHUTTER_PANEL);
    static final DeferredItem<BlockItem> SHUTTER_KEY_SWITCH_ITEM = ITEMS.registerSimpleBlockItem(SHUTTER_KEY_SWITCH);
    static final DeferredItem<BlockItem> SHUTTER_CABLE_ITEM = ITEMS.registerSimpleBlockItem(SHUTTER_CABLE);
    /**
     * The key switch and the panel get separate block entity types, each valid only on its own
     * block.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShutterSwitchData>> SHUTTER_SWITCH_DATA = BLOCK_ENTITIES.register("shutter_key_switch", () ->
            BlockEntityType.Builder.of(ShutterSwitchData::new, SHUTTER_KEY_SWITCH.get()).build(null));
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShutterPanelData>> SHUTTER_PANEL_DATA = BLOCK_ENTITIES.register("shutter_panel", () ->
            BlockEntityType.Builder.of(ShutterPanelData::new, SHUTTER_PANEL.get()).build(null));

    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShutterData>> SHUTTER_DATA = BLOCK_ENTITIES.register("shutter", () ->
            BlockEntityType.Builder.of(ShutterData::new, SHUTTER_MOTOR.get(), SHUTTER_HOOD.get(), SHUTTER_CURTAIN.get()).build(null));

    /**
     * Tab order is a chain. This tab sits after the vanilla tools tab, and MISC_TAB and
     * BUILDING_TAB each place themselves after the previous tab by id. Inserting a tab means
     * updating its neighbour's withTabsBefore.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ELECTRONICS_TAB = CREATIVE_TABS.register("electronics", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup." + MOD_ID + ".electronics"))
            .withTabsBefore(CreativeModeTabs.TOOLS_AND_UTILITIES)
            .icon(() -> PHONE.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // displayItems runs when the tab contents are built, after all registries are
                // filled, so every get() here resolves; the order of accept calls is the order
                // items appear in the tab.
                output.accept(PHONE.get());
                output.accept(PARCEL_LOCKER_ITEM.get());
                // VENDING_ITEM and ESCALATORS are declared further down, and naming them by simple
                // name inside this static initializer would be an illegal forward reference;
                // qualifying with the class name avoids that, and both are set before the lambda
                // runs.
                output.accept(GeneratedMod.VENDING_ITEM.get());
                output.accept(LINEAR_LED_ITEM.get());
                output.accept(LINEAR_LED_TUBE.get());

                output.accept(ELEVATOR_CONSOLE_ITEM.get());
                output.accept(ELEVATOR_CALL_ITEM.get());
                output.accept(ELEVATOR_LINKER.get());
                output.accept(ELEVATOR_LANDING_ITEM.get());
                output.accept(ELEVATOR_GLASS_LANDING_ITEM.get());
                output.accept(ELEVATOR_SHAFT_BEAM_ITEM.get());

                // One item per escalator piece, in ESCALATORS order: every part of the first
                // style, then every part of the next style.
                for (var piece : GeneratedMod.ESCALATORS) output.accept(piece.item.get());

                output.accept(SHUTTER_MOTOR_ITEM.get());
                output.accept(SHUTTER_INSTALLER.get());
                output.accept(SHUTTER_REMOTE.get());
                output.accept(SHUTTER_PANEL_ITEM.get());
                output.accept(SHUTTER_KEY_SWITCH_ITEM.get());
                output.accept(SHUTTER_CABLE_ITEM.get());
                output.accept(SHUTTER_KEY.get());
            })
            .build());

    public static final DeferredBlock<VendingBlock> VENDING = BLOCKS.register("vending_machine", VendingBlock::new);
    public static final DeferredItem<BlockItem> VENDING_ITEM = ITEMS.registerSimpleBlockItem(VENDING);
    /**
     * The vending block entity type is valid only on the vending machine block.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VendingEntity>> VENDING_ENTITY = BLOCK_ENTITIES.register("vending_machine", () ->
            BlockEntityType.Builder.of(VendingEntity::new, VENDING.get()).build(null));


    /**
     * Snacks and drinks shown in the misc goods tab. Drinks can be consumed
     * even when the player is not hungry.
     */
    private record Snack(DeferredItem<BlockItem> item, boolean drink) {
    }

    /**
     * Each call registers a SnackBlock built from the three doubles and an EdibleItem with the
     * given nutrition and saturation modifier; the position in this list is the index that
     * snackItem and isDrink take. For example, index 0 is snowpeak_water with nutrition 1,
     * saturation 0.12 and drink set.
     */
    private static final List<Snack> SNACKS = List.of(
            snack("snowpeak_water",  4.4, 9.5, 4.4, 1, 0.12f, true),
            snack("bamboo_water",    6.3, 7.4, 4.3, 1, 0.12f, true),
            snack("comet_cola",      5.5, 6.5, 5.5, 2, 0.18f, true),
            snack("sunburst_soda",   4.6, 9.3, 4.6, 2, 0.18f, true),
            snack("orchard_tea",     6.0, 9.0, 4.5, 2, 0.25f, true),
            snack("moon_chocolate",  10.0, 2.04, 5.7, 3, 0.32f, false),
            snack("crispy_chips",     7.5, 7.2, 4.0, 3, 0.22f, false),
            snack("seaweed_crackers", 8.0, 5.7, 5.0, 4, 0.28f, false),
            snack("tide_lemon_soda",      5.2, 8.1, 5.2, 2, 0.18f, true),
            snack("cloud_strawberry_milk", 6.0, 8.7, 4.4, 3, 0.25f, true),
            snack("honey_butter_cookies",  9.0, 2.95, 5.6, 4, 0.32f, false),
            snack("bear_grape_gummies",    7.5, 6.85, 4.8, 3, 0.20f, false));

    /**
     * The icon is snackItem(0), so moving another entry to the front of SNACKS changes the tab
     * icon.
     */
    static final DeferredHolder<CreativeModeTab, CreativeModeTab> MISC_TAB = CREATIVE_TABS.register("misc_goods", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup." + MOD_ID + ".misc_goods"))
            .withTabsBefore(ELECTRONICS_TAB.getId())
            .icon(() -> snackItem(0).getDefaultInstance())
            .displayItems((parameters, output) -> {
                // Two passes put drinks first: the 7 drinks (snowpeak_water through orchard_tea,
                // then tide_lemon_soda and cloud_strawberry_milk) and then the 5 foods, even
                // though the list interleaves them.
                for (var s : SNACKS) if (s.drink()) output.accept(s.item().get());
                for (var s : SNACKS) if (!s.drink()) output.accept(s.item().get());
            })
            .build());


    /**
     * Building materials shown in the building decoration tab.
     */
    private static final DeferredBlock<PerforatedAluminumBlock> PERFORATED_ALUMINUM = BLOCKS.register("perforated_aluminum", PerforatedAluminumBlock::new);
    /**
     * The block is registered inline and its holder is not kept; noOcclusion stops it from hiding
     * the faces of neighbouring blocks.
     */
    private static final DeferredItem<BlockItem> GLASS_BRICKS =
            ITEMS.registerSimpleBlockItem(BLOCKS.register("glass_bricks", () -> new TransparentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.5f).sound(SoundType.GLASS).noOcclusion())));

    /**
     * Kept in its own field because it is both an entry in BUILDING_MATERIALS and the icon of
     * BUILDING_TAB.
     */
    private static final DeferredItem<BlockItem> WARM_WHITE_MARBLE = buildingBlock("warm_white_marble", MapColor.QUARTZ, SoundType.STONE, 2.0f);

    /**
     * List order is the order shown in the building tab, and each entry registers its block and
     * item when the list is built at class load; the elevator marble is listed here, so it shows
     * in this tab rather than the electronics tab.
     */
    private static final List<DeferredItem<BlockItem>> BUILDING_MATERIALS = List.of(
            buildingBlock("self_leveling_cement", MapColor.STONE, SoundType.STONE, 1.8f),
            ITEMS.registerSimpleBlockItem(PERFORATED_ALUMINUM),
            buildingBlock("fiber_cement_board", MapColor.COLOR_LIGHT_GRAY, SoundType.STONE, 1.4f),
            buildingBlock("metallic_paint", MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.METAL, 1.5f),
            buildingBlock("volcanic_rock", MapColor.COLOR_BLACK, SoundType.BASALT, 2.2f),
            buildingBlock("precast_concrete_blocks", MapColor.COLOR_GRAY, SoundType.STONE, 2.0f),
            GLASS_BRICKS, WARM_WHITE_MARBLE,
            buildingBlock("ceramic_tiles", MapColor.QUARTZ, SoundType.STONE, 1.4f),
            ELEVATOR_MARBLE_ITEM);
    private static final List<DeferredItem<BlockItem>> RENOVATION_MATERIALS = List.of(
            buildingBlock("rough_cement", MapColor.COLOR_GRAY, SoundType.STONE, 1.8f),
            buildingBlock("cement_screed", MapColor.STONE, SoundType.STONE, 1.8f),
            buildingBlock("formwork_concrete", MapColor.STONE, SoundType.STONE, 2.0f),
            buildingBlock("travertine", MapColor.SAND, SoundType.STONE, 1.8f),
            buildingBlock("slate_stone", MapColor.COLOR_GRAY, SoundType.DEEPSLATE, 2.0f),
            buildingBlock("black_granite", MapColor.COLOR_BLACK, SoundType.STONE, 2.2f),
            buildingBlock("serpentine_stone", MapColor.COLOR_GREEN, SoundType.STONE, 2.0f),
            buildingBlock("brushed_brass", MapColor.GOLD, SoundType.METAL, 2.0f),
            buildingBlock("brushed_aluminum", MapColor.METAL, SoundType.METAL, 1.6f),
            buildingBlock("satin_tin", MapColor.QUARTZ, SoundType.METAL, 1.6f),
            buildingBlock("galvanized_steel", MapColor.COLOR_LIGHT_GRAY, SoundType.METAL, 2.5f));

    private record ParquetWood(String id, MapColor color) {
    }

    /**
     * Six woods crossed with two styles give 12 ParquetBlocks named wood_style_parquet, coloured
     * by the wood's map colour; for example, dark_oak and herringbone give
     * dark_oak_herringbone_parquet. The order runs oak herringbone, oak staggered, spruce
     * herringbone, and so on.
     */
    private static final List<DeferredItem<BlockItem>> PARQUET_ITEMS = Stream.of(
                    new ParquetWood("oak", MapColor.WOOD),
                    new ParquetWood("spruce", MapColor.PODZOL),
                    new ParquetWood("birch", MapColor.SAND),
                    new ParquetWood("jungle", MapColor.DIRT),
                    new ParquetWood("acacia", MapColor.COLOR_ORANGE),
                    new ParquetWood("dark_oak", MapColor.COLOR_BROWN))
            .flatMap(wood -> Stream.of("herringbone", "staggered")
                    .map(style -> ITEMS.registerSimpleBlockItem(
                            BLOCKS.register(wood.id() + "_" + style + "_parquet", () -> new ParquetBlock(wood.color())))))
            .toList();

    private static final DeferredBlock<WallHandrailBlock> WALL_HANDRAIL = BLOCKS.register("wall_handrail", WallHandrailBlock::new);
    /**
     * Like the shutter motor item, this only adds one translated tooltip line to a plain block
     * item.
     */
    private static final DeferredItem<BlockItem> WALL_HANDRAIL_ITEM = ITEMS.register("wall_handrail", () -> new BlockItem(WALL_HANDRAIL.get(), new Item.Properties()) {
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("tip.em_electronics_mod.wall_handrail"));
        }
    });

    /**
     * GlazedTerracottaBlock gives the tile a horizontal facing taken from the placing player, and
     * requiresCorrectToolForDrops means it drops only when mined with a suitable tool.
     */
    private static final DeferredItem<BlockItem> PLATFORM_EDGE_TILE =
            ITEMS.registerSimpleBlockItem(BLOCKS.register("platform_edge_tile", () -> new GlazedTerracottaBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW).strength(1.8f, 6.0f).sound(SoundType.STONE).requiresCorrectToolForDrops())));
    private static final DeferredItem<BlockItem> RECESSED_ENTRANCE_MAT =
            ITEMS.registerSimpleBlockItem(BLOCKS.register("recessed_entrance_mat", () -> new GlazedTerracottaBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(1.2f, 4.0f).sound(SoundType.WOOL).requiresCorrectToolForDrops())));


    /**
     * Keeps a piece's block holder for ESCALATOR_DATA and its item holder for the electronics tab.
     */
    private record EscalatorPiece(DeferredBlock<EscalatorBlock> block, DeferredItem<BlockItem> item) {
    }

    /**
     * The id is the style prefix plus the part's constant name lowercased with Locale.ROOT, so the
     * id does not depend on the system locale. The switch has no default, so adding a Style
     * constant fails to compile until it gets a prefix. The item is an EscalatorBlock.Piece rather
     * than a simple block item.
     */
    private static EscalatorPiece escalator(EscalatorBlock.Style style, EscalatorBlock.Part part) {
        var id = switch (style) {
            case WIDE -> "escalator_";
            case SINGLE -> "escalator_single_";
            case RAMP -> "escalator_ramp_";
        } + part.name().toLowerCase(Locale.ROOT);
        var block = BLOCKS.register(id, () -> new EscalatorBlock(part, style));
        DeferredItem<BlockItem> item = ITEMS.register(id, () -> new EscalatorBlock.Piece(block.get()));
        return new EscalatorPiece(block, item);
    }

    /**
     * Builds one piece per style and part pair, so the count is styles times parts, ordered by
     * style first; every piece registers while this list is built.
     */
    private static final List<EscalatorPiece> ESCALATORS =
            Arrays.stream(EscalatorBlock.Style.values())
                    .flatMap(s -> Arrays.stream(EscalatorBlock.Part.values()).map(p -> escalator(s, p)))
                    .toList();

    /**
     * Every escalator block of every style must be in this list, or an escalator block entity is
     * not valid on it. Block[]::new gives the array the Block[] type the builder takes.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EscalatorData>> ESCALATOR_DATA =
            BLOCK_ENTITIES.register("escalator", () -> BlockEntityType.Builder.of(
                    EscalatorData::new,
                    ESCALATORS.stream().map(p -> p.block.get()).toArray(Block[]::new)).build(null));

    /**
     * Only recessed_linear_light emits light (level 15); the two tactile tiles share a profile and
     * settings and differ only by id.
     */
    private static final List<DeferredItem<BlockItem>> LOBBY_MATERIALS = List.of(
            lobbyTrim("stainless_steel_skirting", LobbyTrimBlock.Profile.SKIRTING, MapColor.COLOR_LIGHT_GRAY, SoundType.METAL, 1.2f, 0),
            lobbyTrim("recessed_linear_light", LobbyTrimBlock.Profile.CEILING_LIGHT, MapColor.QUARTZ, SoundType.METAL, 0.8f, 15),
            lobbyTrim("wood_slat_panel", LobbyTrimBlock.Profile.WOOD_SLATS, MapColor.WOOD, SoundType.WOOD, 1.0f, 0),
            buildingBlock("terrazzo", MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.STONE, 1.8f),
            ITEMS.registerSimpleBlockItem(BLOCKS.register("reeded_glass", () -> new TransparentBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).strength(0.3f).sound(SoundType.GLASS).noOcclusion()))),
            lobbyTrim("tactile_warning_tile", LobbyTrimBlock.Profile.TACTILE_TILE, MapColor.COLOR_YELLOW, SoundType.STONE, 0.8f, 0),
            lobbyTrim("tactile_direction_tile", LobbyTrimBlock.Profile.TACTILE_TILE, MapColor.COLOR_YELLOW, SoundType.STONE, 0.8f, 0),
            lobbyTrim("stair_nosing", LobbyTrimBlock.Profile.STAIR_NOSING, MapColor.COLOR_GRAY, SoundType.METAL, 1.0f, 0),
            lobbyTrim("oak_acoustic_panel", LobbyTrimBlock.Profile.ACOUSTIC_PANEL, MapColor.WOOD, SoundType.WOOD, 1.0f, 0),
            lobbyTrim("aluminum_threshold", LobbyTrimBlock.Profile.THRESHOLD, MapColor.COLOR_LIGHT_GRAY, SoundType.METAL, 1.0f, 0),
            RECESSED_ENTRANCE_MAT,
            lobbyTrim("linear_drain_grate", LobbyTrimBlock.Profile.LINEAR_DRAIN, MapColor.COLOR_GRAY, SoundType.METAL, 1.4f, 0),
            WALL_HANDRAIL_ITEM, PLATFORM_EDGE_TILE);

    /**
     * The tab shows the building list, the parquet, the lobby list and then the renovation list,
     * so renovation materials come last even though they are declared second.
     */
    static final DeferredHolder<CreativeModeTab, CreativeModeTab> BUILDING_TAB = CREATIVE_TABS.register("building_decoration", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup." + MOD_ID + ".building_decoration"))
            .withTabsBefore(MISC_TAB.getId())
            .icon(() -> WARM_WHITE_MARBLE.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                for (var item : BUILDING_MATERIALS) output.accept(item.get());
                for (var item : PARQUET_ITEMS) output.accept(item.get());
                for (var item : LOBBY_MATERIALS) output.accept(item.get());
                for (var item : RENOVATION_MATERIALS) output.accept(item.get());
            })
            .build());

    /**
     * Registers a LobbyTrimBlock that shares explosion resistance 4.0 with the other trims and
     * does not occlude neighbouring faces; the lightLevel lambda returns the same emission for
     * every block state.
     */
    private static DeferredItem<BlockItem> lobbyTrim(String id, LobbyTrimBlock.Profile profile,
                                                     MapColor color, SoundType sound, float strength,
                                                     int lightEmission) {
        var block = BLOCKS.register(id, () -> new LobbyTrimBlock(profile,
                BlockBehaviour.Properties.of().mapColor(color).strength(strength, 4.0f)
                        .sound(sound).noOcclusion().requiresCorrectToolForDrops()
                        .lightLevel(s -> lightEmission)));
        return ITEMS.registerSimpleBlockItem(block);
    }

    /**
     * Hardness comes from the argument, while explosion resistance is fixed at 6.0; for example,
     * galvanized_steel gets hardness 2.5 and resistance 6.0.
     */
    private static DeferredItem<BlockItem> buildingBlock(String id, MapColor color, SoundType sound,
                                                         float strength) {
        var block = BLOCKS.register(id, () -> new Block(BlockBehaviour.Properties.of()
                .mapColor(color).strength(strength, 6.0f).sound(sound).requiresCorrectToolForDrops()));
        return ITEMS.registerSimpleBlockItem(block);
    }

    /**
     * The index must lie in 0 to snackCount() - 1, or List.get throws IndexOutOfBoundsException;
     * the item holder only resolves once the item registry has been filled.
     */
    static Item snackItem(int index) {
        return SNACKS.get(index).item().get();
    }

    static boolean isDrink(int index) {
        return SNACKS.get(index).drink();
    }

    static int snackCount() {
        return SNACKS.size();
    }

    /**
     * FoodProperties is built inside the item supplier. Drinks are marked alwaysEdible, so they
     * can be consumed at full hunger, and the same flag goes to the EdibleItem and into the Snack
     * record that the misc tab sorts by.
     */
    private static Snack snack(String id, double x, double y, double z,
                               int nutrition, float saturation, boolean drink) {
        var block = BLOCKS.register(id, () -> new SnackBlock(x, y, z));
        DeferredItem<BlockItem> item = ITEMS.register(id, () -> {
            var food = new FoodProperties.Builder().nutrition(nutrition)
                    .saturationModifier(saturation);
            if (drink) food.alwaysEdible();
            return new SnackBlock.EdibleItem(block.get(),
                    new Item.Properties().food(food.build()), drink);
        });
        return new Snack(item, drink);
    }

    /**
     * Each deferred register must be attached to the mod bus here; one left out never adds its
     * entries to the game registries, and get() on those holders then fails.
     */
    public GeneratedMod(IEventBus modBus) {
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        CREATIVE_TABS.register(modBus);
        ParcelLockerBlock.registerEvents();
    }
}

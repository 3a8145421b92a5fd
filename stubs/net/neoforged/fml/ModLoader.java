// Stand-in for the NeoForge mod loader (net.neoforged.fml, NeoForge 21.1): finds, builds and registers one mod.
package net.neoforged.fml;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModLoader {
    private static IEventBus modBus;
    private static Object mod;
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    public static EntityRenderersEvent.RegisterRenderers renderers;

    public static void addLoadedMod(String id) { ModList.get().loaded.add(id); }

    public static void removeLoadedMod(String id) { ModList.get().loaded.remove(id); }

    public static synchronized Object load(Class<?> modClass) {
        // This stub builds only one mod per run: a second call returns the first, whatever class
        // it gets, while NeoForge loads every mod found.
        if (mod != null) return mod;
        // The host's own blocks and items register when their classes load, before any mod.
        Objects.requireNonNull(Items.AIR);
        String id = modClass.getAnnotation(Mod.class).value();
        addLoadedMod(id);
        modBus = BusBuilder.builder().build();
        for (Class<?> type : classesOf(modClass)) {
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !sub.modid().equals(id) || !List.of(sub.value()).contains(Dist.CLIENT)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
        try {
            // Only a constructor taking just the mod bus is tried, while NeoForge can also pass
            // the mod container and Dist.
            mod = modClass.getConstructor(IEventBus.class).newInstance(modBus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build mod " + id, e);
        }
        // NeoForge posts many more loading events, such as common and client setup; here only
        // these four follow construction.
        DeferredRegister.createEntries();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        modBus.post(renderers = new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new ModelEvent.RegisterAdditional());
        return mod;
    }

    private static List<Class<?>> classesOf(Class<?> modClass) {
        String pkg = modClass.getPackageName();
        List<Class<?>> out = new ArrayList<>();
        try {
            URL root = modClass.getProtectionDomain().getCodeSource().getLocation();
            Path base = Path.of(root.toURI()).resolve(pkg.replace('.', File.separatorChar));
            try (Stream<Path> files = Files.walk(base)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = base.relativize(file).toString();
                    if (!name.endsWith(".class")) continue;
                    name = pkg + "." + name.substring(0, name.length() - 6).replace(File.separatorChar, '.');
                    out.add(Class.forName(name, false, modClass.getClassLoader()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan " + pkg, e);
        }
        return out;
    }
}

/*
 * Keeps a per-server, memory-only list of published workshop apps and answers two client actions:
 * sync replies to the sender alone, while publish stores an entry and broadcasts the list to every
 * online player. handleAction moves each request onto the main thread, process dispatches on the
 * action, clean sanitises each field and encode flattens the list for PhoneWorkshopStatePayload.
 * On the client, incoming state payloads are only queued in PhoneWorkshopClientInbox.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PhoneWorkshopNetwork {
    /**
     * One list per server instance, created on first use and held only in memory. WeakHashMap is
     * unsynchronised, so it is only touched inside enqueueWork tasks.
     */
    private static final Map<MinecraftServer, List<WorkshopApp>> APPS = new WeakHashMap<>();

    private PhoneWorkshopNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Action payloads flow client to server and state payloads server to client, both under
        // this one registrar.
        event.registrar("3")
                .playToServer(PhoneWorkshopActionPayload.TYPE, PhoneWorkshopActionPayload.STREAM_CODEC, PhoneWorkshopNetwork::handleAction)
                .playToClient(PhoneWorkshopStatePayload.TYPE, PhoneWorkshopStatePayload.STREAM_CODEC, PhoneWorkshopNetwork::handleState);
    }

    private static void handleAction(PhoneWorkshopActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server player can act; a request from anything else is dropped.
            if (context.player() instanceof ServerPlayer serverPlayer) {
                process(serverPlayer, payload);
            }
        });
    }

    private static void handleState(PhoneWorkshopStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhoneWorkshopClientInbox.offer(payload));
    }

    private static void process(ServerPlayer player, PhoneWorkshopActionPayload payload) {
        if ("sync".equals(payload.action())) {
            // The first sync creates an empty list, so the reply can be an empty string.
            send(player, new PhoneWorkshopStatePayload(encode(APPS.computeIfAbsent(player.server, key -> new ArrayList<>()))));
            return;
        }
        // Any action other than sync or publish is ignored.
        if (!"publish".equals(payload.action())) {
            return;
        }
        var name = clean(payload.name(), 24);
        var description = clean(payload.description(), 90);
        // Checked after cleaning: a name of " A " strips to one code point and is refused.
        if (name.codePointCount(0, name.length()) < 2 || description.isBlank()) {
            return;
        }
        var apps = APPS.computeIfAbsent(player.server, key -> new ArrayList<>());
        // The author is cleaned too, so no stored field can contain the '|' or '~' separators.
        var author = clean(player.getGameProfile().getName(), 24);
        // 同作者同名覆盖
        apps.removeIf(app -> app.author().equals(author) && app.name().equalsIgnoreCase(name));
        // Appended last, so a republished app also becomes the newest entry.
        apps.add(new WorkshopApp(name, description, author));
        // Index 0 is the oldest entry; with 33 entries, one removal leaves 32.
        while (apps.size() > 32) {
            apps.remove(0);
        }
        var state = new PhoneWorkshopStatePayload(encode(apps));
        for (var other : player.server.getPlayerList().getPlayers()) {
            send(other, state);
        }
    }

    private static String clean(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // Separators and line breaks become spaces before stripping, so no field can split the
        // encoded list.
        var normalized = value.replace('|', ' ')
                .replace('~', ' ')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .strip();
        // Cuts by code points, not chars, so surrogate pairs stay whole; a 30-code-point value
        // with a cap of 24 keeps its first 24.
        var end = normalized.offsetByCodePoints(0, Math.min(maxLength, normalized.codePointCount(0, normalized.length())));
        return normalized.substring(0, end);
    }

    private static String encode(List<WorkshopApp> apps) {
        var encoded = new StringBuilder();
        for (var app : apps) {
            if (!encoded.isEmpty()) {
                encoded.append('|');
            }
            // Two apps give "n1~d1~a1|n2~d2~a2"; an empty list gives "".
            encoded.append(app.name()).append('~').append(app.description()).append('~').append(app.author());
        }
        return encoded.toString();
    }

    private static void send(ServerPlayer player, PhoneWorkshopStatePayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    private record WorkshopApp(String name, String description, String author) {
    }
}

// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft 1.21.1).
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final SyncedDataHolder holder;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(SyncedDataHolder holder, Map<EntityDataAccessor<?>, Object> values) { this.holder = holder; this.values = values; }
    /**
     * One global counter numbers ids across all classes here, with no upper limit, whereas the
     * real method numbers ids per class hierarchy and rejects ids above 254.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) { return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer); }
    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Data value id not defined: " + key.id());
        return (T) values.get(key);
    }
    /**
     * No dirty flag is kept here, unlike the real class, which marks changed values for sending.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (Objects.equals(get(key), value)) return;
        values.put(key, value);
        holder.onSyncedDataUpdated(key);
    }
    // Sync: takes every value of the server copy that differs, as a client entity would.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void copyFrom(SynchedEntityData server) {
        for (var e : server.values.entrySet()) {
            EntityDataAccessor key = e.getKey();
            if (values.containsKey(key)) set(key, key.serializer().copy(e.getValue()));
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.put(key, value) != null) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            return this;
        }
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}

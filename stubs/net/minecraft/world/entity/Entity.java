// Stand-in for net.minecraft.world.entity.Entity (Minecraft 1.21.1).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot, xRot;
    private boolean onGround, removed, shiftKeyDown;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public boolean noPhysics, blocksBuilding;
    public float fallDistance;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { }

    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public void sendSystemMessage(Component message) { }

    // Position, look and box

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(position.x, position.y + getEyeHeight(), position.z); }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); setBoundingBox(makeBoundingBox()); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    /**
     * This is empty here, while Minecraft copies the current position and rotation into
     * previous-tick fields for interpolation.
     */
    public void setOldPosAndRot() { }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    /**
     * Pitch is clamped to -90..90 here, while Minecraft's setXRot stores any finite value and
     * clamps pitch only where the entity turns.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90, Math.min(90, xRot)); }
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    protected AABB makeBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w);
    }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // Movement: the box is clipped per axis (Y, then X, then Z) against block collision shapes.

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }
    public void setNoGravity(boolean noGravity) { }

    /**
     * Only block shapes stop movement here, X is always clipped before Z, and nothing steps up;
     * Minecraft also collides with entities and the world border, steps up low ledges and clips
     * the larger horizontal movement first.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) { setPos(position.add(movement)); return; }
        AABB box = bb;
        List<AABB> parts = new ArrayList<>();
        for (VoxelShape shape : collectColliders(this, level, new ArrayList<>(), box.expandTowards(movement))) parts.addAll(shape.toAabbs());
        double dy = clip(1, box, parts, movement.y);
        box = box.move(0, dy, 0);
        double dx = clip(0, box, parts, movement.x);
        box = box.move(dx, 0, 0);
        double dz = clip(2, box, parts, movement.z);
        box = box.move(0, 0, dz);
        onGround = dy != movement.y && movement.y < 0;
        position = new Vec3((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2);
        bb = box;
    }

    private static List<VoxelShape> collectColliders(Entity entity, Level level, List<VoxelShape> shapes, AABB bounds) {
        for (VoxelShape shape : level.getBlockCollisions(entity, bounds)) shapes.add(shape);
        return shapes;
    }

    private static double clip(int axis, AABB box, List<AABB> parts, double d) {
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        for (AABB o : parts) {
            double[] olo = {o.minX, o.minY, o.minZ}, ohi = {o.maxX, o.maxY, o.maxZ};
            boolean overlaps = true;
            for (int a = 0; a < 3; a++) if (a != axis && (ohi[a] <= lo[a] + 1.0E-7 || olo[a] >= hi[a] - 1.0E-7)) overlaps = false;
            if (!overlaps) continue;
            if (d > 0 && olo[axis] >= hi[axis] - 1.0E-7) d = Math.min(d, olo[axis] - hi[axis]);
            else if (d < 0 && ohi[axis] <= lo[axis] + 1.0E-7) d = Math.max(d, ohi[axis] - lo[axis]);
        }
        return d;
    }

    // Life

    public void tick() { tickCount++; setOldPosAndRot(); }
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    public void discard() { removed = true; if (level != null) level.removeEntity(this); }
    public boolean isSpectator() { return false; }
    public boolean isPassenger() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; setBoundingBox(makeBoundingBox()); }
    /**
     * This only appends the event to the level's sound list and drops volume and pitch, while
     * Minecraft plays the sound at the entity.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) { level.sounds.add(sound); }

    // Saving: position and UUID first, then the entity's own data.

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft saves position and rotation as Pos and Rotation lists, along with motion and
        // other state, instead of these separate keys.
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    /**
     * This always writes and returns true here, while Minecraft writes nothing and returns false
     * for a removed entity that should not be saved or for a type with no save id, such as the
     * player.
     */
    public boolean save(CompoundTag tag) { tag.putString("id", EntityType.getKey(type).toString()); saveWithoutId(tag); return true; }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        readAdditionalSaveData(tag);
    }
}

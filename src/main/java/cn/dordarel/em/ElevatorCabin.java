/*
 * Runs an elevator cabin entity that rides up and down between named stops and carries the mobs
 * and players standing in its room. Whatever clients must render lives in synced entity data: the
 * layout config, the current, target and indicator floors, the door flag and its change time, the
 * queued floors, tile finishes and decor styles. The console position, owner, hall-call bits and
 * tick counters are plain fields. On the server, tick() first syncs stops from the console and
 * drops stale calls. It then runs the door delay, steps toward DESTINATION while checking the
 * swept space, and dispatches queued floors when idle. On the client, the cabin only eases toward
 * positions received through lerpTo. Static helpers add cabin walls and door leaves to collision
 * checks, detect a cabin floor under an entity, and ray-pick panel keys or wall tiles, which
 * useTarget turns into floor calls, door commands or finish edits.
 */
package cn.dordarel.em;

import cn.dordarel.em.ElevatorStops.Stop;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ElevatorCabin extends Entity {
   /**
    * Compound keyed by tile index written as a decimal string, each value a serialized block
    * state; onSyncedDataUpdated decodes it into the finishes array.
    */
   private static final EntityDataAccessor<CompoundTag> FINISHES = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.COMPOUND_TAG);
   /**
    * Absolute y the cabin is heading for; it equals FLOOR while the cabin is parked.
    */
   private static final EntityDataAccessor<Integer> DESTINATION = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.INT);
   /**
    * Absolute y of the last stop reached; tick() updates it only on arrival.
    */
   private static final EntityDataAccessor<Integer> FLOOR = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.INT);
   /**
    * Door flag; traveling() also requires it, so open doors always mean the cabin is not moving.
    */
   private static final EntityDataAccessor<Boolean> CLOSED = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.BOOLEAN);
   /**
    * Holds "Facing" and the stops written by ElevatorStops; an empty tag selects the legacy layout
    * everywhere through isLegacy().
    */
   private static final EntityDataAccessor<CompoundTag> CONFIG = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.COMPOUND_TAG);
   private static final EntityDataAccessor<Long> DOOR_CHANGED = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.LONG);
   private static final EntityDataAccessor<Integer> DECOR = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.INT);
   /**
    * Mirrors queuedFloors as a "Floors" int array so clients can light requested keys; rebuilt by
    * syncRequests.
    */
   private static final EntityDataAccessor<CompoundTag> REQUESTS = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.COMPOUND_TAG);
   /**
    * Base y for the three fixed legacy stops, set when a legacy save is read.
    */
   private static final EntityDataAccessor<Integer> LEGACY_BASE = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.INT);
   /**
    * Last stop the cabin passed or reached, updated as each stop is crossed while moving.
    */
   private static final EntityDataAccessor<Integer> INDICATOR_FLOOR = SynchedEntityData.defineId(ElevatorCabin.class, EntityDataSerializers.INT);
   /**
    * Ticks the doors stay open after an arrival or a call, counted down through openTicks.
    */
   private static final int ARRIVAL_WAIT = 45;
   /**
    * Blocks moved per server tick; a 6 block trip takes 6 / 0.125 = 48 ticks.
    */
   private static final double SPEED = 0.125;
   /**
    * Client step used when the shown position lags the server target by more than 0.1875.
    */
   private static final double CLIENT_CATCH_UP_SPEED = 0.15625;
   private static final double POSITION_EPSILON = 1.0E-6;
   /**
    * Ticks between the doors closing and the cabin starting to move; during this window a blocked
    * doorway reopens the doors.
    */
   private static final int DOOR_DELAY = 10;
   /**
    * Position of the controlling console; a server cabin with none discards itself on its next
    * tick.
    */
   private BlockPos console;
   private UUID owner;
   /**
    * Identifier that must match the console's system for hasController() and stop syncing to
    * accept the console.
    */
   private UUID system;
   /**
    * Stops parsed from CONFIG; stays empty until CONFIG is set, so legacy cabins use the computed
    * stops instead.
    */
   private List<Stop> stops = List.of();
   /**
    * Remaining door-delay ticks; the cabin only moves once this reaches zero.
    */
   private int doorDelay;
   /**
    * Consecutive ticks the cabin has been blocked mid-trip; it drives the return and message
    * timing.
    */
   private int blockedTicks;
   /**
    * Remaining ticks the doors are held open before queued floors are dispatched.
    */
   private int openTicks;
   /**
    * Insertion-ordered pending floors; the first entry is dispatched next, and addFirst moves an
    * interrupted destination to the front.
    */
   private final LinkedHashSet<Integer> queuedFloors = new LinkedHashSet<>();
   /**
    * Hall-call bits per stop y, OR-merged so calls in both directions at one floor are kept
    * together.
    */
   private final Map<Integer, Integer> hallCalls = new HashMap<>();
   /**
    * Client-side eased target y and whether the cabin still has distance to cover toward it.
    */
   private double clientTargetY;
   private boolean clientHasTarget;
   /**
    * Sized to the larger of the two tile lists so any tile index is valid in either layout.
    */
   private final BlockState[] finishes = new BlockState[Math.max(ElevatorLayout.TILES.size(), ElevatorLayout.LEGACY_TILES.size())];

   /**
    * Collisions and gravity are off because the cabin moves only through setPos and does its own
    * clearance checks.
    */
   public ElevatorCabin(EntityType<? extends ElevatorCabin> type, Level level) {
      super(type, level);
      this.noPhysics = true;
      this.setNoGravity(true);
   }

   /**
    * Writes facing and stops into a fresh CONFIG, which fires onSyncedDataUpdated to fill stops
    * and refit the bounding box. FLOOR, INDICATOR_FLOOR and DESTINATION all start at the start y,
    * so the cabin begins parked and not traveling.
    */
   void install(BlockPos anchor, BlockPos start, Direction facing, UUID system, Player player, List<Stop> stops) {
      this.console = anchor.immutable();
      this.owner = player.getUUID();
      this.system = system;
      CompoundTag config = new CompoundTag();
      config.putString("Facing", facing.getName());
      ElevatorStops.write(config, stops);
      this.entityData.set(CONFIG, config);
      this.entityData.set(FLOOR, start.getY());
      this.entityData.set(INDICATOR_FLOOR, start.getY());
      this.entityData.set(DESTINATION, start.getY());
      this.setPos(ElevatorLayout.center(start));
   }

   /**
    * Edits a copy because changing the stored tag in place would make set() compare the tag with
    * itself and skip the update and the stops refresh.
    */
   void setStops(List<Stop> stops) {
      CompoundTag config = this.entityData.get(CONFIG).copy();
      ElevatorStops.write(config, stops);
      this.entityData.set(CONFIG, config);
   }

   /**
    * Treats a missing entityData as legacy so layout lookups still return a box before the synced
    * data exists.
    */
   boolean isLegacy() {
      return this.entityData == null || this.entityData.get(CONFIG).isEmpty();
   }

   /**
    * Falls back to NORTH for a missing or unknown name and for a vertical direction, so box
    * rotation always gets a horizontal facing.
    */
   Direction facing() {
      if (this.entityData == null) {
         return Direction.NORTH;
      } else {
         Direction facing = Direction.byName(this.entityData.get(CONFIG).getString("Facing"));
         return facing != null && facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
      }
   }

   /**
    * Legacy cabins without parsed stops get three stops 6 blocks apart; with a base of 64 these
    * are 64 "1F", 70 "2F" and 76 "3F".
    */
   List<Stop> stops() {
      if (this.isLegacy() && this.stops.isEmpty()) {
         int base = this.entityData.get(LEGACY_BASE);
         return List.of(new Stop(base, "1F"), new Stop(base + 6, "2F"), new Stop(base + 12, "3F"));
      } else {
         return this.stops;
      }
   }

   /**
    * A y with no matching stop is shown as its number, so 73 becomes "73".
    */
   String floorName(int y) {
      Stop stop = ElevatorStops.at(this.stops(), y);
      return stop == null ? Integer.toString(y) : stop.name();
   }

   /**
    * Rotates a layout box by the cabin's facing; callers still move it to the cabin's position.
    */
   AABB localBox(AABB box) {
      return ElevatorLayout.box(box, this.facing());
   }

   AABB roomBox() {
      return this.localBox(this.isLegacy() ? ElevatorLayout.LEGACY_ROOM : ElevatorLayout.ROOM).move(this.position());
   }

   private AABB doorBox() {
      return this.localBox(this.isLegacy() ? ElevatorLayout.LEGACY_DOOR : ElevatorLayout.DOOR).move(this.position());
   }

   private List<AABB> colliders() {
      return this.isLegacy() ? ElevatorLayout.LEGACY_COLLIDERS : ElevatorLayout.COLLIDERS;
   }

   List<ElevatorLayout.Tile> tiles() {
      return this.isLegacy() ? ElevatorLayout.LEGACY_TILES : ElevatorLayout.TILES;
   }

   /**
    * Returns false when no console is set, because equals(null) is false.
    */
   boolean isAnchoredAt(BlockPos pos) {
      return pos.equals(this.console);
   }

   /**
    * An empty CONFIG default makes a new cabin legacy until install or a save fills it.
    */
   protected void defineSynchedData(SynchedEntityData.Builder builder) {
      builder.define(FINISHES, new CompoundTag());
      builder.define(DESTINATION, 0);
      builder.define(FLOOR, 0);
      builder.define(CLOSED, false);
      builder.define(CONFIG, new CompoundTag());
      builder.define(DOOR_CHANGED, Long.MIN_VALUE);
      builder.define(DECOR, 0);
      builder.define(REQUESTS, new CompoundTag());
      builder.define(LEGACY_BASE, 0);
      builder.define(INDICATOR_FLOOR, 0);
   }

   /**
    * Uses the shell box for the current layout and facing; onSyncedDataUpdated calls this again
    * whenever CONFIG changes.
    */
   protected AABB makeBoundingBox() {
      return this.localBox(this.isLegacy() ? ElevatorLayout.LEGACY_SHELL : ElevatorLayout.SHELL).move(this.position());
   }

   /**
    * CONFIG is set first so isLegacy() and stops() are right before floors are converted and saved
    * hall calls are checked against the stops.
    */
   protected void readAdditionalSaveData(CompoundTag tag) {
      this.console = NbtUtils.readBlockPos(tag, "Console").orElse(null);
      this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
      this.system = tag.hasUUID("System") ? tag.getUUID("System") : null;
      this.entityData.set(CONFIG, tag.getCompound("Config"));
      int floor = tag.getInt("Floor");
      int target = tag.getInt("Destination");
      if (this.isLegacy()) {
         // A legacy cabin takes its base from the console y, or from its own rounded y when there
         // is no console.
         int base = this.console == null ? (int)Math.round(this.getY()) : this.console.getY();
         this.entityData.set(LEGACY_BASE, base);
         // Saves without "AbsoluteY" hold floor indices relative to the console
         if (this.console != null && !tag.getBoolean("AbsoluteY")) {
            // Index 1 with base 64 gives 64 + 6 * 1 = 70; indices outside 0 to 2 are clamped to
            // the nearest end.
            floor = base + 6 * Math.clamp((long)floor, 0, 2);
            target = base + 6 * Math.clamp((long)target, 0, 2);
         }
      }

      this.entityData.set(FLOOR, floor);
      // Saves without an indicator value show the current floor.
      this.entityData.set(INDICATOR_FLOOR, tag.contains("IndicatorFloor") ? tag.getInt("IndicatorFloor") : floor);
      this.entityData.set(DESTINATION, target);
      // Read as (y, bits) pairs; the i + 1 bound ignores a trailing unpaired value, and only the
      // low two bits are kept.
      int[] saved = tag.getIntArray("HallCalls");

      for(int i = 0; i + 1 < saved.length; i += 2) {
         int y = saved[i];
         if (ElevatorStops.at(this.stops(), y) != null && (saved[i + 1] & 3) != 0) {
            this.hallCalls.put(y, saved[i + 1] & 3);
            // The destination is not queued again because the cabin is already heading there.
            if (y != target) {
               this.queuedFloors.add(y);
            }
         }
      }

      // Publishes the rebuilt queue to clients.
      this.syncRequests();
      // A cabin saved between floors is forced closed so traveling() stays true and it resumes the
      // trip after loading.
      this.entityData.set(CLOSED, tag.getBoolean("Closed") || floor != target);
      this.entityData.set(FINISHES, tag.getCompound("Finishes"));
      this.entityData.set(DECOR, ElevatorDecor.packedStyles(tag.getCompound("Modules")));
   }

   /**
    * Floors are written as absolute y values and flagged with "AbsoluteY" so reading skips the
    * legacy index conversion.
    */
   protected void addAdditionalSaveData(CompoundTag tag) {
      if (this.console != null) {
         tag.put("Console", NbtUtils.writeBlockPos(this.console));
      }

      if (this.owner != null) {
         tag.putUUID("Owner", this.owner);
      }

      if (this.system != null) {
         tag.putUUID("System", this.system);
      }

      tag.put("Config", this.entityData.get(CONFIG).copy());
      tag.putBoolean("AbsoluteY", true);
      tag.putInt("Destination", this.destination());
      tag.putInt("Floor", this.floor());
      tag.putInt("IndicatorFloor", this.indicatorFloor());
      // Hall calls are saved as (y, bits) pairs only for queued floors and the destination; calls
      // at any other floor are not written.
      ArrayList<Integer> saved = new ArrayList<>();
      Iterator<Integer> queued = this.queuedFloors.iterator();

      while(queued.hasNext()) {
         int y = queued.next();
         if (this.hallRequests(y) != 0) {
            saved.add(y);
            saved.add(this.hallRequests(y));
         }
      }

      if (!this.queuedFloors.contains(this.destination()) && this.hallRequests(this.destination()) != 0) {
         saved.add(this.destination());
         saved.add(this.hallRequests(this.destination()));
      }

      tag.putIntArray("HallCalls", saved);
      tag.putBoolean("Closed", this.closed());
      tag.put("Finishes", this.entityData.get(FINISHES).copy());
      tag.put("Modules", ElevatorDecor.unpackStyles(this.decorStyles()));
   }

   /**
    * Runs on both sides whenever a synced value changes. A new CONFIG re-parses the stops and
    * refits the bounding box, since facing and layout may have changed. A new FINISHES tag
    * rebuilds the decoded block states.
    */
   @Override
   public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
      super.onSyncedDataUpdated(key);
      if (CONFIG.equals(key)) {
         this.stops = ElevatorStops.read(this.entityData.get(CONFIG));
         this.setBoundingBox(this.makeBoundingBox());
      } else if (FINISHES.equals(key)) {
         CompoundTag saved = this.entityData.get(FINISHES);

         for(int i = 0; i < this.finishes.length; ++i) {
            String id = Integer.toString(i);
            // States are resolved through the level's block registry; an index missing from the
            // tag becomes null, which finish() replaces with the tile default.
            this.finishes[i] = saved.contains(id) ? NbtUtils.readBlockState(this.level().holderLookup(Registries.BLOCK), saved.getCompound(id)) : null;
         }
      }

   }

   int decorStyles() {
      return this.entityData.get(DECOR);
   }

   BlockState decorFinish(ElevatorDecor.Module module) {
      return module.finish(ElevatorDecor.style(this.decorStyles(), module));
   }

   /**
    * The tile's box picks the module: a top at 0 means floor, a bottom at or above 3.0 (legacy) or
    * 2.78 means ceiling, and anything else is wall. A decor preset for that module wins over a
    * painted finish. A null or air finish falls back to the tile's legacy material.
    */
   BlockState finish(int index) {
      ElevatorLayout.Tile tile = this.tiles().get(index);
      AABB box = tile.box();
      ElevatorDecor.Module module = box.maxY == 0.0 ? ElevatorDecor.Module.FLOOR : (box.minY >= (this.isLegacy() ? 3.0 : 2.78) ? ElevatorDecor.Module.CEILING : ElevatorDecor.Module.WALL);
      BlockState preset = this.decorFinish(module);
      if (preset != null) {
         return preset;
      } else {
         BlockState finish = this.finishes[index];
         return finish != null && !finish.isAir() ? finish : tile.legacyMaterial();
      }
   }

   /**
    * Legacy cabins only need the console base block. Modern cabins need a server level and console
    * controls whose system matches and whose cabinId is this entity's UUID, so on a client a
    * modern cabin always reports no controller.
    */
   private boolean hasController() {
      if (this.console == null) {
         return false;
      } else if (this.isLegacy()) {
         return ElevatorConsole.isBase(this.level(), this.console);
      } else {
         if (this.level() instanceof ServerLevel level) {
            ElevatorControls controls = ElevatorConsole.at(level, this.console);
            return controls != null && this.system != null && this.system.equals(controls.system) && this.getUUID().equals(controls.cabinId);
         }

         return false;
      }
   }

   int floor() {
      return this.entityData.get(FLOOR);
   }

   int indicatorFloor() {
      return this.entityData.get(INDICATOR_FLOOR);
   }

   /**
    * Gives the sign of destination minus y while the cabin moves with fully closed doors, and 0
    * otherwise; heading for 70 from y 66.5 gives a positive value.
    */
   int indicatorDirection() {
      return this.traveling() && this.doorOpenness(0.0F) == 0.0F ? Double.compare(this.destination(), this.getY()) : 0;
   }

   int hallRequests(int y) {
      return this.hallCalls.getOrDefault(y, 0);
   }

   /**
    * Ignored without a controller or for a y that is not a stop. A call at the floor of a parked
    * cabin opens the doors. Any other call is queued unless the cabin is already travelling to
    * that floor, and clients are only re-synced when the queue actually grows.
    */
   void requestHall(int y, int direction) {
      if (this.hasController() && ElevatorStops.at(this.stops(), y) != null) {
         this.hallCalls.merge(y, direction, (previous, pressed) -> previous | pressed);
         if (!this.traveling() && y == this.floor()) {
            this.openDoors(this.landingDoor(), ARRIVAL_WAIT);
         } else if (!this.traveling() || this.destination() != y) {
            if (this.queuedFloors.add(y)) {
               this.syncRequests();
            }
         }

      }
   }

   /**
    * A call counts as answered only once the cabin is parked open at that floor with its doors
    * fully open, and the landing door, if there is one, is fully open too. Until then the call
    * keeps holding the doors.
    */
   private void acknowledgeHall() {
      int y = this.floor();
      if (this.hallCalls.containsKey(y) && this.dockedOpenAt(y) && !(this.doorOpenness(0.0F) < 1.0F)) {
         ElevatorLandingData landing = this.landingDoor();
         if (landing == null || !(landing.openness(0.0F) < 1.0F)) {
            this.hallCalls.remove(y);
            if (this.queuedFloors.remove(y)) {
               this.syncRequests();
            }

         }
      }
   }

   int destination() {
      return this.entityData.get(DESTINATION);
   }

   boolean closed() {
      return this.entityData.get(CLOSED);
   }

   /**
    * With doors closed, the cabin counts as traveling while it has another destination or still
    * sits more than POSITION_EPSILON off its floor y.
    */
   boolean traveling() {
      return this.closed() && (this.destination() != this.floor() || Math.abs(this.getY() - this.floor()) > POSITION_EPSILON);
   }

   ElevatorPanel panel() {
      return this.isLegacy() ? ElevatorPanel.LEGACY : ElevatorPanel.MODERN;
   }

   /**
    * Reads the synced REQUESTS array rather than queuedFloors, so it gives the same answer on
    * clients.
    */
   boolean requested(int y) {
      if (this.traveling() && this.destination() == y) {
         return true;
      } else {
         int[] floors = this.entityData.get(REQUESTS).getIntArray("Floors");

         for(int i = 0; i < floors.length; ++i) {
            if (floors[i] == y) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Must follow every change to queuedFloors; a fresh tag each time makes set() see a change and
    * send it.
    */
   private void syncRequests() {
      CompoundTag requests = new CompoundTag();
      requests.putIntArray("Floors", List.copyOf(this.queuedFloors));
      this.entityData.set(REQUESTS, requests);
   }

   long doorChangedAt() {
      return this.entityData.get(DOOR_CHANGED);
   }

   /**
    * Openness is computed from the door flag and the time since DOOR_CHANGED, so nothing has to be
    * updated each tick for the animation.
    */
   float doorOpenness(float partialTick) {
      return ElevatorDoorTravel.openness(!this.closed(), this.doorChangedAt(), this.level().getGameTime(), partialTick);
   }

   boolean dockedOpenAt(int y) {
      return !this.closed() && this.floor() == y && Math.abs(this.getY() - y) < POSITION_EPSILON;
   }

   /**
    * Returns null for legacy cabins, off the server, or when the console has no controls; callers
    * treat null as no landing door.
    */
   private ElevatorLandingData landingDoor() {
      if (!this.isLegacy() && this.level() instanceof ServerLevel level) {
         ElevatorControls station = ElevatorConsole.at(level, this.console);
         return station == null ? null : ElevatorLandingDoor.atFloor(station, level, this.floor());
      } else {
         return null;
      }
   }

   /**
    * The door box is widened by 0.02 on each horizontal side so an entity touching the sill still
    * counts; a blocking landing door also counts.
    */
   private boolean doorwayBlocked(ElevatorLandingData landing) {
      AABB doorway = this.doorBox().inflate(0.02, 0.0, 0.02);
      return !this.level().getEntities(this, doorway, ElevatorCabin::obstructsCabin).isEmpty() || landing != null && landing.obstructed(this);
   }

   /**
    * Back-dates DOOR_CHANGED so a reversal continues from the current openness: doors half open
    * when told to close get elapsed = round(TICKS * 0.5) and resume halfway rather than jumping.
    * The landing door is ticked right away to follow the change.
    */
   private void setDoorsClosed(boolean closed, ElevatorLandingData landing) {
      float openness = this.doorOpenness(0.0F);
      int elapsed = Math.round(ElevatorDoorTravel.TICKS * (closed ? 1.0F - openness : openness));
      this.entityData.set(DOOR_CHANGED, this.level().getGameTime() - elapsed);
      this.entityData.set(CLOSED, closed);
      if (landing != null) {
         landing.tick();
      }

   }

   List<ElevatorDoorTravel.Leaf> doorLeaves() {
      return this.isLegacy() ? ElevatorDoorTravel.LEGACY : ElevatorDoorTravel.CABIN;
   }

   /**
    * Checks run in order: no controller, unknown stop, already parked at the floor (opening closed
    * doors), idle with no delay, hold or queue (depart now), already travelling to the floor
    * (busy), and otherwise queue. It returns false only when nothing was accepted.
    */
   boolean requestFloor(Player player, int floor) {
      if (!this.hasController()) {
         message(player, "no_cabin");
         return false;
      } else if (ElevatorStops.at(this.stops(), floor) == null) {
         message(player, "unknown_floor");
         return false;
      } else if (!this.traveling() && floor == this.floor()) {
         if (this.closed()) {
            this.openDoors(this.landingDoor(), ARRIVAL_WAIT);
         }

         message(player, "on_floor", new Object[]{this.floorName(floor)});
         return true;
      } else if (!this.traveling() && this.doorDelay <= 0 && this.openTicks <= 0 && this.queuedFloors.isEmpty()) {
         return this.depart(floor, player);
      } else if (this.traveling() && floor == this.destination()) {
         message(player, "busy", new Object[]{this.floorName(this.destination())});
         return true;
      } else {
         if (this.queuedFloors.add(floor)) {
            this.syncRequests();
         }

         message(player, "queued", new Object[]{this.floorName(floor)});
         return true;
      }
   }

   /**
    * Door keys work only while the cabin sits within POSITION_EPSILON of its floor y and is either
    * parked or still in its door delay. Opening during the delay cancels the trip: the destination
    * moves to the front of the queue and DESTINATION falls back to the floor.
    */
   private void requestDoor(Player player, boolean open) {
      if (!this.hasController()) {
         message(player, "no_cabin");
      } else if (!(Math.abs(this.getY() - this.floor()) > POSITION_EPSILON) && (!this.traveling() || this.doorDelay != 0)) {
         ElevatorLandingData landing = this.landingDoor();
         if (open) {
            if (this.traveling()) {
               this.queuedFloors.addFirst(this.destination());
               this.syncRequests();
               this.entityData.set(DESTINATION, this.floor());
            }

            this.openDoors(landing, ARRIVAL_WAIT);
         } else {
            if (this.closed()) {
               return;
            }

            // Answered calls are cleared first so they do not hold the doors; a call still pending
            // at this floor leaves the doors open.
            this.acknowledgeHall();
            if (this.hallRequests(this.floor()) != 0) {
               return;
            }

            if (this.doorwayBlocked(landing)) {
               message(player, "door_blocked");
               return;
            }

            // Clearing the hold lets the idle branch of tick() dispatch queued floors as soon as
            // the doors have closed.
            this.openTicks = 0;
            this.closeDoors(landing);
         }

      } else {
         message(player, "door_while_moving");
      }
   }

   /**
    * Also cancels any pending departure and restarts the hold even when the doors are already
    * open; the sound plays only when they actually change state.
    */
   private void openDoors(ElevatorLandingData landing, int wait) {
      this.doorDelay = 0;
      this.openTicks = wait;
      if (this.closed()) {
         this.setDoorsClosed(false, landing);
         this.sound(SoundEvents.IRON_DOOR_OPEN, 0.8F);
      }
   }

   /**
    * Starts the DOOR_DELAY countdown, so tick() begins moving the cabin only after 10 ticks with a
    * clear doorway.
    */
   private void closeDoors(ElevatorLandingData landing) {
      this.setDoorsClosed(true, landing);
      this.doorDelay = DOOR_DELAY;
      this.sound(SoundEvents.IRON_DOOR_CLOSE, 0.8F);
   }

   /**
    * The shaft check covers the whole route at once by stretching the bounding box to the target
    * y. From y 64 to floor 76 the box grows 12 blocks up. A null player, as used by queued
    * dispatch, gets no messages because message() ignores null.
    */
   private boolean depart(int floor, Player player) {
      if (floor == this.floor()) {
         message(player, "on_floor", new Object[]{this.floorName(floor)});
         return true;
      } else {
         ElevatorLandingData landing = this.landingDoor();
         if (this.doorwayBlocked(landing)) {
            message(player, "door_blocked");
            return false;
         } else {
            Vec3 motion = new Vec3(0.0, floor - this.getY(), 0.0);
            ShaftProblem problem = shaftProblem(this.level(), this.getBoundingBox().expandTowards(motion), this);
            if (problem != null) {
               message(player, problem.key(), problem.details());
               return false;
            } else {
               this.entityData.set(DESTINATION, floor);
               if (!this.closed()) {
                  // DESTINATION is set before closing, so once the doors close traveling() becomes
                  // true and tick() starts the door delay.
                  this.closeDoors(landing);
               }

               message(player, "going", new Object[]{this.floorName(floor)});
               return true;
            }
         }
      }
   }

   @Override
   public void tick() {
      super.tick();
      if (this.level().isClientSide) {
         // Moves the shown cabin toward the server target: a gap of 0.5 moves 0.15625 this tick,
         // while a gap of 0.1 is closed in one step since it is under SPEED.
         if (this.clientHasTarget) {
            double remaining = this.clientTargetY - this.getY();
            double limit = Math.abs(remaining) > 0.1875 ? CLIENT_CATCH_UP_SPEED : SPEED;
            double dy = Mth.clamp(remaining, -limit, limit);
            // The room is taken before the move so occupancy is judged where the local player
            // stands now.
            AABB room = this.roomBox();
            this.setPos(this.getX(), this.getY() + dy, this.getZ());
            Iterator<? extends Player> players = this.level().players().iterator();

            while(players.hasNext()) {
               Player player = players.next();
               // Only the local player is carried here, and only the first match; other players'
               // positions come from the server.
               if (player.isLocalPlayer() && isOccupant(player, room)) {
                  moveOccupant(player, dy);
                  break;
               }
            }

            this.clientHasTarget = Math.abs(this.clientTargetY - this.getY()) > POSITION_EPSILON;
         }

      } else if (this.console == null) {
         this.discard();
      } else {
         // Every 20 ticks a modern cabin lets the console refresh its floors and copies the
         // console's stops, but only when the console reports this cabin and the same system.
         if (!this.isLegacy() && this.tickCount % 20 == 0 && this.level() instanceof ServerLevel level) {
            ElevatorControls station = ElevatorConsole.at(level, this.console);
            if (station != null && station.cabin(level) == this && this.system != null && this.system.equals(station.system)) {
               station.checkAutomaticFloors(level);
               if (!this.stops.equals(station.stops)) {
                  this.setStops(station.stops);
               }
            }
         }

         this.acknowledgeHall();
         // Drops calls at floors that are no longer stops.
         this.hallCalls.keySet().removeIf((y) -> ElevatorStops.at(this.stops(), y) == null);
         // If the target stop vanished mid-trip, the cabin heads for the stop at its current
         // floor, or else the nearest stop. With stops 64, 70 and 76 at y 73.2 it picks 76 (2.8
         // away against 3.2). If that turns out to be the current floor during the door delay, the
         // doors reopen.
         if (this.traveling() && this.destination() != this.floor() && ElevatorStops.at(this.stops(), this.destination()) == null) {
            Stop fallback = ElevatorStops.at(this.stops(), this.floor());
            if (fallback == null && !this.stops().isEmpty()) {
               fallback = this.stops().stream().min(Comparator.comparingDouble((stop) -> {
                  return Math.abs(stop.y() - this.getY());
               })).orElseThrow();
            }

            if (fallback != null) {
               this.entityData.set(DESTINATION, fallback.y());
               if (this.doorDelay > 0 && fallback.y() == this.floor()) {
                  this.openDoors(this.landingDoor(), ARRIVAL_WAIT);
               }
            }
         }

         // During the door delay, a blocked doorway cancels the trip and reopens the doors for 20
         // ticks. A still valid destination is put at the front of the queue, so the trip resumes
         // once the doors close again.
         if (this.doorDelay > 0) {
            ElevatorLandingData landing = this.landingDoor();
            if (this.doorwayBlocked(landing)) {
               if (this.destination() != this.floor() && ElevatorStops.at(this.stops(), this.destination()) != null) {
                  this.queuedFloors.addFirst(this.destination());
                  this.syncRequests();
               }

               this.entityData.set(DESTINATION, this.floor());
               this.openDoors(landing, 20);
            } else {
               --this.doorDelay;
            }
         } else if (this.traveling()) {
            double remaining = this.destination() - this.getY();
            double dy;
            // Arrival sets both floor values, opens the doors for ARRIVAL_WAIT, rings and clears
            // the blocked counter.
            if (Math.abs(remaining) < POSITION_EPSILON) {
               this.entityData.set(FLOOR, this.destination());
               this.entityData.set(INDICATOR_FLOOR, this.destination());
               this.openDoors(this.landingDoor(), ARRIVAL_WAIT);
               this.sound(SoundEvents.NOTE_BLOCK_BELL.value(), 1.35F);
               this.blockedTicks = 0;
            } else {
               // Each step is capped at SPEED in the direction of travel; 0.05 left below gives dy
               // = -0.05.
               dy = Math.copySign(Math.min(Math.abs(remaining), SPEED), remaining);
               // Shrinking the swept box by 1.0E-6 keeps surfaces that only touch it from counting
               // as obstacles.
               AABB swept = this.getBoundingBox().expandTowards(0.0, dy, 0.0).deflate(1.0E-6);
               AABB room = this.roomBox();
               // The scan reaches 0.25 above and below the room to catch entities standing on the
               // floor or touching the ceiling.
               AABB occupancyScan = room.inflate(0.0, 0.25, 0.0);
               List<Entity> occupants = new ArrayList<>();
               boolean blocked = shaftBlockProblem(this.level(), swept, this) != null;
               // One query covers both boxes. Entities inside the room become riders, and the rest
               // block the move only if they sit in the swept path and are cabins or obstructing
               // entities.
               Iterator<Entity> iterator = this.level().getEntities(this, swept.minmax(occupancyScan), (entity) -> {
                  return entity instanceof ElevatorCabin || solidOccupant(entity) && !entity.noPhysics;
               }).iterator();

               while(iterator.hasNext()) {
                  Entity other = iterator.next();
                  AABB bounds = other.getBoundingBox();
                  if (bounds.intersects(occupancyScan) && isOccupant(other, room)) {
                     occupants.add(other);
                  } else if (!blocked && bounds.intersects(swept) && (other instanceof ElevatorCabin || obstructsCabin(other))) {
                     blocked = true;
                  }
               }

               // The return test first runs at the 20th blocked tick and then every 10 ticks. When
               // it does not fire, passengers are told the path is blocked on ticks 1, 81, 161 and
               // so on. The old destination is requeued only if it has a hall call.
               if (blocked) {
                  double returnDistance = this.floor() - this.getY();
                  ++this.blockedTicks;
                  // After being blocked for a while, head back to the last floor if that way is clear
                  if (this.blockedTicks >= 20 && this.blockedTicks % 10 == 0 && this.destination() != this.floor() && shaftClear(this.level(), this.getBoundingBox().expandTowards(0.0, returnDistance, 0.0), this)) {
                     if (this.hallRequests(this.destination()) != 0) {
                        this.queuedFloors.addFirst(this.destination());
                        this.syncRequests();
                     }

                     this.entityData.set(DESTINATION, this.floor());
                     this.blockedTicks = 0;
                     Iterator<Entity> passengers = occupants.iterator();

                     while(passengers.hasNext()) {
                        Entity passenger = passengers.next();
                        if (passenger instanceof Player) {
                           Player player = (Player)passenger;
                           message(player, "returning");
                        }
                     }
                  } else if (this.blockedTicks % 80 == 1) {
                     iterator = occupants.iterator();

                     while(iterator.hasNext()) {
                        Entity passenger = iterator.next();
                        if (passenger instanceof Player) {
                           Player player = (Player)passenger;
                           message(player, "path_blocked");
                        }
                     }
                  }

               } else {
                  this.blockedTicks = 0;
                  double previousY = this.getY();
                  // Riders are moved by the same dy, so they stay on the floor.
                  this.moveCabin(dy, occupants);
                  // Going up, the last stop crossed in list order wins; going down, the first stop
                  // crossed ends the scan. Rising from 69.9 to 70.025 crosses 70 and sets the
                  // indicator to 70.
                  int passed = this.indicatorFloor();
                  Iterator<Stop> stopIterator = this.stops().iterator();

                  while(stopIterator.hasNext()) {
                     Stop stop = stopIterator.next();
                     int y = stop.y();
                     if (dy > 0.0 && previousY < (double)y && this.getY() >= (double)y) {
                        passed = y;
                     }

                     if (dy < 0.0 && previousY > (double)y && this.getY() <= (double)y) {
                        passed = y;
                        break;
                     }
                  }

                  this.entityData.set(INDICATOR_FLOOR, passed);
               }
            }
         } else {
            // An idle cabin waits while the console chunk is unloaded, and without a controller it
            // discards itself only once nobody is inside.
            if (!this.level().hasChunkAt(this.console)) {
               return;
            }

            if (!this.hasController()) {
               if (this.occupants().isEmpty()) {
                  this.discard();
               }

               return;
            }

            // The hold counts down first. After that, every 10 ticks the first queued floor is
            // tried. An entry is removed if its stop is gone or the departure succeeds, and kept
            // for a later try when the shaft or doorway is blocked.
            if (this.openTicks > 0) {
               --this.openTicks;
            } else if (!this.queuedFloors.isEmpty() && this.tickCount % 10 == 0) {
               int next = this.queuedFloors.getFirst();
               // A hall call at the floor the cabin already sits on reopens the doors; depart()
               // then removes the entry because the floor matches.
               if (next == this.floor() && this.hallRequests(next) != 0) {
                  this.openDoors(this.landingDoor(), ARRIVAL_WAIT);
               }

               if (ElevatorStops.at(this.stops(), next) == null || this.depart(next, null)) {
                  this.queuedFloors.remove(next);
                  this.syncRequests();
               }
            }
         }

      }
   }

   /**
    * On a snap the old position is reset too, so rendering does not interpolate across the jump.
    */
   public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
      // Small vertical updates are eased in by tick(); anything larger snaps
      if (!(Math.abs(x - this.getX()) > 0.01) && !(Math.abs(z - this.getZ()) > 0.01) && !(Math.abs(y - this.getY()) > 0.75)) {
         this.clientTargetY = y;
         this.clientHasTarget = Math.abs(y - this.getY()) > POSITION_EPSILON;
      } else {
         this.setPos(x, y, z);
         this.setOldPosAndRot();
         this.clientHasTarget = false;
      }
   }

   /**
    * Gives the y the client cabin is moving toward, or its current y when it has arrived.
    */
   public double lerpTargetY() {
      return this.clientHasTarget ? this.clientTargetY : this.getY();
   }

   /**
    * Finds entities inside the room at the cabin's current position, searching 0.25 above and
    * below it.
    */
   private List<Entity> occupants() {
      AABB room = this.roomBox();
      return this.level().getEntities(this, room.inflate(0.0, 0.25, 0.0), (entity) -> {
         return isOccupant(entity, room);
      });
   }

   /**
    * The entity's centre must lie strictly inside the room horizontally, its feet no more than
    * 0.25 below the room floor, and its top no more than 0.02 above the ceiling. Riders of
    * vehicles are excluded because their vehicle carries them.
    */
   private static boolean isOccupant(Entity entity, AABB room) {
      return solidOccupant(entity) && !entity.noPhysics && !entity.isPassenger() && entity.getX() > room.minX && entity.getX() < room.maxX && entity.getZ() > room.minZ && entity.getZ() < room.maxZ && entity.getY() >= room.minY - 0.25 && entity.getBoundingBox().maxY <= room.maxY + 0.02;
   }

   private static boolean solidOccupant(Entity entity) {
      return entity.isAlive() && !entity.isSpectator();
   }

   /**
    * Only living entities, boats and minecarts stop doors or movement; other entities such as
    * dropped items do not.
    */
   static boolean obstructsCabin(Entity entity) {
      return solidOccupant(entity) && !entity.noPhysics && (entity instanceof LivingEntity || entity instanceof Boat || entity instanceof AbstractMinecart);
   }

   /**
    * Looks for cabins within 0.1 of the eye and checks that the eye lies inside one of their
    * rooms.
    */
   public static boolean isInsideLitRoom(Entity entity) {
      Vec3 sample = entity.getEyePosition();
      Iterator<ElevatorCabin> cabins = entity.level().getEntitiesOfClass(ElevatorCabin.class, new AABB(sample, sample).inflate(0.1)).iterator();

      ElevatorCabin cabin;
      do {
         if (!cabins.hasNext()) {
            return false;
         }

         cabin = cabins.next();
      } while(!cabin.roomBox().contains(sample));

      return true;
   }

   /**
    * Moves below 1.0E-8 are skipped. Each rider moves by the same dy and has its fall distance
    * reset, so riding down never adds fall damage.
    */
   private void moveCabin(double dy, List<Entity> occupants) {
      if (!(Math.abs(dy) < 1.0E-8)) {
         this.setPos(this.getX(), this.getY() + dy, this.getZ());
         Iterator<Entity> passengers = occupants.iterator();

         while(passengers.hasNext()) {
            Entity passenger = passengers.next();
            moveOccupant(passenger, dy);
         }

      }
   }

   private static void moveOccupant(Entity passenger, double dy) {
      passenger.setPos(passenger.getX(), passenger.getY() + dy, passenger.getZ());
      passenger.fallDistance = 0.0F;
   }

   static boolean shaftClear(Level level, AABB box, ElevatorCabin ignore) {
      return shaftProblem(level, box, ignore) == null;
   }

   /**
    * Block problems are reported before other cabins, so a route with both returns the block
    * reason; for cabins, the first one found is reported by its block position.
    */
   static ShaftProblem shaftProblem(Level level, AABB box, ElevatorCabin ignore) {
      AABB inside = box.deflate(1.0E-6);
      ShaftProblem blockProblem = shaftBlockProblem(level, inside, ignore);
      if (blockProblem != null) {
         return blockProblem;
      } else {
         Iterator<ElevatorCabin> cabins = level.getEntitiesOfClass(ElevatorCabin.class, inside, (other) -> {
            return other != ignore;
         }).iterator();

         if (cabins.hasNext()) {
            ElevatorCabin cabin = cabins.next();
            return new ShaftProblem("shaft_other_cabin", cabin.blockPosition());
         } else {
            return null;
         }
      }
   }

   /**
    * Checks run in order, so the first failing check chooses the message key. The corners must be
    * inside build height and the world border, the chunks between them must be loaded, and no
    * block may collide. An obstacle is reported at the centre of its overlap with the box.
    */
   private static ShaftProblem shaftBlockProblem(Level level, AABB inside, ElevatorCabin ignore) {
      BlockPos min = BlockPos.containing(inside.minX, inside.minY, inside.minZ);
      BlockPos max = BlockPos.containing(inside.maxX, inside.maxY, inside.maxZ);
      if (level.isInWorldBounds(min) && level.isInWorldBounds(max) && level.getWorldBorder().isWithinBounds(min) && level.getWorldBorder().isWithinBounds(max)) {
         if (!level.hasChunksAt(min, max)) {
            return new ShaftProblem("shaft_unloaded", new Object[0]);
         } else {
            Iterator<VoxelShape> collisions = level.getBlockCollisions(ignore, inside).iterator();

            if (collisions.hasNext()) {
               VoxelShape collision = collisions.next();
               AABB hit = collision.bounds().intersect(inside);
               return new ShaftProblem("shaft_obstacle", BlockPos.containing(hit.getCenter()));
            } else {
               return null;
            }
         }
      } else {
         return new ShaftProblem("shaft_bounds", new Object[0]);
      }
   }

   /**
    * Searches up to 0.55 below the entity's feet.
    */
   public static boolean hasCabinFloor(Entity entity) {
      return hasCabinFloorBelow(entity, 0.0, 0.0, 0.55);
   }

   /**
    * The support slab reaches distance below the feet (offset by dx and dz) up to 1.0E-4 above
    * them. The first collider of each layout counts as the floor. The feet must be no lower than
    * 0.125 below the cabin origin, so an entity under the cabin does not count.
    */
   public static boolean hasCabinFloorBelow(Entity entity, double dx, double dz, double distance) {
      AABB feet = entity.getBoundingBox().move(dx, 0.0, dz);
      AABB support = new AABB(feet.minX, feet.minY - distance, feet.minZ, feet.maxX, feet.minY + 1.0E-4, feet.maxZ);
      Iterator<ElevatorCabin> cabins = entity.level().getEntitiesOfClass(ElevatorCabin.class, support.inflate(1.0)).iterator();

      ElevatorCabin cabin;
      do {
         if (!cabins.hasNext()) {
            return false;
         }

         cabin = cabins.next();
      } while(!cabin.localBox((AABB)cabin.colliders().getFirst()).move(cabin.position()).intersects(support) || !(feet.minY >= cabin.getY() - 0.125));

      return true;
   }

   /**
    * Cabins themselves get the list unchanged. For others, each cabin found adds its colliders and
    * its door leaves at their current openness. The list is copied on the first cabin, so the
    * caller's list is never modified.
    */
   public static List<VoxelShape> addCollisions(Level level, Entity moving, AABB bounds, List<VoxelShape> existing) {
      if (moving instanceof ElevatorCabin) {
         return existing;
      } else {
         // The scan is grown slightly so touching shapes are included, and the cabin search
         // extends a block up and down.
         AABB scan = bounds.inflate(1.0E-7);
         List<VoxelShape> result = existing;
         Iterator<ElevatorCabin> cabins = level.getEntitiesOfClass(ElevatorCabin.class, scan.inflate(0.0, 1.0, 0.0)).iterator();

         while(true) {
            while(cabins.hasNext()) {
               ElevatorCabin cabin = cabins.next();
               if (result == existing) {
                  result = new ArrayList(existing);
               }

               Iterator<AABB> parts = cabin.colliders().iterator();

               while(parts.hasNext()) {
                  AABB part = parts.next();
                  addShape(result, cabin.localBox(part).move(cabin.position()), scan);
               }

               float openness = cabin.doorOpenness(0.0F);
               Iterator<ElevatorDoorTravel.Leaf> leaves = cabin.doorLeaves().iterator();

               while(leaves.hasNext()) {
                  ElevatorDoorTravel.Leaf leaf = leaves.next();
                  addShape(result, cabin.localBox(leaf.at(openness)).move(cabin.position()), scan);
               }
            }

            return result;
         }
      }
   }

   private static void addShape(List<VoxelShape> shapes, AABB part, AABB scan) {
      if (part.intersects(scan)) {
         shapes.add(Shapes.create(part));
      }

   }

   /**
    * Casts the look ray up to the lesser of 6 blocks and the player's reach, stopped by the first
    * block outline. All distances are squared. Closed doors shorten the ray, panel keys count only
    * from inside the room, and a nearer wall tile takes over from the panel. Across cabins, the
    * nearest hit wins.
    */
   static Target target(Player player) {
      Vec3 start = player.getEyePosition();
      Vec3 end = start.add(player.getLookAngle().scale(Math.min(6.0, player.blockInteractionRange())));
      BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
      // The limit is the squared distance to the block hit, or to the ray's end when nothing was
      // hit.
      double maximum = hit.getType() == HitResult.Type.BLOCK ? start.distanceToSqr(hit.getLocation()) : start.distanceToSqr(end);
      Target result = null;
      Iterator<ElevatorCabin> cabins = player.level().getEntitiesOfClass(ElevatorCabin.class, (new AABB(start, end)).inflate(0.1)).iterator();

      while(cabins.hasNext()) {
         ElevatorCabin cabin = cabins.next();
         Vec3 origin = cabin.position();
         double nearest = result == null ? maximum : result.distance();
         if (cabin.closed()) {
            nearest = distance(cabin.doorBox(), start, end, nearest);
         }

         ElevatorPanel panel = cabin.panel();
         double panelDistance = distance(cabin.localBox(panel.target()).move(origin), start, end, nearest);
         // The panel counts only when it is nearer than anything so far and the eye is inside this
         // cabin's room.
         boolean onPanel = panelDistance < nearest && cabin.roomBox().contains(start);
         int key = ElevatorPanel.NONE;
         if (onPanel) {
            double keyDistance = nearest;
            Iterator<ElevatorPanel.Key> keys = panel.keys(cabin.stops()).iterator();

            while(keys.hasNext()) {
               ElevatorPanel.Key button = keys.next();
               double d = distance(cabin.localBox(panel.hitBox(button)).move(origin), start, end, keyDistance);
               if (d < keyDistance) {
                  keyDistance = d;
                  key = button.code();
               }
            }

            // Later tiles must beat the panel's own distance, not the nearest key's.
            nearest = panelDistance;
         }

         int tile = -1;

         for(int i = 0; i < cabin.tiles().size(); ++i) {
            double d = distance(cabin.localBox(cabin.tiles().get(i).box()).move(origin), start, end, nearest);
            if (d < nearest) {
               nearest = d;
               tile = i;
               onPanel = false;
            }
         }

         // A cabin replaces the current result only with a strictly nearer hit, so a ray that hits
         // none of its parts leaves the result unchanged.
         if (nearest < (result == null ? maximum : result.distance())) {
            result = new Target(cabin, tile, onPanel, onPanel ? key : ElevatorPanel.NONE, nearest);
         }
      }

      return result;
   }

   /**
    * Gives the squared distance from start to where the ray enters the box, or the limit if the
    * ray misses or the entry is farther.
    */
   private static double distance(AABB box, Vec3 start, Vec3 end, double limit) {
      Optional<Vec3> hit = box.clip(start, end);
      return hit.isEmpty() ? limit : Math.min(limit, hit.get().distanceToSqr(start));
   }

   /**
    * A panel hit with sneaking opens the decor menu. Otherwise the key works the doors or calls a
    * floor. A tile hit with sneaking edits that tile's finish.
    */
   void useTarget(Player player, Target target) {
      ServerPlayer user;
      if (target.panel() && player instanceof ServerPlayer) {
         user = (ServerPlayer)player;
         if (player.isShiftKeyDown()) {
            if (this.canDecorate(player)) {
               PacketDistributor.sendToPlayer(user, new ElevatorNetwork.DecorMenu(this.getId(), this.getUUID(), this.decorStyles()));
            }
         // OPEN and CLOSE work the doors, NONE means no key, and any other code is a stop's y
         } else if (target.key() != ElevatorPanel.OPEN && target.key() != ElevatorPanel.CLOSE) {
            if (target.key() != ElevatorPanel.NONE) {
               this.requestFloor(player, target.key());
            }
         } else {
            this.requestDoor(player, target.key() == ElevatorPanel.OPEN);
         }

      } else if (target.tile() >= 0 && player.isShiftKeyDown() && this.canDecorate(player)) {
         ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
         CompoundTag materials = this.entityData.get(FINISHES).copy();
         String slot = Integer.toString(target.tile());
         // An empty hand resets the tile, and nothing happens when the tile has no finish.
         if (held.isEmpty()) {
            if (!materials.contains(slot)) {
               return;
            }

            materials.remove(slot);
            message(player, "reset");
         } else {
            if (!(held.getItem() instanceof BlockItem item)) {
               message(player, "full_blocks");
               return;
            }

            BlockState state = item.getBlock().defaultBlockState();
            // Only plain full-cube model blocks without a block entity or fluid are accepted,
            // judged by the block's default state at the cabin's position.
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty() || state.getRenderShape() != RenderShape.MODEL || !state.isCollisionShapeFullBlock(this.level(), this.blockPosition()) || state.isAir()) {
               message(player, "full_blocks");
               return;
            }

            materials.put(slot, NbtUtils.writeBlockState(state));
            message(player, "painted", new Object[]{item.getDescription()});
         }

         // Setting a new tag fires onSyncedDataUpdated, which re-decodes every finish on both
         // sides.
         this.entityData.set(FINISHES, materials);
         this.sound(SoundEvents.COPPER_PLACE, 1.0F);
      }
   }

   /**
    * Styles are stored only when ElevatorDecor accepts them and the player may decorate.
    */
   void applyDecor(Player player, int styles) {
      if (ElevatorDecor.valid(styles) && this.canDecorate(player)) {
         this.entityData.set(DECOR, styles);
         this.sound(SoundEvents.COPPER_PLACE, 1.0F);
         message(player, "decor_saved");
      }
   }

   /**
    * The player must be alive, not spectating and allowed to build. They then need their eye
    * inside the room, doors open, and ownership or permission level 2, each failure with its own
    * message. The last group of checks fails silently.
    */
   private boolean canDecorate(Player player) {
      if (!player.isSpectator() && player.isAlive() && player.getAbilities().mayBuild) {
         if (!this.roomBox().contains(player.getEyePosition())) {
            message(player, "edit_inside");
            return false;
         } else if (this.closed()) {
            message(player, "edit_stopped");
            return false;
         } else if (!player.getUUID().equals(this.owner) && !player.hasPermissions(2)) {
            message(player, "edit_owner");
            return false;
         } else {
            return this.console != null && this.level().hasChunkAt(this.console) && this.level().mayInteract(player, this.console) && this.hasController();
         }
      } else {
         return false;
      }
   }

   /**
    * Plays one block above the cabin origin with no player excluded, so everyone nearby hears it.
    */
   private void sound(SoundEvent sound, float pitch) {
      this.level().playSound((Player)null, this.getX(), this.getY() + 1.0, this.getZ(), sound, SoundSource.BLOCKS, 0.65F, pitch);
   }

   /**
    * Sends the translated key to the action bar; a null player, as used by queued dispatch, gets
    * nothing.
    */
   static void message(Player player, String key, Object... args) {
      if (player != null) {
         player.displayClientMessage(Component.translatable("elevator.em_electronics_mod." + key, args), true);
      }
   }

   /**
    * tile is -1 when no wall tile was hit, and key is ElevatorPanel.NONE unless the panel was hit.
    */
   static record Target(ElevatorCabin cabin, int tile, boolean panel, int key, double distance) {
   }

   /**
    * key becomes a translation key in message(), and details are its arguments; the BlockPos
    * constructor expands them into x, y and z.
    */
   record ShaftProblem(String key, Object... details) {
      private ShaftProblem(String key, BlockPos pos) {
         this(key, new Object[]{pos.getX(), pos.getY(), pos.getZ()});
      }
   }
}

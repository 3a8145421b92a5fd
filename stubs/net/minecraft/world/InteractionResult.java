// Stand-in for net.minecraft.world.InteractionResult (Minecraft 1.21.1).
package net.minecraft.world;

public enum InteractionResult {
    /**
     * Minecraft also has a SUCCESS_NO_ITEM_USED constant.
     */
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
    public boolean consumesAction() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL; }
}

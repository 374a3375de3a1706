/*
 * Holds a single static player state integer shared across the process; it starts at 0.
 */
package app.player.globals;

public class PlayerStateHolder {
    public static int playerState;
}

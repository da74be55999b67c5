// Stand-in for the server's own player object, reached by reflection: only what the Outpost plug-in reads.
package standin;

public class PlayerHandle {
    public int ping = 0;
    private final GameProfile profile = new GameProfile();

    public GameProfile getProfile() { return profile; }
}

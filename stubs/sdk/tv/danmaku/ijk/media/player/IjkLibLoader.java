// Stand-in for the ijkplayer library: loads the player's native libraries (the stand-in has none).
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}

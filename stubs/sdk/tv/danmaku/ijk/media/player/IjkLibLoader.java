// Stand-in for the ijkplayer library: the native-library loader type (the stand-in loads none).
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}

/*
 * Decodes the player's icon bitmaps on demand.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 動画プレイヤーのアイコン(このクラスと同じパッケージのPNGリソース)
 */
public class GNSVideoPlayerIcon {

    /**
     * A relative name resolves in this class's package. Each call decodes a new bitmap, and a
     * missing resource gives null.
     */
    private static Bitmap decode(String name) {
        return BitmapFactory.decodeStream(GNSVideoPlayerIcon.class.getResourceAsStream(name));
    }

    public static Bitmap getMutedIcon() {
        return decode("muted.png");
    }

    public static Bitmap getUnmutedIcon() {
        return decode("unmuted.png");
    }

    public static Bitmap getCloseIcon() {
        return decode("close.png");
    }

    public static Bitmap getReplayIcon() {
        return decode("replay.png");
    }
}

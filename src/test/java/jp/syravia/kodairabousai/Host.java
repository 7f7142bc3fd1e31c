package jp.syravia.kodairabousai;

import android.graphics.Bitmap;
import android.os.Environment;

import java.nio.ByteBuffer;

import jp.syravia.stubs.StandInTileServer;

import org.robolectric.shadows.ShadowEnvironment;

/** What the host gives the app on a device: mounted storage, a tile server, graphics ready. */
final class Host {
    private Host() {
    }

    static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInTileServer.install();
        // Robolectric's native graphics must first touch its buffer classes on the main thread;
        // the tile loaders decode on their own threads.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }
}

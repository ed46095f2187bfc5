/*
 * Builds the screen chosen by -Dscreen with a MapListItem for floor-1 and serves it from a
 * PlatformServer started at the app's configured server address. It then pumps the main looper for
 * about three seconds so worker-thread results are delivered. Finally it draws the whole window
 * into a bitmap and writes it as a PNG. Any name other than the three map screens opens the guest
 * registration screen.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnezo.ivms8700.base.config.ImageUrlConfig;
import com.pelnezo.ivms8700.guest.GuestQuickRegisterActivity;
import com.pelnezo.ivms8700.map.MapDetailActivity;
import com.pelnezo.ivms8700.map.MapDetailFragment;
import com.pelnezo.ivms8700.map.MapRootDetailActivity;
import com.pelnezo.ivms8700.map.bean.MapListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: runs the app under Robolectric with the stand-in platform server, opens the
 * screen named by -Dscreen (GuestQuickRegisterActivity, MapRootDetailActivity, MapDetailActivity
 * or MapDetailFragment, the last in a plain FragmentActivity) and saves what it shows as
 * target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // The system property chooses the screen; with none set, guest registration opens.
        String screen = System.getProperty("screen", "GuestQuickRegisterActivity");
        // Listens where the app will connect, ImageUrlConfig's server address; the finally block
        // stops it even if building or saving fails.
        PlatformServer server = new PlatformServer().start(ImageUrlConfig.getServerAddress());
        try {
            MapListItem item = new MapListItem();
            item.setId("floor-1");
            item.setName("一号楼1层");
            item.setMapUrl("/maps/floor-1.png");
            Activity activity;
            if (screen.equals("MapRootDetailActivity")) {
                activity = Robolectric.setupActivity(MapRootDetailActivity.class);
            } else if (screen.equals("MapDetailActivity")) {
                Intent intent = new Intent().putExtra("MapListItem", item);
                activity = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
            } else if (screen.equals("MapDetailFragment")) {
                FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
                // commitNow adds the fragment at once, so its views exist before the looper is
                // pumped below.
                host.getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, MapDetailFragment.newInstance(item)).commitNow();
                activity = host;
            } else {
                activity = Robolectric.setupActivity(GuestQuickRegisterActivity.class);
            }
            // The screens load on worker threads and answer on the main thread.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The decor view covers the whole window, title bar included, so the image shows the
            // full screen.
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen-" + screen + ".png");
        } finally {
            server.stop();
        }
    }
}

/*
 * The start command (README.md, "Start the app"; host-side code, not the app's): starts the app
 * the way its host would, under Robolectric, on a phone with Google Play services, against the
 * replacement of its servers. It opens the manifest's launcher activity, runs the main looper until
 * the app settles on its next screen, prints which activity shows with its visible texts, and
 * saves a picture of the screen as target/start/<Activity>.png. Surefire does not pick it up by
 * default; it runs with
 *     mvn -B test -Dtest=StartApp
 */
package replacement;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public final Replacement server = new Replacement();

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity launcher = host.launchApp();
        boolean settled = host.runUntil(() -> host.current() != launcher && host.quietFor(2000), 60000);

        System.out.println();
        System.out.print("showing: " + host.describe());
        for (android.content.Intent intent : host.outside()) {
            System.out.println("sent outside the app: " + intent);
        }
        File file = new File("target/start/" + host.current().getClass().getSimpleName() + ".png");
        picture(host.current(), file);
        System.out.println("picture: " + file.getAbsolutePath());
        System.out.println();
        assertTrue("the app did not settle on a screen after its launcher", settled);
    }

    static void picture(Activity activity, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

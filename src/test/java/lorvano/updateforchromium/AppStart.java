/*
 * Sets up storage and a device through Host's static helpers, opens MainActivity the way the
 * launcher does, and then reports what the first screen shows. It prints visible texts, any open
 * dialog's message and the latest toast, and draws the window into a PNG. It has no JUnit rule of
 * its own, so it uses target/sdcard as the external storage root.
 */
package lorvano.updateforchromium;

import static lorvano.updateforchromium.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (not part of the test run): plays the host's part and opens the app as the launcher
 *  does, then prints what the screen shows and saves a picture of it as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Five snapshots give newest = 410000 + 7 * 4 = 410028, and two entries a page make the
        // listing span three pages.
        int newest = storage(5, 2);
        File sdcard = new File("target/sdcard");
        sdcard.mkdirs();
        device(sdcard);
        System.out.println("Snapshot storage stand-in: " + System.getProperty("chromium.storage") + ", newest " + newest);

        // started() returns only once the installed-version text is filled, so the screen printed
        // below reflects the first storage lookup.
        MainActivity activity = started();

        System.out.println("== Screen");
        View screen = activity.getWindow().getDecorView();
        print(screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) dialog).getMessage());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor view's
        // laid-out size, and PNG ignores the quality value of 100 because it is lossless.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Depth-first walk that prints each shown TextView with non-empty text, then descends into the
     * children of each ViewGroup in order.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

/*
 * Starts the app as a launcher would, under Robolectric with native graphics, and reports what
 * shows. It resolves the package's launcher activity, builds it through setup(), draws the window
 * into target/home.png, then prints each shown TextView and each options-menu title.
 * CsmServer.useFromApp() runs before the activity is built.
 */
package np.com.softwel.cosmos_csm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.CsmServer;

/** The start command (README): the host's part. Launches the app's launcher activity as Android's launcher does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {
    @Test
    public void start() throws Exception {
        CsmServer.useFromApp();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("np.com.softwel.cosmos_csm");
        ResolveInfo launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> home = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(home, main.setClassName(launcher.activityInfo.packageName,
                launcher.activityInfo.name)).setup().get();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view's width or height is zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves from the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.activityInfo.name + "; screen saved to target/home.png");
        printTexts(root, "");
        // A PopupMenu supplies an empty Menu that onCreateOptionsMenu can fill without an action
        // bar.
        android.view.Menu menu = new android.widget.PopupMenu(activity, root).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }

    private static void printTexts(View view, String indent) {
        // isShown is true only when the view and all its ancestors are visible, yet the children
        // of a hidden group are still visited.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

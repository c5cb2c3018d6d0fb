/*
 * Opens the app the way the home screen does and records what the user would see first. The
 * package manager is asked for activities in the app's own package that answer a MAIN intent with
 * the LAUNCHER category, and the first match is built, set up and made visible. The window's decor
 * view is then walked to print every visible, non-empty text and drawn into a bitmap saved as a
 * PNG. The fixed 360x640 dp xhdpi qualifiers give every run the same screen, and native graphics
 * mode makes the drawing produce real pixels.
 */
package ch.bribedex.sphmtb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the manifest's launcher activity as Android would, prints the texts its screen
 * shows and draws the screen to target/start.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Only the first launcher match is used; if the manifest declared none, get(0) would throw
		// IndexOutOfBoundsException before any activity is built.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// Naming the component explicitly makes the intent the activity receives carry its own
		// class, as one resolved by the system would.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().visible().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + info.activityInfo.name + ":");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, which exists only because
		// setup().visible() ran a layout pass; at xhdpi every dp is two pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so text inside
		// hidden or gone containers never prints.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}

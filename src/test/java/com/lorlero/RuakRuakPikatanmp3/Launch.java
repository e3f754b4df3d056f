/*
 * Resolves a screen name from the activity system property, checks that the app's own launcher
 * entries include it, then builds the activity with the launcher intent and runs it through setup
 * before calling host.settle. It then prints the toolbar title or activity title, the texts of
 * each laid-out list row and of the music controls, renders the decor view into a PNG, and finally
 * calls host.close.
 */
package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: `mvn -q test -Dtest=Launch -Dactivity=Audio427340` opens one screen the way
 * a launcher does, under Robolectric as the host, prints what the screen shows and writes a PNG
 * of its window to target/. Its name is outside surefire's default includes, so `mvn test` does
 * not run it.
 *
 * ScreenHost plays the host's part: the media, the bound services and the started ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launch() throws Exception {
        // Audio427340 is used when no activity property is given.
        String name = System.getProperty("activity", "Audio427340");
        ComponentName screen = new ComponentName(app, Launch.class.getPackage().getName() + "." + name);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> entries = new ArrayList<>();
        // Only activities of this app that answer MAIN with the LAUNCHER category are listed, by
        // their simple class name after the last dot, so they compare directly with name.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(launcher).setPackage(app.getPackageName()), 0)) {
            entries.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        // An unknown name fails the test and lists the names that would work.
        assertTrue(name + " is not a launcher screen; these are: " + entries, entries.contains(name));

        ScreenHost host = new ScreenHost();
        Class<? extends Activity> screenClass = Class.forName(screen.getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the window is laid out
        // before host.settle and the reads below.
        Activity activity = Robolectric.buildActivity(screenClass, launcher.setComponent(screen)).setup().get();
        host.settle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen:   " + name);
        System.out.println("Title:    " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // getChildCount counts only the attached row views, so rows outside the laid-out area are
        // not printed.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ":    " + texts(rows.getChildAt(i), new ArrayList<String>()));
        }
        View controls = activity.findViewById(R.id.music_controls);
        if (controls != null) {
            System.out.println("Controls: " + texts(controls, new ArrayList<String>()));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the w411dp-h731dp qualifiers;
        // native graphics mode makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window:   " + png.getAbsolutePath());
        host.close();
    }

    /**
     * The texts of the shown TextViews under view, and the descriptions of its shown images in
     * brackets (the control buttons).
     */
    private static List<String> texts(View view, List<String> out) {
        // isShown also checks ancestors, so a hidden view and its whole subtree add nothing.
        if (!view.isShown()) {
            return out;
        }
        // A TextView with text wins; an empty TextView adds nothing, and only a view that is
        // neither kind of leaf is descended, depth first, into the same out list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}

package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command: `mvn -q test -Dtest=Launch -Dactivity=Audio427340` opens one screen the way
 * a launcher does, under Robolectric as the host, prints what the screen shows and writes a PNG
 * of its window to target/. Its name is outside surefire's default includes, so `mvn test` does
 * not run it.
 *
 * The host's part: every media source plays for one second (the bundled tracks are one-second
 * tones), the screen binds the running AudioService and AudioCacheService, and the services the
 * app starts receive
 * their intents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** The screen's binds, which the host records among the started services. */
    private final Intent[] bindIntents = {
            new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};
    private int startId;

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "Audio427340");
        ComponentName screen = new ComponentName(app, Launch.class.getPackage().getName() + "." + name);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(launcher).setPackage(app.getPackageName()), 0)) {
            entries.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        assertTrue(name + " is not a launcher screen; these are: " + entries, entries.contains(name));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (Intent bindIntent : bindIntents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(),
                    service(bindIntent.getComponent().getClassName()).onBind(bindIntent));
        }

        Class<? extends Activity> screenClass = Class.forName(screen.getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screenClass, launcher.setComponent(screen)).setup().get();
        settle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen:   " + name);
        System.out.println("Title:    " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ":    " + texts(rows.getChildAt(i), new ArrayList<String>()));
        }
        View controls = activity.findViewById(R.id.music_controls);
        if (controls != null) {
            System.out.println("Controls: " + texts(controls, new ArrayList<String>()));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window:   " + png.getAbsolutePath());
    }

    /**
     * The one running instance of a service class, created on first use.
     */
    private Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs the main looper and hands each started service its intent until neither has work
     * left. The pauses let IntentServices finish on their worker threads and post back.
     */
    private void settle() throws Exception {
        for (int round = 0, quiet = 0; quiet < 3 && round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(50);
            } else if (intent.getComponent() != null && !isBind(intent)) {
                quiet = 0;
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The texts of the shown TextViews under view, and the descriptions of its shown images in
     * brackets (the control buttons).
     */
    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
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

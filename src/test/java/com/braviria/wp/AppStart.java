/*
 * Runs the app's launcher activity under Robolectric against the shared StubServer, waits for the
 * activity it starts and runs that one too. It prints the second screen's view tree, then draws it
 * into a bitmap and saves it as a PNG under target/, named after the activity class. Native
 * graphics mode is what makes the drawing produce real pixels.
 */
package com.braviria.wp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start here: runs the LAUNCHER activity against the backend stand-in and prints the screen it moves on to.
 * Run as: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Screens.server also resets the server's data and grants the permissions, so it must run
        // before the launch, not only for the printout.
        System.out.println("backend stand-in at " + Screens.server().url());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is looked up through the package manager instead of being named,
        // and get(0) takes the first match.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(cls, launch).setup().get();
        // Idles the main looper until the launcher starts its next activity, which may wait on a
        // network answer.
        Intent next = Screens.started(start);
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets pending network answers land so the dump and picture show loaded data.
        Screens.settle();
        View root = screen.getWindow().getDecorView();
        System.out.println(cls.getSimpleName() + " -> " + screen.getClass().getName());
        System.out.print(Screens.dump(root));
        // Relies on setup() having laid out the root. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + screen.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + screen.getClass().getSimpleName() + ".png");
    }
}

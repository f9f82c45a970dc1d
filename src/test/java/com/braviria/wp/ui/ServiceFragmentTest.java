/*
 * Logs in, opens MainActivity and switches to the Service tab, then checks which screen each of
 * its four tiles starts. The parking tile depends on the tab's query of parked cars. Before that
 * query is answered, a tap shows a wait message; afterwards it opens ParkingActivity when the user
 * has a parked car and ParkActivity when not. carsAnswered waits for the answer by polling
 * BaseFragment's private disposable until it is disposed.
 */
package com.braviria.wp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.braviria.wp.MainActivity;
import com.braviria.wp.R;
import com.braviria.wp.Screens;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.park.ParkActivity;
import com.braviria.wp.ui.park.ParkingActivity;
import com.braviria.wp.ui.service.ConferenceActivity;
import com.braviria.wp.ui.service.FeedbackSubmitActivity;
import com.braviria.wp.ui.service.WarrantyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import io.reactivex.disposables.Disposable;

/**
 * The Service tab's four tiles, and how the parking tile chooses its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceFragmentTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Screens.login(Screens.server());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // rl2 switches the bottom bar to the Service tab.
        main.findViewById(R.id.rl2).performClick();
    }

    @Test
    public void tilesOpenFeedbackParkingRoomsAndRepairs() throws Exception {
        // The parking tile only picks a screen once the car query is answered.
        carsAnswered();
        assertEquals(FeedbackSubmitActivity.class, opened(R.id.f_service_tv1));
        assertEquals(ParkingActivity.class, opened(R.id.f_service_tv2));
        assertEquals(ConferenceActivity.class, opened(R.id.f_service_tv3));
        assertEquals(WarrantyActivity.class, opened(R.id.f_service_tv4));
    }

    @Test
    public void parkingWaitsForTheCarQueryAndOpensParkWithoutAParkedCar() throws Exception {
        // With car c1 removed, the user has no parked car.
        Network.create().carmanageRemove("c1").blockingFirst();
        main.findViewById(R.id.f_service_tv2).performClick();
        // A tap before the answer shows a wait message and starts nothing.
        Screens.waitFor(main, "停车数据获取中，请稍后重试");
        assertNull(shadowOf(main).getNextStartedActivity());
        carsAnswered();
        assertEquals(ParkActivity.class, opened(R.id.f_service_tv2));
    }

    /** Waits until the tab's query of parked cars has been answered. */
    private void carsAnswered() throws Exception {
        // disposable is private to BaseFragment, so reflection makes it readable.
        Field field = BaseFragment.class.getDeclaredField("disposable");
        field.setAccessible(true);
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ServiceFragment) {
                // Only the ServiceFragment's query matters; idleUntil keeps running the main
                // looper until its subscription is disposed.
                Screens.idleUntil(() -> ((Disposable) field.get(tab)).isDisposed());
            }
        }
    }

    private Class<?> opened(int tile) throws Exception {
        main.findViewById(tile).performClick();
        // Turns the started intent's class name back into a Class, so the tests compare classes
        // directly.
        return Class.forName(Screens.started(main).getComponent().getClassName());
    }
}

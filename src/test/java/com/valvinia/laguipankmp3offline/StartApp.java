package com.valvinia.laguipankmp3offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the launcher screen shows:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audioplayer_1597209490_0ee30adc68 activity = Robolectric.buildActivity(Audioplayer_1597209490_0ee30adc68.class).setup().get();
        // The playlist comes from services the activity starts; they must run before the grid has
        // titles.
        host.runStartedServices();

        System.out.println(activity.getTitle());
        for (String title : LauncherTest.gridTitles(activity)) {
            System.out.println("  " + title);
        }
    }
}

package net.obvodex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ObvodexActivityTest {
    private ActivityController<ObvodexActivity> kontroler;

    // Jak launcher: aktywność z intencji startowej pakietu.
    private ObvodexActivity uruchom() {
        Context kontekst = RuntimeEnvironment.getApplication();
        Intent start = kontekst.getPackageManager()
                .getLaunchIntentForPackage(kontekst.getPackageName());
        assertEquals(ObvodexActivity.class.getName(), start.getComponent().getClassName());
        kontroler = Robolectric.buildActivity(ObvodexActivity.class, start).setup();
        return kontroler.get();
    }

    @Test
    public void startTrzymaEkranIWchodziWWyciecie() {
        WindowManager.LayoutParams p = uruchom().getWindow().getAttributes();
        assertNotEquals(0, p.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                p.layoutInDisplayCutoutMode);
    }
}

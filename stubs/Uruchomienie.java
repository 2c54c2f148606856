// The start: launches ObvodexActivity from the package's launch intent, as the launcher does,
// under Robolectric, and prints what came up with logcat. Asserts nothing; not part of mvn test.
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Uruchomienie {
    @Test
    public void uruchom() throws Exception {
        ShadowLog.stream = System.out;
        Context kontekst = RuntimeEnvironment.getApplication();
        Intent start = kontekst.getPackageManager()
                .getLaunchIntentForPackage(kontekst.getPackageName());
        Class<? extends Activity> klasa = Class.forName(start.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity aktywnosc = Robolectric.buildActivity(klasa, start).setup().get();
        WindowManager.LayoutParams p = aktywnosc.getWindow().getAttributes();
        System.out.println(klasa.getName() + " wznowiona: " + aktywnosc.isResumed()
                + ", ekran włączony: " + ((p.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + ", tryb wycięcia: " + p.layoutInDisplayCutoutMode);
    }
}

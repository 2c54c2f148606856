// Stand-in for NativeActivity's native loader, which Robolectric lacks: a Robolectric shadow
// whose onCreate runs only Activity's own onCreate.
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity aktywnosc;

    @Implementation
    protected void onCreate(Bundle zapisany) {
        // Skips NativeActivity.onCreate, which would load the app's native library, so no native
        // code starts.
        reflector(AktywnoscBezposrednio.class, aktywnosc).onCreate(zapisany);
    }

    @ForType(Activity.class)
    interface AktywnoscBezposrednio {
        @Direct void onCreate(Bundle zapisany);
    }
}

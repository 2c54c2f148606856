/*
 * Robolectric tests that start ObvodexActivity through the package's launch intent and check its
 * window flags, its bottom text-editor dialog and its restart path. uruchom builds and sets up the
 * activity and keeps its controller in the kontroler field; edytor reuses that activity, or starts
 * one when none exists yet, calls pokazEdytor and takes the most recently shown dialog. What the
 * activity passes on is read back from log entries tagged obvodex through silnik, so tests compare
 * the exact ordered list of messages. The other helpers find views by type inside a dialog's
 * window and feed it key presses and touches.
 */
package net.obvodex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ObvodexActivityTest {
    /**
     * Null until uruchom runs; JUnit creates a fresh test instance for each test method, so every
     * test begins with no activity.
     */
    private ActivityController<ObvodexActivity> kontroler;

    // Jak launcher: aktywność z intencji startowej pakietu.
    private ObvodexActivity uruchom() {
        Context kontekst = RuntimeEnvironment.getApplication();
        Intent start = kontekst.getPackageManager()
                .getLaunchIntentForPackage(kontekst.getPackageName());
        // Fails here if the manifest's launcher entry names another class, before any activity is
        // built.
        assertEquals(ObvodexActivity.class.getName(), start.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible, so the returned activity
        // is resumed and its window attached.
        kontroler = Robolectric.buildActivity(ObvodexActivity.class, start).setup();
        return kontroler.get();
    }

    /**
     * flagi and limit go straight to pokazEdytor; per the tests below, flagi 1 gives a multi-line
     * field, 2 or 3 a password field, and limit 3 cuts abcdef to abc while 0 leaves the text
     * whole.
     */
    private Dialog edytor(String tytul, String tresc, int flagi, int limit) {
        (kontroler == null ? uruchom() : kontroler.get()).pokazEdytor(tytul, tresc, flagi, limit);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first, testing a view before its children and children in index order, so the match
     * earliest in the tree wins; null when nothing matches.
     */
    private static <T extends View> T znajdz(View widok, Class<T> typ) {
        if (typ.isInstance(widok)) return typ.cast(widok);
        if (widok instanceof ViewGroup) {
            ViewGroup grupa = (ViewGroup) widok;
            for (int i = 0; i < grupa.getChildCount(); i++) {
                T znaleziony = znajdz(grupa.getChildAt(i), typ);
                if (znaleziony != null) return znaleziony;
            }
        }
        return null;
    }

    private static EditText pole(Dialog okno) {
        // Starting at the decor view covers the dialog's whole window, not just its content view.
        return znajdz(okno.getWindow().getDecorView(), EditText.class);
    }

    // Co dotarło do silnika (logcat zastępczej libobvodex.so).
    private static List<String> silnik() {
        // Messages come back in the order they were logged, so comparing with List.of checks both
        // content and sequence; an empty list means nothing reached the tag.
        return ShadowLog.getLogsForTag("obvodex").stream()
                .map(wpis -> wpis.msg).collect(Collectors.toList());
    }

    private static boolean paskiUkryte(Window okno) {
        WindowInsetsController paski = okno.getInsetsController();
        // Both must hold: every system-bar type is dropped from the requested visible types and
        // the bars are set to reappear only transiently on swipe, so bars hidden with another
        // behavior do not count.
        return (paski.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0
                && paski.getSystemBarsBehavior()
                        == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    }

    private static void klawisz(View widok, int kod) {
        // Sends both halves of a press so handlers acting on either ACTION_DOWN or ACTION_UP see
        // it.
        widok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kod));
        widok.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kod));
    }

    private static void dotknij(Dialog okno, int akcja, float x, float y) {
        // Down time, event time and meta state are zero; x and y are in the dialog window's
        // coordinates, so negative values fall outside it.
        okno.dispatchTouchEvent(MotionEvent.obtain(0, 0, akcja, x, y, 0));
    }

    @Test
    public void startTrzymaEkranIWchodziWWyciecie() {
        WindowManager.LayoutParams p = uruchom().getWindow().getAttributes();
        assertNotEquals(0, p.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                p.layoutInDisplayCutoutMode);
    }

    @Test
    public void fokusOknaChowaPaski() {
        Window okno = uruchom().getWindow();
        // Bars are shown first so the assertion proves the focus gain hides them, not that they
        // started hidden.
        okno.getInsetsController().show(WindowInsets.Type.systemBars());
        kontroler.windowFocusChanged(true);
        assertTrue(paskiUkryte(okno));
    }

    @Test
    public void edytorPrzekazujeZatwierdzonyTekstIZamykaSie() {
        Dialog okno = edytor("Imię", "ab", 0, 10);
        EditText pole = pole(okno);
        assertTrue(okno.isShowing());
        assertEquals(Gravity.BOTTOM, okno.getWindow().getAttributes().gravity);
        assertEquals("Imię", pole.getHint().toString());
        assertEquals("ab", pole.getText().toString());
        // The dialog has its own window, so its bars are hidden separately from the activity's.
        assertTrue(paskiUkryte(okno.getWindow()));
        Window aktywnosc = kontroler.get().getWindow();
        // Showing the activity's bars here lets the last assertion prove that closing the editor
        // hides them again.
        aktywnosc.getInsetsController().show(WindowInsets.Type.systemBars());
        pole.setText("abc");
        znajdz(okno.getWindow().getDecorView(), Button.class).performClick();
        // Idling runs callbacks the dialog posts to the main looper, such as its dismiss listener,
        // before log and dialog state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("zatwierdzTekst: abc"), silnik());
        assertFalse(okno.isShowing());
        assertTrue(paskiUkryte(aktywnosc));
    }

    @Test
    public void dotykPozaEdytoremWstawiaTekstIZamyka() {
        Dialog okno = edytor("", "ab", 0, 0);
        shadowOf(Looper.getMainLooper()).idle(); // układ okna dialogu
        // (1,1) lies inside the laid-out window, so the dialog stays open and nothing is logged.
        dotknij(okno, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(okno.isShowing());
        // (-1,-1) is outside; the current text ab is passed on as wstawTekst, not zatwierdzTekst,
        // and the dialog closes.
        dotknij(okno, MotionEvent.ACTION_DOWN, -1, -1);
        assertFalse(okno.isShowing());
        Dialog drugi = edytor("", "cd", 0, 0);
        // ACTION_OUTSIDE closes the dialog even at an inside point, so the action alone decides.
        dotknij(drugi, MotionEvent.ACTION_OUTSIDE, 1, 1);
        assertFalse(drugi.isShowing());
        assertEquals(List.of("wstawTekst: ab", "wstawTekst: cd"), silnik());
    }

    @Test
    public void uruchomPonownieStartujeNoweZadanieIKonczyProces() {
        ObvodexActivity aktywnosc = uruchom();
        // checkExit turns System.exit into an exception carrying the exit code so the test
        // survives it; checkPermission does nothing so that installing and removing this manager
        // is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission pozwolenie) {}
            @Override public void checkExit(int kod) { throw new SecurityException("exit " + kod); }
        });
        try {
            // Reaching the next line means uruchomPonownie returned without calling System.exit.
            aktywnosc.uruchomPonownie();
            fail();
        } catch (SecurityException wyjscie) {
            assertEquals("exit 0", wyjscie.getMessage());
        } finally {
            // Removed in finally so later tests run without the exit check even when an assertion
            // fails.
            System.setSecurityManager(null);
        }
        // Because checkExit throws, the restart intent read here and the process kill checked
        // below were both done before the exit call.
        Intent restart = shadowOf(aktywnosc).getNextStartedActivity();
        assertEquals(ObvodexActivity.class.getName(), restart.getComponent().getClassName());
        int flagi = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the two flags lets the intent carry others while still requiring both of
        // these.
        assertEquals(flagi, restart.getFlags() & flagi);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void wieleWierszyEnterDodajeWierszINicNieZatwierdza() {
        Dialog okno = edytor("", "a", 1, 0);
        EditText pole = pole(okno);
        assertNotEquals(0, pole.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // With the multi-line field, Enter inserts a newline after the existing a instead of
        // committing.
        klawisz(pole, KeyEvent.KEYCODE_ENTER);
        assertEquals("a\n", pole.getText().toString());
        assertTrue(silnik().isEmpty());
        assertTrue(okno.isShowing());
    }

    @Test
    public void maskowanieDajeHasloTakzeZWielomaWierszami() {
        // Exact equality: a masked field has no multi-line flag even when flagi 3 also asks for
        // one.
        int haslo = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // Each pass opens a new editor on the same activity, replacing the previous dialog.
        for (int flagi : new int[]{2, 3}) {
            EditText pole = pole(edytor("", "a", flagi, 0));
            assertEquals(haslo, pole.getInputType());
            assertTrue(pole.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void limitObcinaStartowaTrescKursorNaKoncuPustyTytulBezPodpowiedzi() {
        EditText pole = pole(edytor("", "abcdef", 0, 3));
        assertEquals("abc", pole.getText().toString());
        // Start and end both at 3 mean an empty selection with the cursor after the last kept
        // character.
        assertEquals(3, pole.getSelectionStart());
        assertEquals(3, pole.getSelectionEnd());
        // An empty title sets no hint at all rather than an empty one.
        assertNull(pole.getHint());
    }

    @Test
    public void doneLubEnterZatwierdzaPoleJednowierszowe() {
        Dialog pierwszy = edytor("", "x", 0, 0);
        // Calls the editor action directly, as an input method would for Done.
        pole(pierwszy).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Dialog drugi = edytor("", "y", 0, 0);
        // On a single-line field Enter commits exactly as Done does.
        klawisz(pole(drugi), KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of("zatwierdzTekst: x", "zatwierdzTekst: y"), silnik());
        assertFalse(pierwszy.isShowing());
        assertFalse(drugi.isShowing());
    }

    @Test
    public void nowyEdytorZamykaOtwartyBezPrzekazaniaTekstu() {
        Dialog pierwszy = edytor("", "x", 0, 0);
        // Opening a second editor dismisses the first without passing its text on.
        Dialog drugi = edytor("", "y", 0, 0);
        assertFalse(pierwszy.isShowing());
        assertTrue(drugi.isShowing());
        // Spóźniony onDismiss pierwszego nie gubi drugiego: trzeci go zamyka.
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog's dismiss callback has now run after the second opened; the third call
        // still finds and closes the second, so that late callback did not lose track of the open
        // dialog.
        edytor("", "z", 0, 0);
        assertFalse(drugi.isShowing());
        // Neither replaced dialog passed any text on.
        assertTrue(silnik().isEmpty());
    }
}

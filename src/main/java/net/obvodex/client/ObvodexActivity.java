/*
 * Runs a native activity that keeps its window fullscreen and immersive, and offers two entry
 * points for its native side: pokazEdytor shows a text-entry dialog anchored to the bottom of the
 * screen, and uruchomPonownie restarts the app. The editor is built and shown on the UI thread.
 * Its text returns to native code through zatwierdzTekst when the user confirms, or through
 * wstawTekst when the user touches outside the dialog. The otwartyEdytor field tracks the visible
 * editor, which a newer call replaces and which is cleared when it is dismissed. Each dismissal
 * hides the system bars again.
 */
package net.obvodex.client;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// NativeActivity z kodem w bibliotece libmortha.so; metody natywne
// wstawTekst/zatwierdzTekst przekazują treść edytora ekranowego do C++.
public class ObvodexActivity extends NativeActivity {
    static { System.loadLibrary("obvodex"); }

    // Przekazuje do C++ bieżącą treść edytora po dotknięciu poza oknem dialogu.
    private static native void wstawTekst(String tekst);

    // Edytor zamknięty zatwierdzeniem (przycisk OK, Done lub Enter):
    // przekazuje treść do C++.
    private static native void zatwierdzTekst(String tekst);

    /**
     * Read and written only on the UI thread, inside the runnable posted by pokazEdytor and inside
     * the dialog's dismiss listener.
     */
    private Dialog otwartyEdytor; // co najwyżej jeden edytor ekranowy naraz

    @Override
    protected void onCreate(Bundle zapisany) {
        super.onCreate(zapisany);
        // The screen stays on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // layoutInDisplayCutoutMode exists only from API 28. The short-edges mode lets the window
        // draw into cutout areas on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars that reappear while focus is elsewhere are hidden again each time the window
        // regains focus.
        if (hasFocus) {
            schowajPaskiSystemu();
        }
    }

    private void schowajPaskiSystemu() {
        schowajPaskiSystemu(getWindow());
    }

    /**
     * Static and takes a Window so that it can also be applied to the editor dialog's own window.
     */
    private static void schowajPaskiSystemu(Window okno) {
        // From API 30 it uses WindowInsetsController. If that controller is null, it falls through
        // to the older visibility flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController kontroler = okno.getInsetsController();
            if (kontroler != null) {
                // A swipe shows the bars only temporarily, and they hide again by themselves.
                kontroler.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                kontroler.hide(WindowInsets.Type.systemBars());
                return;
            }
        }
        // The LAYOUT_* flags keep the content laid out as if the bars were hidden, so it does not
        // jump when they show. IMMERSIVE_STICKY hides the bars again after a swipe.
        okno.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Edytor ekranowy zawsze nad klawiaturą: dolny przypięty dialog z polem.
    //  * flagi: bit 1 — pole wielowierszowe, bit 2 — treść maskowana (hasło),
    //  * ograniczenieDługości — maks. liczba znaków (<= 0: bez ograniczenia),
    //  * tytuł (gdy niepusty) pokazywany jako podpowiedź w polu,
    //  * przycisk OK, Done lub Enter (gdy jednowierszowe) → zatwierdzTekst(treść),
    //  * dotyk poza dialogiem → wstawTekst(treść) i zamknięcie dialogu.
    public void pokazEdytor(final String tytul, final String startowaTresc,
                            final int flagi, final int ograniczenieDlugosci) {
        // Can be called from any thread because all view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The replaced editor is dismissed without sending its text to either native
                // method. Its dismiss listener compares otwartyEdytor against its own dialog, so
                // it does not clear the reference to the new one.
                if (otwartyEdytor != null) {
                    otwartyEdytor.dismiss();
                    otwartyEdytor = null;
                }
                // Example: flagi 3 sets both bits. The masked branch below wins for the input
                // type, so MULTI_LINE is not added. Because wieleWierszy is true, setSingleLine is
                // skipped and Enter does not confirm.
                final boolean wieleWierszy = (flagi & 1) != 0;
                final boolean maskowane    = (flagi & 2) != 0;
                final EditText pole = new EditText(ObvodexActivity.this);
                pole.setInputType(maskowane
                        ? android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : (wieleWierszy
                            ? android.text.InputType.TYPE_CLASS_TEXT
                                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            : android.text.InputType.TYPE_CLASS_TEXT));
                // IME_ACTION_DONE gives the keyboard a Done key, which the editor action listener
                // turns into a confirmation.
                if (!wieleWierszy) {
                    pole.setSingleLine(true);
                    pole.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
                // The filter is installed before setText, so it also trims the starting text. For
                // example, a limit of 5 cuts a 12-character start to 5.
                if (ograniczenieDlugosci > 0) {
                    pole.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(ograniczenieDlugosci)});
                }
                // setSingleLine above installs its own transformation method. Setting the password
                // transformation afterwards keeps the characters masked.
                if (maskowane) {
                    pole.setTransformationMethod(
                            PasswordTransformationMethod.getInstance());
                }
                pole.setText(startowaTresc);
                // Puts the cursor after the last character. For empty text the position is 0.
                pole.setSelection(pole.getText().length());
                // ORed with the existing options so that IME_ACTION_DONE set earlier is kept. The
                // two flags stop the keyboard from replacing the view with its own full-screen
                // editor.
                pole.setImeOptions(pole.getImeOptions()
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                if (tytul != null && !tytul.isEmpty()) pole.setHint(tytul);
                // Converts 8 dp into pixels. At density 2.75 the padding is 22 px, with 11 px
                // vertically in the field and 5 px in the row.
                final float gestosc = getResources().getDisplayMetrics().density;
                final int dopelnienie = (int)(8 * gestosc);
                GradientDrawable tlo = new GradientDrawable();
                tlo.setColor(0xFF2A2A32);
                // The stroke is at least 1 px, so at density 0.75 it is still drawn.
                tlo.setStroke((int) Math.max(1, gestosc), 0xFFB08A3C);
                tlo.setCornerRadius(4 * gestosc);
                pole.setBackground(tlo);
                pole.setPadding(dopelnienie, dopelnienie / 2, dopelnienie, dopelnienie / 2);
                pole.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
                pole.setTextColor(0xFFFFFFFF);
                pole.setHintTextColor(0xFF9A9080);
                final LinearLayout wiersz = new LinearLayout(ObvodexActivity.this);
                wiersz.setOrientation(LinearLayout.HORIZONTAL);
                wiersz.setGravity(Gravity.CENTER_VERTICAL);
                wiersz.setPadding(dopelnienie, dopelnienie / 4,
                        dopelnienie, dopelnienie / 4);
                // Width 0 with weight 1 gives the field all the row width left after the OK
                // button.
                wiersz.addView(pole, new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                Button potwierdz = new Button(ObvodexActivity.this);
                potwierdz.setText(android.R.string.ok);
                wiersz.addView(potwierdz, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // An anonymous Dialog subclass, used so that it can intercept touches that land
                // outside the panel.
                final Dialog okno = new Dialog(ObvodexActivity.this,
                        android.R.style.Theme_DeviceDefault_Dialog_NoActionBar) {
                    @Override public boolean onTouchEvent(MotionEvent zdarzenie) {
                        int akcja = zdarzenie.getActionMasked();
                        // A touch counts as outside when it arrives as ACTION_OUTSIDE, or as an
                        // ACTION_DOWN outside the decor view's bounds in window coordinates. For
                        // example, a tap above the panel gives a negative y.
                        if (isShowing() && (akcja == MotionEvent.ACTION_OUTSIDE
                                || akcja == MotionEvent.ACTION_DOWN)) {
                            View dekor = getWindow().getDecorView();
                            int x = (int) zdarzenie.getX();
                            int y = (int) zdarzenie.getY();
                            if (akcja == MotionEvent.ACTION_OUTSIDE
                                    || x < 0 || y < 0
                                    || x > dekor.getWidth() || y > dekor.getHeight()) {
                                // The text is sent before dismiss(), and the dismiss listener then
                                // clears otwartyEdytor and hides the bars.
                                wstawTekst(pole.getText().toString());
                                dismiss();
                                return true;
                            }
                        }
                        // Touches inside the panel keep their default handling.
                        return super.onTouchEvent(zdarzenie);
                    }
                };
                okno.setContentView(wiersz);
                // Outside touches are handled only by onTouchEvent above.
                okno.setCanceledOnTouchOutside(false);
                Window oknoDialogu = okno.getWindow();
                // Fills the screen width and sits at the bottom, so that the resize mode below
                // keeps it directly above the keyboard.
                oknoDialogu.setGravity(Gravity.BOTTOM);
                oknoDialogu.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                oknoDialogu.setBackgroundDrawable(
                        new ColorDrawable(0xE6181820));
                // The content behind the dialog is not dimmed.
                oknoDialogu.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Opens the keyboard together with the dialog. ADJUST_RESIZE shrinks the window so
                // the panel stays visible above the keyboard.
                oknoDialogu.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Confirmation always sends the text before dismissing, whether it comes from this
                // button or from the keyboard.
                potwierdz.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        zatwierdz(pole);
                        okno.dismiss();
                    }
                });
                pole.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView v, int akcja,
                                                            KeyEvent e) {
                        // Returning false in multi-line mode lets Enter insert a newline instead
                        // of confirming.
                        if (wieleWierszy) return false;
                        // From API 35 Enter's up event comes with IME_ACTION_DONE too.
                        if ((e == null && akcja == EditorInfo.IME_ACTION_DONE)
                                || (e != null
                                    && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                    && e.getAction() == KeyEvent.ACTION_DOWN)) {
                            // When the key event is present, only ACTION_DOWN is accepted, so one
                            // Enter press confirms once and not twice.
                            zatwierdz(pole);
                            okno.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                // Runs for every way the dialog closes: confirmation, an outside touch, or
                // replacement by a newer editor.
                okno.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface d) {
                        if (otwartyEdytor == okno) otwartyEdytor = null;
                        schowajPaskiSystemu();
                    }
                });
                // Set before show, so that a later pokazEdytor call finds and dismisses this
                // dialog.
                otwartyEdytor = okno;
                okno.show();
                // The dialog window has its own decor, so its bars are hidden separately once it
                // is shown.
                schowajPaskiSystemu(oknoDialogu);
                // Focus on the field makes the keyboard opened by the soft-input mode type into
                // it.
                pole.requestFocus();
            }
        });
    }

    /**
     * Shared by the OK button and the editor action, so both confirmation paths read the field the
     * same way.
     */
    private void zatwierdz(EditText pole) {
        zatwierdzTekst(pole.getText().toString());
    }

    // Restartuje aplikację: uruchamia nową aktywność i kończy bieżący proces.
    public void uruchomPonownie() {
        // Posted to the UI thread so that it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent restart = getPackageManager()
                        .getLaunchIntentForPackage(getPackageName());
                // Falls back to an explicit intent for this class when the package has no launch
                // intent.
                if (restart == null) restart = new Intent(ObvodexActivity.this, ObvodexActivity.class);
                // Together with NEW_TASK, CLEAR_TASK clears the existing task, so the new activity
                // starts alone.
                restart.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(restart);
                // Ending this process after startActivity means the new activity starts in a fresh
                // process, with its native library loaded again.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }
}

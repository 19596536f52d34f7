/*
 * Tests the buzz service end to end, with bob's real MainActivity writing into ana's entries in
 * the shared test database. Vibrations are read from ShadowVibrator, and overlays are found as the
 * TextView windows held by ShadowWindowManagerImpl. The setup starts the service for ana after
 * carl's old entry exists, so that entry must not alert.
 */
package com.fenbevio.bee;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbevio.bee.firebase.FirebaseBackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseBackgroundServiceTest extends BeeTest {

    MainActivity bob;

    /** ana receives; bob, on his own main screen, buzzes her; carl buzzed her before. */
    @Before
    public void anaListens() {
        // With overlays allowed, zumbido goes on to add its window.
        ShadowSettings.setCanDrawOverlays(true);
        // carl's entry exists before the service starts, so it comes with the first load and must
        // stay silent (the first check of onlyNewBuzzesCountNotOldOnesNorTheSwitch).
        write("Usuarios/ana/carl/vlistener", 1);
        preferences().edit().putString("nombre", "ana").apply();
        // Two start commands check that the service attaches only one listener. A second listener
        // would make zumbidos() return two windows for one buzz.
        Robolectric.buildService(FirebaseBackgroundService.class).create().startCommand(0, 1).startCommand(0, 2);
        idle();
        bob = main("bob");
        bob.receptoret.setText("ana");
    }

    static long vibrated() {
        // This is the duration of the last vibration, 0 if none. The reset then makes each call
        // see only vibrations since the previous one.
        long milliseconds = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
        ShadowVibrator.reset();
        return milliseconds;
    }

    /** The buzzes on screen: the windows that are a TextView alone. */
    static List<TextView> zumbidos() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<TextView> zumbidos = new ArrayList<>();
        for (View window : windows.getViews()) {
            if (window instanceof TextView) {
                zumbidos.add((TextView) window);
            }
        }
        return zumbidos;
    }

    void switchTo(int vlistener) {
        Map<String, Object> map = new HashMap<>();
        map.put("vlistener", vlistener);
        map.put("zAttempt", 20000 + vlistener);
        // updateChildren changes only these two fields of bob's entry, so the service gets
        // onChildChanged while bob's other fields stay.
        rootref.child("Usuarios/ana/bob").updateChildren(map);
        idle();
    }

    @Test
    public void buzzFromAnAllowedSenderShowsAndVibratesNotFromASilencedOne() {
        // sendm opens the message dialog, and its confirm button sends the buzz with the typed
        // text.
        bob.sendm.performClick();
        Dialog dl = ShadowDialog.getLatestDialog();
        ((EditText) dl.findViewById(R.id.msgEt)).setText("¿Venís?");
        dl.findViewById(R.id.confirmDialog).performClick();
        idle();

        assertEquals(1000, vibrated());
        assertEquals(1, zumbidos().size());
        assertEquals("¡Zumbido de bob!\n¿Venís?", zumbidos().get(0).getText().toString());
        // A tap on the overlay removes its window.
        zumbidos().get(0).performClick();
        assertEquals(0, zumbidos().size());

        // With bob's entry at vlistener 0, no vibration or window follows bob's next send.
        switchTo(0);
        bob.sendiv.performClick();
        idle();
        assertEquals(0, vibrated());
        assertEquals(0, zumbidos().size());
    }

    @Test
    public void onlyNewBuzzesCountNotOldOnesNorTheSwitch() {
        assertEquals(0, vibrated());

        bob.sendiv.performClick();
        idle();
        assertEquals(1000, vibrated());
        assertEquals(1, zumbidos().size());
        // Going 0 then 1 reaches zumbido as a change with before 0, so it stays silent even though
        // the entry ends at 1.
        switchTo(0);
        switchTo(1);
        assertEquals(0, vibrated());

        // Now before is 1, so bob's next send alerts again.
        bob.sendiv.performClick();
        idle();
        assertEquals(1000, vibrated());
    }
}

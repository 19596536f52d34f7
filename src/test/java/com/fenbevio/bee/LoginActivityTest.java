/*
 * Tests sign-in through the real activities. MainActivity without a saved name hands over to
 * LoginActivity before any service starts. An empty name or a key-invalid name is refused with
 * nothing stored, and a valid one is saved and given its database entries. A returning user's
 * existing entries must survive the login.
 */
package com.fenbevio.bee;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends BeeTest {

    @Test
    public void aNewUserSignsInAndReachesTheMainScreen() {
        // Only create runs here, since without a saved name MainActivity finishes at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedService());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        EditText nombreet = activity.findViewById(R.id.nombreet);
        Button entrar = activity.findViewById(R.id.entrar);

        entrar.performClick();
        idle();
        assertEquals("Te faltó acá", nombreet.getError().toString());
        assertFalse(preferences().contains("nombre"));
        // Reading the root path gives null, so the refused click wrote nothing.
        assertNull(read(""));

        // A '.' is not allowed in a database key.
        nombreet.setText("ana.b");
        entrar.performClick();
        idle();
        assertEquals("Nombre no válido", nombreet.getError().toString());
        assertFalse(preferences().contains("nombre"));

        nombreet.setText("ana");
        entrar.performClick();
        idle();
        assertEquals("ana", preferences().getString("nombre", ""));
        // A new user's node holds just true, the value LoginActivity writes for a missing user.
        assertEquals(true, read("Usuarios/ana"));
        // Numbers read back as Long, so the 0 written is compared as 0L.
        assertEquals(0L, read("BeePoints/ana/Puntos"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReturningUserKeepsBuzzesAndLikes() {
        // These entries exist before login, so both crearSiFalta reads find data and write
        // nothing.
        write("Usuarios/ana/bob/Usuario", "bob");
        write("BeePoints/ana/Puntos", 7);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.nombreet)).setText("ana");
        activity.findViewById(R.id.entrar).performClick();
        idle();

        assertEquals("bob", ((Map<?, ?>) read("Usuarios/ana/bob")).get("Usuario"));
        // The 7 likes are kept, not reset to 0.
        assertEquals(7L, read("BeePoints/ana/Puntos"));
    }
}

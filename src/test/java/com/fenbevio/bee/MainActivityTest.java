/*
 * Tests MainActivity through its views, its package-visible fields and the shared test database.
 * The tests cover the overlay-permission dialog on first start, the header with name and likes,
 * and each outcome of sending a buzz, with or without a message. They also cover the buzz list,
 * whose switch silences or allows a sender and whose like button gives the sender a point seen
 * live on the sender's own screen. A destroyed screen must stop following its user's data, and a
 * picked picture must be uploaded to storage and shown.
 */
package com.fenbevio.bee;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends BeeTest {

    /** An entry as a sender's buzz leaves it under Usuarios/<receptor>/<sender>. */
    void buzzed(String receptor, String sender, int vlistener) {
        // The keys are the Category field names the app reads. vlistener 1 leaves the sender
        // allowed and 0 silenced, as the switch checks below show.
        Map<String, Object> entry = new HashMap<>();
        entry.put("Fecha", "01/08 - 10:00");
        entry.put("Puntos", 3);
        entry.put("Usuario", sender);
        entry.put("vlistener", vlistener);
        entry.put("zAttempt", 12345);
        entry.put("zbMensaje", "hola");
        write("Usuarios/" + receptor + "/" + sender, entry);
    }

    static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // A null convertView makes the adapter build a new row. Clicks on that row then reach the
        // listeners the adapter bound to it.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartAsksForTheOverlayPermissionThenWelcomes() {
        // No "p" is stored, so the permission dialog is what appears first.
        preferences().edit().putString("nombre", "ana").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SweetAlertDialog permiso = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Habilitar permiso de alertas", permiso.getTitleText());

        // The dialog's confirm button closes it and starts the settings screen for a result.
        permiso.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertFalse(permiso.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission is granted before the result comes back, as on a phone where the user
        // allowed it in settings.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        assertTrue(activity.dialog.isShowing());
        assertEquals("Bienvenido/a ana! :)", activity.dialog.getTitleText());
        assertFalse(permiso.isShowing());
        // "p" is the key main() presets to skip this dialog.
        assertEquals(1, preferences().getInt("p", 0));
    }

    @Test
    public void mainScreenShowsMeMyLikesAndTheUsers() {
        write("Usuarios/ana", true);
        write("Usuarios/bob", true);
        // No BeePoints entry exists for ana, so the 4 on screen comes from the "Points"
        // preference.
        preferences().edit().putLong("Points", 4).apply();
        MainActivity activity = main("ana");

        assertEquals("ana", text(activity.getWindow().getDecorView(), R.id.myuser));
        assertEquals("Likes: 4", activity.beePointstv.getText().toString());
        // The suggestions hold every user, ana included, and bob comes second.
        assertEquals(2, activity.receptoret.getAdapter().getCount());
        assertEquals("bob", activity.receptoret.getAdapter().getItem(1));
    }

    @Test
    public void simpleBuzz() {
        write("Usuarios/ana", true);
        write("Usuarios/bob", true);
        preferences().edit().putLong("Points", 2).apply();
        MainActivity activity = main("ana");

        activity.sendiv.performClick();
        idle();
        assertEquals("Te faltó acá", activity.receptoret.getError().toString());

        activity.receptoret.setText("ana");
        activity.sendiv.performClick();
        idle();
        // A user cannot buzz themselves.
        assertEquals("Nop", activity.dialog.getTitleText());

        activity.receptoret.setText("zoe");
        activity.sendiv.performClick();
        idle();
        assertEquals("El usuario zoe no existe :c", activity.dialog.getContentText());
        // An unknown receptor gets no node created.
        assertNull(read("Usuarios/zoe"));

        activity.receptoret.setText("bob.b");
        activity.sendiv.performClick();
        idle();
        assertEquals("Nombre no válido", activity.receptoret.getError().toString());

        activity.receptoret.setText("bob");
        activity.sendiv.performClick();
        idle();
        // The entry sits under the receptor, keyed by the sender. Puntos carries the sender's 2
        // likes from "Points", and a send without a text carries a default message. Fecha has the
        // shape of 01/08 - 10:00.
        Map<?, ?> entry = (Map<?, ?>) read("Usuarios/bob/ana");
        assertEquals("ana", entry.get("Usuario"));
        assertEquals(1L, entry.get("vlistener"));
        assertEquals(2L, entry.get("Puntos"));
        assertEquals("Estoy esperando una respuesta :)", entry.get("zbMensaje"));
        assertTrue(((String) entry.get("Fecha")).matches("\\d\\d/\\d\\d - \\d\\d:\\d\\d"));

        // A second send while bob still allows ana confirms it with a dialog.
        activity.sendiv.performClick();
        idle();
        assertEquals("¡Zumbido enviado!", activity.dialog.getTitleText());
        assertTrue(activity.dialog.isShowing());

        // bob's switch set to 0 makes ana's next send to him report the silence.
        write("Usuarios/bob/ana/vlistener", 0);
        activity.sendiv.performClick();
        idle();
        assertEquals("bob te silenció por el momento :(", activity.dialog.getContentText());

        // bob's answer to a buzz that was already told tells nothing about the next one, to carl
        write("Usuarios/carl", true);
        activity.receptoret.setText("carl");
        activity.sendiv.performClick();
        idle();
        write("Usuarios/bob/ana/vlistener", 1);
        assertEquals("bob te silenció por el momento :(", activity.dialog.getContentText());
    }

    @Test
    public void buzzWithAMessage() {
        write("Usuarios/bob", true);
        MainActivity activity = main("ana");
        activity.receptoret.setText("bob");

        activity.sendm.performClick();
        Dialog dl = ShadowDialog.getLatestDialog();
        // Cancelling writes nothing, so bob's node is still just true.
        dl.findViewById(R.id.cancelDialog).performClick();
        idle();
        assertFalse(dl.isShowing());
        assertEquals(true, read("Usuarios/bob"));

        activity.sendm.performClick();
        dl = ShadowDialog.getLatestDialog();
        ((EditText) dl.findViewById(R.id.msgEt)).setText("¿Venís hoy?");
        dl.findViewById(R.id.confirmDialog).performClick();
        idle();
        assertEquals("¿Venís hoy?", read("Usuarios/bob/ana/zbMensaje"));
    }

    @Test
    public void buzzListShowsSendersAndTheSwitchSilencesOrAllows() {
        // bob is allowed and carl is silenced, and the rows come in that order.
        buzzed("ana", "bob", 1);
        buzzed("ana", "carl", 0);
        MainActivity activity = main("ana");

        View bob = row(activity, 0), carl = row(activity, 1);
        assertEquals("bob", text(bob, R.id.user));
        assertEquals("01/08 - 10:00", text(bob, R.id.date));
        assertEquals("Likes: 3", text(bob, R.id.pointsitem));
        assertTrue(((SwitchCompat) bob.findViewById(R.id.switch1)).isChecked());
        assertFalse(((SwitchCompat) carl.findViewById(R.id.switch1)).isChecked());
        // Showing the rows writes nothing back, so bob's vlistener is still 1 once the looper has
        // run.
        idle();
        assertEquals(1L, read("Usuarios/ana/bob/vlistener"));

        // Each click flips the switch and writes the new value: bob goes from 1 to 0 and carl from
        // 0 to 1.
        bob.findViewById(R.id.switch1).performClick();
        carl.findViewById(R.id.switch1).performClick();
        idle();
        assertEquals(0L, read("Usuarios/ana/bob/vlistener"));
        assertEquals(1L, read("Usuarios/ana/carl/vlistener"));
    }

    @Test
    public void likeGivesTheSenderAPointThatTheSenderSees() {
        write("Usuarios/bob", true);
        write("BeePoints/bob/Puntos", 0);
        write("BeePoints/ana/Puntos", 0);
        buzzed("ana", "bob", 1);
        preferences().edit().putString("nombre", "bob").putInt("p", 1).apply();
        // bob's screen is kept as its own controller so it can be destroyed later.
        ActivityController<MainActivity> bobController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity bobScreen = bobController.get();
        MainActivity activity = main("ana");

        View bob = row(activity, 0);
        // ana likes bob from his row in her list.
        bob.findViewById(R.id.like).performClick();
        idle();

        // bob's database points, the row and bob's open header all show 1 while ana's header stays
        // 0. Both screens share one preferences file here, and "Points" holds bob's 1.
        assertEquals(1L, read("BeePoints/bob/Puntos"));
        assertEquals("Likes: 1", text(bob, R.id.pointsitem));
        assertEquals("Likes: 1", bobScreen.beePointstv.getText().toString());
        assertEquals("Likes: 0", activity.beePointstv.getText().toString());
        assertEquals(1L, preferences().getLong("Points", 0));

        // a closed screen no longer follows bob's likes and buzzes
        ListView bobList = bobScreen.findViewById(R.id.listView);
        // After destroy, nothing on bob's closed screen follows the database.
        bobController.pause().stop().destroy();
        bob.findViewById(R.id.like).performClick();
        buzzed("bob", "ana", 1);
        // The second like reaches the database, but "Points" keeps 1 and bob's old list gets no
        // row for ana's new buzz.
        assertEquals(2L, read("BeePoints/bob/Puntos"));
        assertEquals(1L, preferences().getLong("Points", 0));
        assertEquals(0, bobList.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedProfilePictureIsUploadedAndShown() {
        // NATIVE graphics mode gives real bitmaps, so the decoded sizes can be compared.
        MainActivity activity = main("ana");
        activity.profilepic.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result hands back a content uri as the picked image.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle();

        Bitmap uploaded = BitmapFactory.decodeStream(FirebaseStorage.getInstance().getReferenceFromUrl("gs://bee")
                .child("ana/pic.jpg").getStream().getResult().getStream());
        Bitmap shown = ((BitmapDrawable) activity.profilepic.getDrawable()).getBitmap();
        assertEquals(shown.getWidth(), uploaded.getWidth());
        assertEquals(shown.getHeight(), uploaded.getHeight());
        assertFalse(activity.dialog.isShowing());
    }
}

/*
 * Turns the entries under Usuarios/<name> into alerts, for the name saved under "nombre".
 * onStartCommand attaches this service as a child listener once, then a single-value read sets
 * listening, so entries present at the first load are only recorded. Each added or changed entry
 * is read as a Category and passed to zumbido. zumbido keeps each sender's last vlistener in
 * vlisteners and alerts only when the entry is new, has vlistener 1, and had 1 or was unseen
 * before. An alert is a one-second vibration plus, where overlays are allowed, a yellow text
 * window in the screen centre that a tap removes.
 */
package com.fenbevio.bee.firebase;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/** Receives the buzzes sent to the signed-in user: vibrates and shows each over the other apps. */
public class FirebaseBackgroundService extends Service implements ChildEventListener {

    DatabaseReference myref;
    boolean listening;
    // each sender's vlistener as last seen: a change of it is the user's own switch, not a buzz
    final HashMap<String, Long> vlisteners = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String nombre = PreferenceManager.getDefaultSharedPreferences(this).getString("nombre", "");
        // The null check keeps a second start command from adding a second listener, which would
        // alert twice per buzz. With no saved name nothing is attached, and a later start can
        // still attach.
        if (myref == null && !nombre.isEmpty()) {
            myref = FirebaseDatabase.getInstance().getReference().child("Usuarios").child(nombre);
            myref.addChildEventListener(this);
            // comes after the entries already there, which are no new buzzes
            myref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    listening = true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // START_STICKY asks the system to restart the service after it is killed. The intent is
        // not read here, so a restart with a null intent works the same.
        return START_STICKY;
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        // While the first load runs, listening is still false, so these entries only fill
        // vlisteners.
        zumbido(dataSnapshot, listening);
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        // Any change counts as new, and zumbido's vlistener test decides whether it is a buzz.
        zumbido(dataSnapshot, true);
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    void zumbido(DataSnapshot dataSnapshot, boolean nuevo) {
        Category zumbido = dataSnapshot.getValue(Category.class);
        // put returns the previous value and stores the current one even when this call returns
        // early, so the next change is compared with it.
        Long before = vlisteners.put(dataSnapshot.getKey(), zumbido.getvlistener());
        // For example, ana turns bob back on and his entry goes from 0 to 1: before is 0, so
        // nothing shows. A later send that rewrites the entry while it stays 1 gives before 1 and
        // alerts. An entry without vlistener reads as 0 and is skipped.
        if (!nuevo || zumbido.getvlistener() != 1 || (before != null && before != 1)) {
            return;
        }
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);

        // Below Android M the overlay permission needs no runtime grant. Without the permission
        // only the vibration happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            final TextView zumbidoView = new TextView(this);
            zumbidoView.setText("¡Zumbido de " + zumbido.getUsuario() + "!\n" + zumbido.getZbMensaje());
            zumbidoView.setTextColor(Color.BLACK);
            zumbidoView.setBackgroundColor(Color.rgb(255, 193, 7));
            zumbidoView.setPadding(48, 48, 48, 48);
            // The window stays until tapped, and each alert adds its own window.
            zumbidoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeView(zumbidoView);
                }
            });
            // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on, and TYPE_PHONE is
            // used before it. FLAG_NOT_FOCUSABLE leaves key input to the window below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            windowManager.addView(zumbidoView, params);
        }
    }
}

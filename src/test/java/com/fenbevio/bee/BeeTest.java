/*
 * Base of the Robolectric tests. Before each test it drops the static database and storage
 * instances, so the next getInstance builds new ones. Its helpers write and read database paths
 * and then run the main looper, because listeners only see data once that looper has run. main
 * builds a fully set-up MainActivity for a given name.
 */
package com.fenbevio.bee;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a new database and bucket for each test, and the app's main screen for a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class BeeTest {

    DatabaseReference rootref;

    @Before
    public void newDatabase() {
        // Setting the static field "instance" to null by reflection makes
        // FirebaseDatabase.getInstance build a new instance, so data and listeners left by the
        // previous test are not seen.
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseStorage.class, "instance", null);
        rootref = FirebaseDatabase.getInstance().getReference();
    }

    static void idle() {
        // This runs every task queued on the main looper, including the listener callbacks of
        // earlier database calls.
        shadowOf(getMainLooper()).idle();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void write(String path, Object value) {
        // idle then lets every listener triggered by this write run before the test goes on.
        rootref.child(path).setValue(value);
        idle();
    }

    Object read(String path) {
        // A one-element array lets the anonymous listener hand its value back. The result stays
        // null for a path with no data, and also when the callback has not run by the end of idle.
        final Object[] value = new Object[1];
        rootref.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** The main screen of a signed-in user who has granted the overlay permission before. */
    static MainActivity main(String nombre) {
        preferences().edit().putString("nombre", nombre).putInt("p", 1).apply();
        // setup takes the activity through create, start and resume. idle then delivers its first
        // database reads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }
}

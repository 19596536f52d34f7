/*
 * Signs a user in by name. A click rejects an empty name, then makes sure Usuarios/<name> and
 * BeePoints/<name>/Puntos exist in the Realtime Database without overwriting data already there.
 * It then saves the name under "nombre" in the default shared preferences, opens MainActivity and
 * closes itself.
 */
package com.fenbevio.bee;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends AppCompatActivity {

    EditText nombreet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        nombreet = findViewById(R.id.nombreet);
        Button entrar = findViewById(R.id.entrar);
        entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nombre = nombreet.getText().toString();
                if (TextUtils.isEmpty(nombre)) {
                    nombreet.setError("Te faltó acá");
                    return;
                }
                DatabaseReference rootref = FirebaseDatabase.getInstance().getReference();
                try {
                    // A name that is not a valid database key makes child throw DatabaseException
                    // while this argument is built, so the user sees the error before anything is
                    // written or saved ("ana.b" in LoginActivityTest).
                    crearSiFalta(rootref.child("Usuarios").child(nombre), true);
                } catch (DatabaseException e) {
                    nombreet.setError("Nombre no válido");
                    return;
                }
                // This needs no try, since the same name already passed child above.
                crearSiFalta(rootref.child("BeePoints").child(nombre).child("Puntos"), 0);
                // The name is saved only after both paths were accepted. FirebaseBackgroundService
                // reads this key to know whose buzzes to follow.
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putString("nombre", nombre).apply();

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing here keeps Back on MainActivity from returning to this screen.
                finish();
            }
        });
    }

    // a returning user's data stays as it is
    void crearSiFalta(final DatabaseReference ref, final Object value) {
        // The path is read once, and value is written only when the read finds no data (a null
        // value). A cancelled read writes nothing.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    ref.setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}

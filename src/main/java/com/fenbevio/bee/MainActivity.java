/*
 * Main screen: once a stored user name is found, it shows that user's like count and profile
 * picture, plus a live list of the entries other users have written under this user's node in the
 * Realtime Database. It also sends a buzz, with or without a message, to another user named in the
 * autocomplete field. A send runs as a chain of callbacks: first an existence check on
 * Usuarios/<receptor>, then a child listener on that node that reports the outcome, then a read of
 * this user's entry there that chooses between zumbidoCompleto and zumbidoParcial. Likes live
 * under BeePoints/<owner> and are read back by small state machines that walk a changed node's
 * children in Firebase key order, using the counters keys and pkeys, which persist between
 * callbacks. The fields sended, dialog and receptorref are shared by every callback, so a new send
 * or prompt overwrites what an earlier one left there.
 */
package com.fenbevio.bee;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.firebase.ui.database.FirebaseListAdapter;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.fenbevio.bee.firebase.Category;
import com.fenbevio.bee.firebase.FirebaseBackgroundService;
import com.pkmmte.view.CircularImageView;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    FirebaseStorage storage;
    StorageReference storageReference;
    /**
     * Storage path <nombre>/pic.jpg of this user's picture; the upload in onActivityResult writes
     * it and the Glide load in onCreate reads it.
     */
    StorageReference picRef;
    /**
     * Overwritten by every call to populateView, so it holds the picture path of the most recently
     * bound row only.
     */
    StorageReference userPicRef;

    TextView beePointstv;
    /**
     * True from the moment a send starts until a result dialog is shown or the send is rejected;
     * the result listeners show dialogs, and zumbidoParcial runs, only while it is true.
     */
    Boolean sended;
    AutoCompleteTextView receptoret;
    ImageView sendm;
    ImageView sendiv;
    EditText msgEt;
    /**
     * nombre is the signed-in user name from preferences, used both as a database key and as a
     * storage folder; receptor is the text of receptoret captured at each send.
     */
    String nombre, receptor;
    CircularImageView profilepic;
    TextView usertv;

    /**
     * myref is Usuarios/<nombre>, the list source; mypointsref is the BeePoints node; receptorref
     * is rebuilt from the typed name on each send and is used by zumbidoCompleto and
     * zumbidoParcial.
     */
    DatabaseReference myref, rootref, mypointsref, receptorref;
    ChildEventListener pointsListener;
    FirebaseListAdapter<Category> adapter;
    SweetAlertDialog dialog;

    final String TAG = "MainActivity.java";
    /**
     * Cached like count of this user: loaded from the "Points" preference, refreshed by
     * pointsListener, and stored as Puntos in each buzz this user sends.
     */
    Long mypoints;

    String currentDateandTime;

    /**
     * Request code that routes the picture chooser's result to the upload branch of
     * onActivityResult.
     */
    private static final int SELECT_FILE = 2;

    /**
     * Request code that routes the return from the overlay settings screen to the permission
     * branch of onActivityResult.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    /**
     * Position counters for the child-walking state machines. keys serves the buzz result
     * listeners; pkeys is shared by pointsListener and by every like listener. Both are fields, so
     * their value carries over from one change event to the next.
     */
    int keys, pkeys;
    /**
     * Puntos value read by the most recent like, before one is added to it.
     */
    Long lastPoints;

    /**
     * Preference keys used here: "nombre" (signed-in user), "Points" (cached like count) and "p"
     * (0 until the overlay permission step is finished, then 1).
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        editor = preferences.edit();

        // An empty default means no user has been stored yet.
        nombre = preferences.getString("nombre", "");

        // With no stored name, control passes to LoginActivity, and the method returns before any
        // listener, adapter or service is set up; onDestroy relies on adapter still being null in
        // that case.
        if (nombre.isEmpty()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            return;
        } else {
            // While p is 0, checkPermission runs on every launch; it only prompts on API 23 and
            // above, and only when drawing overlays is not yet allowed.
            if (preferences.getInt("p", 0)==0) {
                checkPermission();
            }
        }


        Toolbar toolbar = findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);


        rootref = FirebaseDatabase.getInstance().getReference();
        // Usuarios/<nombre> holds one child per user who has buzzed this user, keyed by that
        // sender's name, in the shape zumbidoCompleto writes.
        myref = rootref.child("Usuarios").child(nombre);
        mypointsref = rootref.child("BeePoints");


        storage = FirebaseStorage.getInstance();

        storageReference = storage.getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com");


        startService(new Intent(MainActivity.this, FirebaseBackgroundService.class));
        beePointstv = findViewById(R.id.beePoints);
        // Shows the cached count immediately; pointsListener replaces it when a BeePoints change
        // for this user arrives.
        mypoints = preferences.getLong("Points", 0);
        beePointstv.setText("Likes: " + mypoints);

        // Only changes are acted on: onChildAdded is empty, so the initial delivery of the
        // existing BeePoints children leaves the count alone.
        pointsListener = mypointsref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                // pkeys tracks the position within the changed node's children
                for (DataSnapshot pSnap : dataSnapshot.getChildren()) {
                    // Children are iterated in key order, so a BeePoints entry written by the like
                    // button reads Auser, Dueño, Puntos, zAttempt. Trace for a like on this user
                    // with Puntos 7 and zAttempt 23456: Auser moves pkeys 0→1, Dueño equals nombre
                    // so 1→2, Puntos stores 7 and moves to 3, and zAttempt refreshes the label and
                    // resets to 0.
                    if (pkeys == 0) {
                        pkeys++;
                        continue;
                    } else if (pkeys == 1) {
                        // getValue(String.class) throws when the child holds a number, so the
                        // catch covers numeric children met while pkeys is 1. A value of 10000 or
                        // more, the range every zAttempt write uses, resets pkeys to 0; a smaller
                        // value leaves it at 1. For someone else's entry with Puntos 7: Dueño
                        // doesn't match so pkeys stays 1, Puntos 7 keeps it at 1, and zAttempt
                        // 23456 resets it to 0.
                        try {
                            if (pSnap.getValue(String.class).equals(nombre)) {

                                pkeys++;
                            }
                        } catch (Exception e) {
                            Long value = (Long) pSnap.getValue();
                            if (value >= 10000) {
                                pkeys = 0;
                                continue;
                            } else {
                                pkeys = 1;
                                continue;
                            }
                        }

                    } else if (pkeys == 2) {
                        // Saved to "Points" so the next launch shows this value before the
                        // database answers.
                        mypoints = (Long) pSnap.getValue();

                        editor.putLong("Points", mypoints);
                        editor.apply();
                        pkeys++;
                    } else if (pkeys == 3) {
                        // Handled at zAttempt, the child after Puntos, so the label shows the
                        // value stored just before.
                        beePointstv.setText("Likes: " + mypoints);
                        YoYo.with(Techniques.Pulse)
                                .duration(1000)
                                .playOn(beePointstv);
                        pkeys = 0;
                    }

                }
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
        });

        // Replaces the dialog field, so the code that follows works on this NORMAL_TYPE alert. A
        // prompt already shown by checkPermission stays on screen until its own confirm handler
        // dismisses it.
        dialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.NORMAL_TYPE);

        picRef = storageReference.child(nombre + "/pic.jpg");
        profilepic = findViewById(R.id.profilepic);

        // Memory and disk caches are both skipped, so each load fetches the current pic.jpg from
        // storage, including one just uploaded.
        Glide.with(getApplicationContext())
                .using(new FirebaseImageLoader())
                .load(picRef)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(profilepic);
        // Opens a chooser for any openable image; the chosen picture arrives in onActivityResult
        // under SELECT_FILE.
        profilepic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "Cambiar foto de perfil"), SELECT_FILE);
            }
        });

        usertv = findViewById(R.id.myuser);
        usertv.setText(nombre);

        receptoret = findViewById(R.id.receptoret);

        // Final so the callback below can fill it; the list gets the key of every child of
        // Usuarios, this user's own name included.
        final ArrayList<String> userslist = new ArrayList<>();

        // Single read: users who register later don't appear in the suggestions until the activity
        // is created again.
        rootref.child("Usuarios").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                for (DataSnapshot userssnap : dataSnapshot.getChildren()) {
                    userslist.add(userssnap.getKey());
                    // A new adapter over the same growing list is set on every pass, so the one
                    // set last offers every user key.
                    ArrayAdapter<String> usersadapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, userslist);
                    receptoret.setAdapter(usersadapter);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        sendm = findViewById(R.id.sendm);
        // Buzz with a message: opens msg_dialog, and its confirm button starts the send flow.
        sendm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Tada)
                        .duration(1000)
                        .playOn(sendm);

                final Dialog dl = new Dialog(MainActivity.this);
                dl.setTitle("Zumbido con mensaje");
                dl.setContentView(R.layout.msg_dialog);
                dl.show();
                // Kept in a field because the message text is read later, inside the asynchronous
                // read that chooses the write.
                msgEt = dl.findViewById(R.id.msgEt);

                Button cancel = dl.findViewById(R.id.cancelDialog);
                Button confirm = dl.findViewById(R.id.confirmDialog);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dl.dismiss();
                    }
                });

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Marks a send as in progress before validation; every rejection path
                        // below sets it back to false.
                        sended = true;
                        dl.dismiss();
                        receptor = receptoret.getText().toString();
                        // child() throws DatabaseException for names containing characters
                        // Firebase paths don't allow, such as '.', '#', '$', '[' or ']'; the send
                        // then stops with an error on the field.
                        try {
                            receptorref = rootref.child("Usuarios").child(receptor);
                        } catch (DatabaseException e) {
                            receptoret.setError("Nombre no válido");
                            sended = false;
                            return;
                        }
                        if (!TextUtils.isEmpty(receptor)) {

                            // Sending to oneself is refused with an error alert, and nothing is
                            // written.
                            if (receptor.equals(nombre)) {
                                dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                dialog.setTitleText("Nop");
                                dialog.setContentText("No podes autoenviarte zumbidos :c");
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                                sended = false;
                            } else if (!receptor.equals(nombre)) {

                                // Existence check: a null value means no node Usuarios/<receptor>
                                // exists, so there is no such user.
                                receptorref.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {


                                        if (dataSnapshot.getValue() == null) {
                                            dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                            dialog.setTitleText("Tenemos un problema...");
                                            dialog.setContentText("El usuario " + receptor + " no existe :c");
                                            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.show();
                                            sended = false;
                                        } else {

                                            // Registered before the write below so that the change
                                            // caused by that write reaches it. Because
                                            // onChildAdded is empty, only changes to existing
                                            // children of Usuarios/<receptor> drive it, such as
                                            // the entry zumbidoParcial updates.
                                            receptorref.addChildEventListener(new ChildEventListener() {
                                                @Override
                                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                                                }

                                                @Override
                                                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                                                    // keys tracks the position within the changed node's children
                                                    for (DataSnapshot buzzchanged : dataSnapshot.getChildren()) {
                                                        // Entry children come in key order: Fecha, Puntos,
                                                        // Usuario, vlistener, zAttempt, zbMensaje. For this
                                                        // user's entry: Fecha moves keys 0→1, Puntos 1→2,
                                                        // Usuario equals nombre so 2→3, vlistener picks the
                                                        // dialog and moves to 4, and zAttempt resets to 0,
                                                        // clears sended and removes this listener.
                                                        if (keys == 0) {
                                                            keys++;
                                                            continue;
                                                        } else if (keys == 1) {
                                                            keys++;
                                                            continue;
                                                        } else if (keys == 2) {
                                                            // On another sender's entry Usuario doesn't match,
                                                            // so keys stays 2. The numeric vlistener then throws
                                                            // on the String read and, being below 10000, keeps
                                                            // keys at 2; the zAttempt value, at least 10000,
                                                            // resets it to 0.
                                                            try {
                                                                if (nombre.equals(buzzchanged.getValue(String.class))) {
                                                                    keys++;
                                                                }
                                                            } catch (Exception e) {
                                                                Long value = (Long) buzzchanged.getValue();
                                                                if (value >= 10000) {
                                                                    keys = 0;
                                                                    continue;
                                                                } else {
                                                                    continue;
                                                                }
                                                            }

                                                        } else if (keys == 3) {

                                                            Log.d(TAG, "onChildChanged: vLISTENER" + buzzchanged.getValue());

                                                            Long value = (Long) buzzchanged.getValue();

                                                            // vlistener on this user's entry in the receptor's
                                                            // node is the value the receptor sets with the
                                                            // switch in their own list: 1 gives the success
                                                            // alert and 0 the muted warning. Neither appears
                                                            // unless sended is still true.
                                                            if (value == 1) {
                                                                keys++;
                                                                if (sended) {
                                                                    dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                                                    dialog.setTitleText("¡Zumbido enviado!").setContentText("Será mejor que " + receptor + " te responda :)").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                                    sended = false;

                                                                }
                                                                continue;
                                                            } else if (value == 0) {
                                                                keys++;
                                                                if (sended) {
                                                                    dialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                                                    dialog.setTitleText("Oops!").setContentText(receptor + " te silenció por el momento :(").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                                    sended = false;
                                                                }
                                                            }
                                                        } else if (keys == 4) {
                                                            // Reached at zAttempt. getRef() is the changed
                                                            // entry, so getParent() is Usuarios/<receptor>, the
                                                            // reference this listener was added on.
                                                            keys = 0;

                                                            sended = false;
                                                            dataSnapshot.getRef().getParent().removeEventListener(this);
                                                        }
                                                    }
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
                                            });

                                            // Reads this user's entry under the receptor to choose
                                            // the write. If there is none, zumbidoCompleto creates
                                            // it with vlistener 1; if one exists, zumbidoParcial
                                            // updates it and keeps the receptor's vlistener as it
                                            // is.
                                            receptorref.child(nombre).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {

                                                    // Read only now, after the dialog has been
                                                    // dismissed; the EditText still holds what was
                                                    // typed.
                                                    String mensaje = msgEt.getText().toString();

                                                    if (dataSnapshot.getValue() == null) {

                                                        zumbidoCompleto(mensaje);
                                                    } else {
                                                        // Only an existing entry is updated, and only while
                                                        // this send is still in progress.
                                                        if (sended) {
                                                            zumbidoParcial(mensaje);

                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                            }
                        } else {
                            // Empty recipient field: an error is shown on the field and nothing is
                            // sent.
                            receptoret.setError("Te faltó acá");
                            sended = false;
                        }

                        // Runs for every confirm, whatever the outcome: 3000 ms later the current
                        // dialog field is dismissed, so the alerts of this send close on their
                        // own. The Handler is created on the main thread and so posts back to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 3000);
                            }
                        });
                    }
                });
            }
        });
        // Buzz without a message: the same flow as the confirm button above, except that the send
        // starts straight from the click.
        sendiv = findViewById(R.id.sendiv);
        sendiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before validation, as in the message flow; every rejection path sets it back
                // to false.
                sended = true;
                YoYo.with(Techniques.Tada)
                        .duration(1000)
                        .playOn(sendiv);
                receptor = receptoret.getText().toString();
                try {
                    receptorref = rootref.child("Usuarios").child(receptor);
                } catch (DatabaseException e) {
                    receptoret.setError("Nombre no válido");
                    sended = false;
                    return;
                }
                if (!TextUtils.isEmpty(receptor)) {

                    if (receptor.equals(nombre)) {
                        dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        dialog.setTitleText("Nop");
                        dialog.setContentText("No podes autoenviarte zumbidos :c");
                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        sended = false;
                    } else if (!receptor.equals(nombre)) {

                        receptorref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {


                                if (dataSnapshot.getValue() == null) {
                                    dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                    dialog.setTitleText("Tenemos un problema...");
                                    dialog.setContentText("El usuario " + receptor + " no existe :c");
                                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    sended = false;
                                } else {

                                    // Same result listener as in the message flow, with the same
                                    // key-order walk over Fecha, Puntos, Usuario, vlistener,
                                    // zAttempt, zbMensaje, driven by the shared keys counter.
                                    receptorref.addChildEventListener(new ChildEventListener() {
                                        @Override
                                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                                        }

                                        @Override
                                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                                            for (DataSnapshot buzzchanged : dataSnapshot.getChildren()) {
                                                if (keys == 0) {
                                                    keys++;
                                                    continue;
                                                } else if (keys == 1) {
                                                    keys++;
                                                    continue;
                                                } else if (keys == 2) {
                                                    try {
                                                        if (nombre.equals(buzzchanged.getValue(String.class))) {
                                                            keys++;
                                                        }
                                                    } catch (Exception e) {
                                                        Long value = (Long) buzzchanged.getValue();
                                                        if (value >= 10000) {
                                                            keys = 0;
                                                            continue;
                                                        } else {
                                                            continue;
                                                        }
                                                    }

                                                } else if (keys == 3) {

                                                    Log.d(TAG, "onChildChanged: vLISTENER" + buzzchanged.getValue());

                                                    Long value = (Long) buzzchanged.getValue();

                                                    // 1 means the receptor left this user unmuted and 0
                                                    // means muted; the alert shows only while sended is
                                                    // true.
                                                    if (value == 1) {
                                                        keys++;
                                                        if (sended) {
                                                            dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                                            dialog.setTitleText("¡Zumbido enviado!").setContentText("Será mejor que " + receptor + " te responda :)").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                            sended = false;

                                                        }
                                                        continue;
                                                    } else if (value == 0) {
                                                        keys++;
                                                        if (sended) {
                                                            dialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                                            dialog.setTitleText("Oops!").setContentText(receptor + " te silenció por el momento :(").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                            sended = false;
                                                        }
                                                    }
                                                } else if (keys == 4) {
                                                    keys = 0;

                                                    sended = false;
                                                    // Detaches from Usuarios/<receptor>, the parent of
                                                    // the changed entry.
                                                    dataSnapshot.getRef().getParent().removeEventListener(this);
                                                }
                                            }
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
                                    });

                                    receptorref.child(nombre).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            // Empty, so zumbidoCompleto or zumbidoParcial stores
                                            // their default text as the message.
                                            String mensaje = "";

                                            if (dataSnapshot.getValue() == null) {

                                                zumbidoCompleto(mensaje);
                                            } else {
                                                if (sended) {
                                                    zumbidoParcial(mensaje);

                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                } else {
                    receptoret.setError("Te faltó acá");
                    sended = false;
                }

                // Closes the current dialog field 3000 ms after the click, whatever the send's
                // outcome.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 3000);
                    }
                });
            }
        });


        ListView list = findViewById(R.id.listView);
        // FirebaseListAdapter keeps the list in step with myref, calling populateView for each
        // child deserialized as a Category; onDestroy detaches it with cleanup().
        adapter = new FirebaseListAdapter<Category>(this, Category.class, R.layout.items, myref) {
            @Override
            protected void populateView(View v, final Category model, int position) {



                // Each row shows the picture stored under the sender's name, the same
                // <user>/pic.jpg path that user's own upload writes.
                userPicRef = storageReference.child(model.getUsuario()+"/pic.jpg");

                final CircularImageView photo = v.findViewById(R.id.photo);

                // Loaded as a 200x200 bitmap into a SimpleTarget and set on the view by hand, with
                // both caches skipped so the sender's latest upload is fetched.
                Glide.with(MainActivity.this.getApplicationContext())
                        .using(new FirebaseImageLoader())
                        .load(userPicRef)
                        .asBitmap()
                        .dontAnimate()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(new SimpleTarget<Bitmap>(200,200) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                photo.setImageBitmap(bitmap);
                            }
                        });
                TextView title = v.findViewById(R.id.user);
                title.setText(model.getUsuario());
                TextView description = v.findViewById(R.id.date);
                description.setText(model.getFecha());
                final TextView points = v.findViewById(R.id.pointsitem);
                points.setText("Likes: " + Long.toString(model.getPuntos()));

                SwitchCompat sw = v.findViewById(R.id.switch1);
                // Attached before setChecked, so the listener left on a reused row view belongs to
                // this row's model.
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // random value so every write changes the node and triggers listeners
                        int c = new Random().nextInt(40000)+10000;
                        // Writes only when the switch disagrees with the stored vlistener; the
                        // matching combinations just log. On writes vlistener 1 and off writes 0,
                        // each with a fresh zAttempt, into Usuarios/<nombre>/<sender>, which that
                        // sender's result listener reads on their next buzz.
                        if (isChecked == true && model.getvlistener() == 0) {
                            HashMap<String,Object> map = new HashMap<>();
                            map.put("vlistener",1);
                            map.put("zAttempt", c);
                            rootref.child("Usuarios").child(nombre).child(model.getUsuario()).updateChildren(map);
                        } else if (isChecked == true && model.getvlistener() == 1){
                            Log.d(TAG, "onCheckedChanged: el switch está bien");
                        } else if (isChecked == false && model.getvlistener() == 0) {
                            Log.d(TAG, "onCheckedChanged: el switch está bien");
                        } else if (isChecked == false && model.getvlistener() == 1) {
                            HashMap<String,Object> map = new HashMap<>();
                            map.put("vlistener",0);
                            map.put("zAttempt", c);
                            rootref.child("Usuarios").child(nombre).child(model.getUsuario()).updateChildren(map);
                        }
                    }
                });
                // Setting the state from the model fires the listener above, but since the state
                // then matches vlistener, only a log line results and nothing is written.
                sw.setChecked(model.getvlistener() == 1);

                ShineButton like = v.findViewById(R.id.like);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Added before the write below so that it sees the change that write
                        // causes. It ignores other users' BeePoints entries, reads Puntos, writes
                        // Puntos + 1 and removes itself at zAttempt. Example: Puntos 7 becomes 8,
                        // and the row shows "Likes: 8".
                        rootref.child("BeePoints").addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                            }

                            @Override
                            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                                if (!model.getUsuario().equals(dataSnapshot.getKey())) {
                                    return;
                                }
                                for (DataSnapshot pSnap : dataSnapshot.getChildren()) {
                                    // Walks Auser, Dueño, Puntos, zAttempt with pkeys, the same
                                    // counter pointsListener uses; here Dueño is skipped without
                                    // checking it.
                                    if (pkeys == 0) {
                                        pkeys++;
                                        continue;
                                    } else if (pkeys == 1) {

                                        pkeys++;
                                    } else if (pkeys == 2) {
                                        lastPoints = (Long) pSnap.getValue();
                                        Long addPoint = lastPoints + 1;
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("Puntos", addPoint);
                                        DatabaseReference userPointsref = rootref.child("BeePoints").child(model.getUsuario());
                                        userPointsref.updateChildren(map);
                                        // The model and label are updated locally so the row shows
                                        // the new count straight away.
                                        model.setPuntos(addPoint);
                                        points.setText("Likes: " + Long.toString(model.getPuntos()));
                                        pkeys++;
                                    } else if (pkeys == 3) {
                                        // Removed at zAttempt, the last child, so each press adds
                                        // exactly one to Puntos in this pass.
                                        rootref.child("BeePoints").removeEventListener(this);
                                        pkeys = 0;
                                    }

                                }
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
                        });

                        // Auser records who liked and Dueño whose entry was liked; the owner's
                        // pointsListener compares Dueño with its own name to pick up the new
                        // Puntos.
                        int c = new Random().nextInt(40000)+10000;
                        HashMap<String,Object> p = new HashMap<>();
                        p.put("Auser", nombre);
                        p.put("Dueño", model.getUsuario());
                        p.put("zAttempt", c);
                        // updateChildren leaves the existing Puntos untouched, so the listener
                        // above reads the old count and adds one to it.
                        rootref.child("BeePoints").child(model.getUsuario()).updateChildren(p);

                    }
                });






            }
        };
        list.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter is null only when onCreate left early for login; then neither the listener nor
        // the adapter was ever set up.
        if (adapter != null) {
            mypointsref.removeEventListener(pointsListener);
            adapter.cleanup();
        }
    }

    /**
     * Creates or replaces this user's whole entry under the receptor, in the shape populateView
     * reads as a Category, with vlistener 1 so the receptor starts out unmuted. receptorref must
     * already be set by a send.
     */
    public void zumbidoCompleto(String mensaje){

        String s = mensaje;

        // An empty message, as sent by sendiv, is replaced by a default text, so zbMensaje is
        // never empty.
        if (s.isEmpty()){
            s = "Estoy esperando una respuesta :)" ;
        }

        // nextInt(40000) gives 0 to 39999, so c falls in 10000 to 49999; the state machines use
        // 10000 as the threshold for recognising zAttempt.
        int c = new Random().nextInt(40000)+10000;

        // Day/month, then hour:minute, with no year, in the device's default locale and time zone.
        SimpleDateFormat date = new SimpleDateFormat("dd/MM - HH:mm");
        currentDateandTime = date.format(new Date());
        HashMap<String, Object> m = new HashMap<>();
        m.put("Fecha", currentDateandTime);
        // Stores the sender's cached like count, which the receptor's row shows as its Likes.
        m.put("Puntos", mypoints);
        m.put("Usuario", nombre);
        m.put("vlistener", 1);
        m.put("zAttempt", c);
        m.put("zbMensaje", s);
        // setValue replaces every child of the entry, including any vlistener the receptor had
        // set.
        receptorref.child(nombre).setValue(m);
    }

    /**
     * Refreshes an existing entry; receptorref must already point at Usuarios/<receptor>.
     */
    public void zumbidoParcial(String mensaje){



        String s = mensaje;

        if (s.isEmpty()){
            s = "Estoy esperando una respuesta :)";
        }
        int c = new Random().nextInt(40000)+10000;

        SimpleDateFormat date = new SimpleDateFormat("dd/MM - HH:mm");
        currentDateandTime = date.format(new Date());
        HashMap<String, Object> m = new HashMap<>();
        m.put("Fecha", currentDateandTime);
        m.put("Puntos", mypoints);
        m.put( "zAttempt", c );
        m.put("zbMensaje", s);
        // updateChildren rewrites only these four keys, so the receptor's vlistener and the
        // Usuario name stay as they were.
        receptorref.child(nombre).updateChildren(m);

    }

    public void checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {



            // Prompts only while overlays are not allowed and the p step is unfinished; below API
            // 23 nothing happens and p stays 0.
            if (!Settings.canDrawOverlays(this) && preferences.getInt("p", 0)==0) {
                dialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitleText("Habilitar permiso de alertas").setContentText("Antes de continuar es necesario que actives la siguiente opción, esto permite que puedas recibir zumbidos en pantalla :)").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Opens the system overlay-permission screen for this package; returning
                        // from it is handled in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                        sweetAlertDialog.dismiss();
                    }
                }).show();

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_FILE) {
            if (resultCode == RESULT_OK) {
                // Content URI of the picture chosen in the chooser.
                Uri selectedImage = data.getData();

                try {

                    // The progress alert stays up until the upload succeeds or the bitmap can't be
                    // read.
                    dialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                    dialog.setTitleText("Aguantá un toque").setContentText("Actualizando foto...").show();

                    // Decoding can throw IOException, which the catch below handles by closing the
                    // progress alert.
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 40 of 100, to keep the uploaded file small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                    byte[] bytes = baos.toByteArray();


                    // Uploads to the same path the header image loads from and that other users'
                    // list rows read for this user.
                    UploadTask uploadTask = picRef.putBytes(bytes);
                    uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                            // Shows the local bitmap directly instead of loading it again from
                            // storage.
                            profilepic.setImageBitmap(bitmap);
                            dialog.dismiss();

                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        } else if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE ){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                // If the permission is still missing, the prompt comes back, so the user can't get
                // past this step while p is 0.
                if(!Settings.canDrawOverlays(this) && preferences.getInt("p", 0)==0) {

                    checkPermission();

                    } else {
                    // Reached once overlays are allowed or p is already 1; the welcome alert
                    // appears only the first time.
                    if (preferences.getInt("p", 0) == 0) {
                        dialog.dismiss();
                        dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        dialog.setTitleText("Bienvenido/a " + nombre + "! :)").setContentText("Empezá escribiendo el nombre de una persona que use Bee, después elegí el zumbido que vas a enviar: simple, o con mensaje :) ").show();

                    }
                    // Marks the step as done, so neither onCreate nor this branch prompts or
                    // welcomes again.
                    editor.putInt("p", 1);
                    editor.apply();


                }
            }

            }

        }
}

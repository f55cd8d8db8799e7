/*
 * Gates several screens behind a smart card PIN check over NFC. Reader mode is registered in
 * onCreate, in onResume and, after a failed exchange, from the button handler. Each registration
 * turns every discovered tag into an intent for handleTag, which also receives the launching
 * intent and any intent from onNewIntent. When the tag offers ISO-DEP, handleTag wraps it in a
 * Carte2, shows a four-character code field, and attaches Done and button handlers that send the
 * PIN and read the card's reply. On an accepted reply, the boolean extras of the launching intent
 * decide which certificates are copied and which screen, if any, opens before this one finishes.
 */
package com.telroren.logipol.android.logipolve.carteUtil;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.ChoixInfActivity;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.ListeInfsActivity;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.TransfertActivity;

import java.io.File;
import java.io.IOException;

/**
 * The view fields are assigned once in onCreate, before any tag handling. They are read later from
 * the Runnables and listeners that handleTag creates.
 */
public class ConnexionCarteActivity extends AppCompatActivity {

    /**
     * Logcat tag shared by the debug and error logs in this class.
     */
    private static final String TAG = "LOGIPOL_PVE_DETECTION";
    private Button btnValider;
    private EditText txtCodeCarte;
    private TextView textViewInfo;
    private ImageView imgCarte;
    private ProgressBar progressBar;

    /**
     * Default adapter from onCreate. onResume and the button's error path call it directly, so
     * they rely on onCreate having found an enabled adapter.
     */
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connexion_carte);

        textViewInfo = findViewById(R.id.txt_view_info);
        txtCodeCarte = findViewById(R.id.txt_code_carte);
        btnValider = findViewById(R.id.btn_valider_code);
        imgCarte = findViewById(R.id.img_carte);
        progressBar = findViewById(R.id.progressbar_detection_carte);
        // The progress bar stays visible from here until onResume hides it, once reader mode has
        // been registered.
        progressBar.setVisibility(View.VISIBLE);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // getDefaultAdapter returns null on a device without NFC. A disabled adapter also ends the
        // activity, so nothing in the else branch runs.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            Toast.makeText(this, "Veuillez activer le NFC et réessayer", Toast.LENGTH_LONG).show();
            finish();
        } else {

            Intent intent = new Intent(getApplicationContext(), this.getClass());
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            // The launching intent goes through handleTag too, so a start caused by a tag
            // discovery is processed. A normal launch carries a different action, or none, and
            // handleTag ignores it.
            handleTag(getIntent());

            Bundle options = new Bundle();
            // Reader-mode option giving the delay in milliseconds between presence checks on a
            // connected tag, here 5000 ms.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000);

            // Enable ReaderMode for NFC A etc. devices and disable the platform NDEF checking
            nfcAdapter.disableReaderMode(this);
            // The callback runs off the UI thread. It wraps the tag in an intent shaped like a
            // system tag intent, so handleTag is the single entry point for every source.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    Intent intent = new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag);
                    intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                    handleTag(intent);
                }
            }, NfcAdapter.FLAG_READER_NFC_A |
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);

            // Prompt shown while waiting for the first card.
            textViewInfo.setText("Veuillez présenter votre carte");
        }
    }

    /**
     * Reader mode only takes effect while the activity is in the foreground. Registering it here
     * restores it every time the activity resumes, and only then is the progress bar hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onTagDiscovered: on est la");

        Intent intent = new Intent(getApplicationContext(), this.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        Bundle options = new Bundle();
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000);

        // Enable ReaderMode for NFC A etc. devices and disable the platform NDEF checking
        nfcAdapter.disableReaderMode(this);
        nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                Intent intent = new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag);
                intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                // Same wrapping as the callback in onCreate. This copy also logs each discovery
                // before handing the tag to handleTag.
                Log.d(TAG, "onTagDiscovered: on est la dans le discover");
                handleTag(intent);
            }
        }, NfcAdapter.FLAG_READER_NFC_A |
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Intents delivered to this running instance take the same path as tags found in reader mode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTag(intent);
    }

    /**
     * May run on the reader-mode callback thread rather than the UI thread. For that reason both
     * branches move their view work into runOnUiThread.
     */
    private void handleTag(Intent intent) {
        // The action may be null. Calling equals on the constant below makes that case simply fail
        // the check.
        String action = intent.getAction();
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Log.d(TAG, "handleTag: on arrive ici " + tag);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            try {
                // Null when the tag does not support ISO-DEP, and that case leads to the "non
                // reconnue" branch.
                IsoDep isoDep = IsoDep.get(tag);
                // A fresh Carte2 is built for each discovery. The listeners set below capture it,
                // and each set call replaces the previous listener, so the PIN always goes to the
                // most recently discovered card.
                if (isoDep != null) {
                    // Carte à puce detectée
                    final Carte2 carte2 = new Carte2(isoDep);

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewInfo.setText("Veuillez renseigner votre code Personnel");
                            imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard));
                            // The filter caps input at four characters. Combined with the length
                            // check in the handlers, this means only a code of exactly four
                            // characters, after trimming, is sent.
                            txtCodeCarte.setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(4)
                            });
                            txtCodeCarte.setVisibility(View.VISIBLE);
                            btnValider.setVisibility(View.VISIBLE);

                            // Simulate touchScreen to show Virtual Keyboard
                            txtCodeCarte.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(txtCodeCarte, InputMethodManager.SHOW_IMPLICIT);

                            txtCodeCarte.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    // Only the Done action is handled. Any other IME action skips
                                    // straight to the return below.
                                    if(actionId == EditorInfo.IME_ACTION_DONE){
                                        // Trimming happens before the length test. For example, "
                                        // 123" passes the four-character filter but trims to
                                        // "123", length 3, so it gets the error instead of being
                                        // sent.
                                        if(txtCodeCarte.getText().toString().trim().equals("") || txtCodeCarte.getText().toString().trim().length()<4)
                                            txtCodeCarte.setError("Veuillez renseigner un code correct");
                                        else{
                                            //Consultation code carte
                                            String code = txtCodeCarte.getText().toString().trim();
                                            // Builds the PIN command from CMD_CHECK_PIN and the
                                            // typed code.
                                            byte[] commande = Carte2.bytesToByteArray(Carte2.CMD_CHECK_PIN,code);
                                            try {
                                                // This exchange runs inside the listener, and so on
                                                // the UI thread. An IOException, such as one from a
                                                // card taken away, falls to the catch below.
                                                ReponseCarte reponse = carte2.transceive(commande);
                                                // Branch order matters. The one-argument checks for
                                                // 99 and 144 are only reached when checkCode(144,0)
                                                // fails, so the 144 branch covers replies that
                                                // satisfy checkCode(144) but not checkCode(144,0).
                                                if(reponse.checkCode(144,0)) {
                                                    imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_ok));
                                                    textViewInfo.setText("Code correct");
                                                    // The route extras are tested in this order and the
                                                    // first true one wins. With none set, the activity
                                                    // just finishes after a correct code.
                                                    if (getIntent().getBooleanExtra("versChoixInf", false)) {

                                                        // CMD_QUESTION4 is sent before the certificate read.
                                                        // Its reply is held in reponse but routing does not
                                                        // depend on it.
                                                        reponse = carte2.transceive(Carte2.CMD_QUESTION4);

                                                        // Copies the card's FILE_CERTIF_1 into certif_1.der
                                                        // under Constants.DIR_DATA, then opens the choice
                                                        // screen and closes this one.
                                                        reponse = carte2.getCertificat(Carte2.FILE_CERTIF_1, new File(Constants.DIR_DATA + "/certif_1.der"));
                                                        Intent intent1 = new Intent(ConnexionCarteActivity.this, ChoixInfActivity.class);
                                                        startActivity(intent1);
                                                        finish();
                                                    } else if (getIntent().getBooleanExtra("versListeInf", false)) {
                                                        Intent intent1 = new Intent(ConnexionCarteActivity.this, ListeInfsActivity.class);
                                                        // The list screen opens with request code 100, and
                                                        // this activity finishes at once.
                                                        startActivityForResult(intent1, 100);
                                                        finish();
                                                    } else if (getIntent().getBooleanExtra("versTransfert", false)) {
                                                        Intent intent1 = new Intent(ConnexionCarteActivity.this, TransfertActivity.class);
                                                        // The transfer screen is opened the same way as the
                                                        // list screen, with request code 100.
                                                        startActivityForResult(intent1, 100);
                                                        finish();
                                                    } else if (getIntent().getBooleanExtra("versEnregistrement", false)) {

                                                        // The registration route sends CMD_QUESTION4 and
                                                        // then copies both certificates. It closes without
                                                        // opening another screen.
                                                        reponse = carte2.transceive(Carte2.CMD_QUESTION4);

                                                        reponse = carte2.getCertificat(Carte2.FILE_CERTIF_1, new File(Constants.DIR_DATA+"/certif_1.der"));
                                                        // FILE_CERTIF_2 lands in certif_2.der, next to the
                                                        // first certificate in Constants.DIR_DATA.
                                                        reponse = carte2.getCertificat(Carte2.FILE_CERTIF_2, new File(Constants.DIR_DATA+"/certif_2.der"));
                                                        finish();
                                                    } else
                                                        finish();
                                                }
                                                else if(reponse.checkCode(99)) {
                                                    imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_warning));
                                                    String code2 = Carte2.bytesToHex(reponse.getCodeRetour());
                                                    // The tries count is the last hex character of the
                                                    // return code. For example, a hex string ending in
                                                    // "2" shows "Code incorrect, 2 essais restants".
                                                    textViewInfo.setText("Code incorrect, " + code2.substring(code2.length() - 1) + " essais restants");
                                                    txtCodeCarte.requestFocus();
                                                }
                                                else if(reponse.checkCode(144)){
                                                    imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_warning));
                                                    // Here the count is taken from the second byte of
                                                    // the return code, printed as a decimal number.
                                                    textViewInfo.setText("Code incorrect, " + reponse.getCodeRetour()[1] + " essais restants");
                                                    txtCodeCarte.requestFocus();
                                                }
                                                else if(reponse.checkCode(105,131)){
                                                    imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_error));
                                                    textViewInfo.setText("Carte à puce bloquée");
                                                    txtCodeCarte.requestFocus();
                                                }
                                                else{
                                                    // Any reply not matched above is reported as a
                                                    // connection error.
                                                    imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_error));
                                                    textViewInfo.setText("Erreur de connexion");
                                                    txtCodeCarte.requestFocus();
                                                }
                                            } catch (IOException e) {
                                                // This handler only asks the user to reconnect.
                                                // Reader mode is re-registered in the button's error
                                                // path, not here.
                                                imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_warning));
                                                textViewInfo.setText("Veuillez reconnecter la carte à puce");
                                                txtCodeCarte.requestFocus();
                                            }
                                        }
                                    }
                                    // Returning false leaves the action unconsumed, so the IME's
                                    // default handling still runs after this listener.
                                    return false;
                                }
                            });

                            btnValider.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same validation and, on success, the same routes and
                                    // certificate reads as the Done action.
                                    if(txtCodeCarte.getText().toString().trim().equals("") || txtCodeCarte.getText().toString().trim().length()<4)
                                        txtCodeCarte.setError("Veuillez renseigner un code correct");
                                    else{
                                        //Consultation code carte
                                        String code = txtCodeCarte.getText().toString().trim();
                                        byte[] commande = Carte2.bytesToByteArray(Carte2.CMD_CHECK_PIN,code);
                                        try {
                                            ReponseCarte reponse = carte2.transceive(commande);
                                            if(reponse.checkCode(144,0)) {
                                                imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_ok));
                                                textViewInfo.setText("Code correct");
                                                if (getIntent().getBooleanExtra("versChoixInf", false)) {
                                                    reponse = carte2.transceive(Carte2.CMD_QUESTION4);
                                                    reponse = carte2.getCertificat(Carte2.FILE_CERTIF_1, new File(Constants.DIR_DATA + "/certif_1.der"));
                                                    Intent intent1 = new Intent(ConnexionCarteActivity.this, ChoixInfActivity.class);
                                                    startActivity(intent1);
                                                    finish();
                                                } else if (getIntent().getBooleanExtra("versListeInf", false)) {
                                                    Intent intent1 = new Intent(ConnexionCarteActivity.this, ListeInfsActivity.class);
                                                    startActivityForResult(intent1, 100);
                                                    finish();
                                                } else if (getIntent().getBooleanExtra("versTransfert", false)) {
                                                    Intent intent1 = new Intent(ConnexionCarteActivity.this, TransfertActivity.class);
                                                    startActivityForResult(intent1, 100);
                                                    finish();
                                                } else if (getIntent().getBooleanExtra("versEnregistrement", false)) {
                                                    reponse = carte2.transceive(Carte2.CMD_QUESTION4);
                                                    reponse = carte2.getCertificat(Carte2.FILE_CERTIF_1, new File(Constants.DIR_DATA + "/certif_1.der"));
                                                    reponse = carte2.getCertificat(Carte2.FILE_CERTIF_2, new File(Constants.DIR_DATA + "/certif_2.der"));
                                                    finish();
                                                } else
                                                    finish();
                                            }
                                            else if(reponse.checkCode(99)) {
                                                imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_warning));
                                                String code2 = Carte2.bytesToHex(reponse.getCodeRetour());
                                                // Uses the same last-character reading of the hex
                                                // return code as the Done handler, so both show the
                                                // same count for the same reply.
                                                textViewInfo.setText("Code incorrect, " + code2.substring(code2.length() - 1) + " essais restants");
                                            }
                                            else if(reponse.checkCode(144)){
                                                imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_warning));
                                                textViewInfo.setText("Code incorrect, " + reponse.getCodeRetour()[1] + " essais restants");
                                            }
                                            else if(reponse.checkCode(105,131)){
                                                imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_error));
                                                textViewInfo.setText("Carte à puce bloquée");
                                            }
                                            else{
                                                imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_error));
                                                textViewInfo.setText("Erreur de connexion");
                                            }
                                        } catch (IOException e) {
                                            imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_warning));
                                            textViewInfo.setText("Veuillez reconnecter la carte à puce");
                                            // After a lost card, the button path re-registers
                                            // reader mode. When the card is presented again,
                                            // handleTag builds a new Carte2 and attaches new
                                            // listeners.
                                            Bundle options = new Bundle();
                                            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000);

                                            // Enable ReaderMode for NFC A etc. devices and disable the platform NDEF checking
                                            nfcAdapter.disableReaderMode(ConnexionCarteActivity.this);
                                            nfcAdapter.enableReaderMode(ConnexionCarteActivity.this, new NfcAdapter.ReaderCallback() {
                                                @Override
                                                public void onTagDiscovered(Tag tag) {
                                                    Intent intent = new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag);
                                                    intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                                                    Log.d(TAG, "onTagDiscovered: on est la dans le discover");
                                                    // The debug log is the same as in onResume, so
                                                    // discoveries from this registration are not told
                                                    // apart in logcat.
                                                    handleTag(intent);
                                                }
                                            }, NfcAdapter.FLAG_READER_NFC_A |
                                                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
                                        }
                                    }
                                }
                            });
                        }
                    });

                } else {
                    // Tags without ISO-DEP only get a warning. The code field and the listeners
                    // from any earlier card are left as they were.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgCarte.setImageDrawable(getApplicationContext().getDrawable(R.drawable.smartcard_warning));
                            textViewInfo.setText("Carte à puce non reconnue, veuillez réessayer");
                        }
                    });
                }
            } catch (Exception e) {
                // This catch only covers the work done directly in handleTag. Exceptions from the
                // listeners run later, outside this try, and are not logged here.
                Log.e(TAG, "Exception while processing IsoPcdA object", e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only navigates for the choice, list and transfer routes. For the registration
        // route, or with no route extra, back does nothing and the user stays here until a route
        // finishes the activity.
        if(getIntent().getBooleanExtra("versChoixInf", false) || getIntent().getBooleanExtra("versListeInf", false) || getIntent().getBooleanExtra("versTransfert", false))
            super.onBackPressed();
    }
}

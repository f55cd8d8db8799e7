/*
 * Captures the agent's handwritten signature on a drawing view and stores a reduced
 * black-and-white copy in BlockData. It then builds the MIF from all BlockData fields on a worker
 * thread. The save button either starts createMif right away when an agent is connected or asks
 * for the card, in which case carteRevenue starts it. createMif registers this activity as Mif
 * listener and writes the file; mifEnErreur deletes the MIF and shows an error dialog. The path
 * and paint fields are shared between the activity and the inner SketchSheetView, and Back leads
 * to restarting the application rather than returning.
 */
package com.telroren.logipol.android.logipolve;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.carteUtil.CarteListener;
import com.telroren.logipol.android.logipolve.carteUtil.CryptoUtil;
import com.telroren.logipol.android.logipolve.objets.Mif;
import com.telroren.logipol.android.logipolve.objets.RapportErreur;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MifListener;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.PhotoToolkit;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.util.ArrayList;

public class SignatureAgentActivity extends BaseActivityLVe implements CarteListener, MifListener {

    /**
     * Static and replaced by a new dialog each time createMif runs.
     */
    public static ProgressDialog progressSpinner;

    RelativeLayout relativeLayout;
    Button btnRefaireSignature;
    Button btnEnregistrement;
    View view;
    /**
     * Single path holding every stroke drawn so far, shared with SketchSheetView and each
     * DrawingClass entry.
     */
    Path path;
    Paint paint;
    /**
     * 230x110 bitmap created by the SketchSheetView constructor; canvas draws the path into it on
     * each touch event.
     */
    Bitmap bitmap;
    Canvas canvas;

    /**
     * Last thread running createMif, interrupted by carteRetiree.
     */
    Thread t = null;


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature_agent);

        relativeLayout = this.findViewById(R.id.layout_signature);
        btnRefaireSignature = this.findViewById(R.id.btn_refaire_signature);
        btnEnregistrement = this.findViewById(R.id.btn_enregistrement);

        Constants.CARTE.ajoutListener(this);

        // Both buttons stay disabled until the view is first touched.
        btnRefaireSignature.setEnabled(false);
        btnEnregistrement.setEnabled(false);

        // The view's constructor only sets bitmap and canvas, so creating it before paint and path
        // is fine; both exist before any touch can reach onTouchEvent.
        view = new SketchSheetView(this);
        paint = new Paint();
        path = new Path();

        relativeLayout.addView(view, new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Black, 4-pixel strokes with round joins and caps.
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4);

        view.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {

                                        btnEnregistrement.setEnabled(true);
                                        btnRefaireSignature.setEnabled(true);
                                        // Returning false lets the event go on to
                                        // SketchSheetView.onTouchEvent, which does the drawing.
                                        return false;
                                    }
                                }
        );

        btnRefaireSignature.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // Redoing the signature relaunches the activity with the same intent, which gives
                // a blank view, an empty path and disabled buttons.
                Intent main = getIntent();
                finish();
                startActivity(main);
            }
        });

        btnEnregistrement.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // Snapshots the view at its on-screen size, resizes the copy to 230x110, converts
                // it with bmpToMonochrome and then createBlackAndWhite, and stores the result for
                // the Mif constructor.
                BlockData.signatureAgent = PhotoToolkit.createBlackAndWhite(PhotoToolkit.bmpToMonochrome(
                        PhotoToolkit.resize(PhotoToolkit.loadBitmapFromView(view,view.getWidth(),view.getHeight()), 230, 110)));

                // Same pattern as the saisine screen: work on a worker thread if an agent is
                // connected, otherwise ask for the card and let carteRevenue start it.
                if(Constants.AGENT_CONNECTE){
                    t = new Thread() {
                        @Override
                        public void run() {
                            createMif();
                        }
                    };
                    t.start();
                }else{
                    Constants.CARTE.demandeCarte();
                }

            }
        });
    }

    /**
     * Runs on a worker thread and posts the spinner to the UI thread. The Mif object built from
     * the BlockData fields and MoteurPve.getNatinf() is not kept; later steps go through Mif's
     * static methods.
     */
    private void createMif(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressSpinner = new ProgressDialog(SignatureAgentActivity.this);
                progressSpinner.setMessage("Création du message d'infraction en cours");
                progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressSpinner.setCancelable(false);
                progressSpinner.setCanceledOnTouchOutside(false);
                progressSpinner.show();
            }
        });

        new Mif(this,
                BlockData.dateConstatation,
                BlockData.agentVerbalisateur,
                BlockData.operateur,
                BlockData.statistique,
                BlockData.choixCategorie,
                MoteurPve.getNatinf(),
                BlockData.responsabilitePenale,
                BlockData.adresseInf,
                BlockData.arreteInf,
                BlockData.saisieVehicule,
                BlockData.vehicule,
                BlockData.vitesse,
                BlockData.saisieVitesse,
                BlockData.alcool,
                BlockData.referenceOPJ,
                BlockData.bruit,
                BlockData.pollution,
                BlockData.pieceIdentite,
                BlockData.contrevenant,
                BlockData.parents,
                BlockData.tiersResponsable,
                BlockData.complements,
                BlockData.geolocalisation,
                BlockData.signatureAgent,
                BlockData.signatureContrevenant);

        // The listener is added before toFile is called so that a report produced for this MIF can
        // reach mifEnErreur.
        Mif.ajoutListener(SignatureAgentActivity.this);
        Mif.toFile();

        // Incremented every time createMif gets past toFile.
        BlockData.nbInfraction++;
    }

    @Override
    public void carteRevenue(Carte carte) {
        t = new Thread() {
            @Override
            public void run() {
                createMif();
            }
        };
        t.start();


    }

    @Override
    public void carteRetiree(Carte carte) {
        if(t != null) {
            t.interrupt();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Constants.CARTE.supprimeListener(this);
        // Both registrations are dropped. Only the card listener is restored in onRestart; the Mif
        // listener comes back through createMif.
        Mif.supprimeListener(this);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Registered again once the activity comes back, since onStop removed it. The Mif
        // listener is added again by createMif.
        Constants.CARTE.ajoutListener(this);
    }

    /**
     * Deletes the MIF first, then shows a dialog. The dialog is always shown for reports that are
     * not stoppable; for stoppable ones, it is shown only while STOP_MESSAGE_ERREUR_MIF is false.
     */
    @Override
    public void mifEnErreur(RapportErreur rapport) {

        Mif.supprimeMif();

        // The condition reduces to !isStoppable() || !STOP_MESSAGE_ERREUR_MIF; for example, a
        // stoppable report with the flag true shows nothing.
        if(!rapport.isStoppable() || (rapport.isStoppable() && !Constants.STOP_MESSAGE_ERREUR_MIF)){

            CheckBox cb = null;
            View dialogCheckBox = null;
            // Only stoppable reports get the "Ne plus afficher" box; otherwise setView receives
            // null.
            if(rapport.isStoppable()){
                dialogCheckBox = View.inflate(this, R.layout.checkbox, null);
                cb = dialogCheckBox.findViewById(R.id.checkbox);
                cb.setText("Ne plus afficher");
                cb.setChecked(false);
            }

            // cb is reassigned above, so the anonymous listener needs this final copy.
            final CheckBox finalCheckBox = cb;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(android.R.drawable.ic_dialog_info);

            String titreErreur;

            // A null or blank title falls back to a generic one.
            if(rapport.getTitre() == null || rapport.getTitre().trim().equals("")){
                titreErreur ="Une erreur s'est produite";
            }else{
                titreErreur = rapport.getTitre();
            }

            String messageErreur;

            // Errors reported from CryptoUtil always get fixed lock, PIN and retry instructions in
            // place of the report's own message.
            if(rapport.getActiviteName() != null && rapport.getActiviteName().equals(CryptoUtil.class.getName())){
                messageErreur = "Si l'erreur persiste, effectuez les actions suivantes :\n- Vérrouillez puis déverrouillez votre terminal en pressant le bouton situé sur la tranche droite du téléphone\n- Ressaisissez le code PIN de votre carte à puce\n- Appuyez sur le bouton valider";
            }else{
                if(rapport.getMessage() == null || rapport.getMessage().trim().equals("")){
                    messageErreur = "Veuillez réessayer";
                }else{
                    messageErreur = rapport.getMessage();
                }
            }


            builder.setTitle(titreErreur);
            builder.setMessage(messageErreur)
                    .setView(dialogCheckBox)
                    .setCancelable(true)
                    .setPositiveButton("Fermer",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // finalCheckBox is null for reports that are not stoppable, so
                                    // the flag is only updated for stoppable ones; preferences are
                                    // saved on every close.
                                    if(rapport.isStoppable() && finalCheckBox != null){
                                        Constants.STOP_MESSAGE_ERREUR_MIF = finalCheckBox.isChecked();
                                    }
                                    Constants.savePreferences();

                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();

            alert.show();

            // Stretches the single "Fermer" button to the full dialog width after the dialog is
            // shown.
            Button buttonPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonPositive.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            buttonPositive.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle("L'infraction ne peut plus être modifiée")
                .setMessage("Souhaitez vous revenir au menu principal ?")
                .setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogueSauvegardeMIF();
                    }
                }).setNegativeButton("Non", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {

            }
        })
                .setIconAttribute(android.R.attr.alertDialogIcon).show();
    }

    /**
     * Both answers delete the MIF, reset BlockData and restart the application; only "Non" also
     * deletes the saved input through supprimeFichierSaisie, so "Oui" keeps it for later.
     */
    private void dialogueSauvegardeMIF(){
        new AlertDialog.Builder(this).setTitle("Information")
                .setMessage("Souhaitez vous conserver les informations du MIF afin de le saisir ultérieurement ?")
                .setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        Mif.supprimeMif();
                        BlockData.reset();
                        PveToolkit.redemarreAppli(SignatureAgentActivity.this);
                    }
                }).setNegativeButton("Non", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                Mif.supprimeMif();
                PveToolkit.supprimeFichierSaisie();
                BlockData.reset();
                PveToolkit.redemarreAppli(SignatureAgentActivity.this);
            }
        })
                .setIconAttribute(android.R.attr.alertDialogIcon).show();
    }

    /**
     * Inner view drawing with the activity's path and paint. Its constructor creates the 230x110
     * bitmap, the same size the saved signature is scaled to, and a canvas over it.
     */
    class SketchSheetView extends View{

        /**
         * Gains one entry per move event; all entries refer to the same path and paint.
         */
        private ArrayList<DrawingClass> DrawingClassArrayList = new ArrayList<>();

        public SketchSheetView(Context context) {
            super(context);

            bitmap = Bitmap.createBitmap(230, 110, Bitmap.Config.ARGB_8888);

            canvas = new Canvas(bitmap);

            this.setDrawingCacheEnabled(true);

            setBackgroundColor(Color.WHITE);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {

            DrawingClass pen = new DrawingClass();

            // Draws the path into the off-screen bitmap before this event's point is added, so the
            // bitmap trails the screen by one event.
            canvas.drawPath(path, paint);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Starts a new subpath at the finger with a zero-length segment, keeping earlier
                // strokes in the same path.
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
            }

            else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                path.lineTo(event.getX(), event.getY());
                // Every entry holds the same path and paint objects. path accumulates all
                // strokes, so the last entry already contains the whole signature.
                pen.setPath(path);
                pen.setPaint(paint);
                DrawingClassArrayList.add(pen);
            }

            // Requests onDraw for every event, including ACTION_UP, which adds nothing to the
            // path.
            invalidate();

            // Returning true on ACTION_DOWN is what keeps the rest of the gesture's move events
            // coming to this view.
            return true;

        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            // Nothing is drawn until the first move event; only the last entry is drawn, which is
            // enough because all entries share path.
            if (DrawingClassArrayList.size() > 0){
                canvas.drawPath( DrawingClassArrayList.get(DrawingClassArrayList.size() - 1).getPath(),
                        DrawingClassArrayList.get(DrawingClassArrayList.size() - 1).getPaint());

            }
        }
    }
    /**
     * Pairs a path with a paint; both are references to the activity's shared objects, set by
     * onTouchEvent.
     */
    private class DrawingClass{

        Path DrawingClassPath;
        Paint DrawingClassPaint;
        private Path getPath() {

            return DrawingClassPath;
        }

        private void setPath(Path path) {

            this.DrawingClassPath = path;
        }

        private Paint getPaint() {

            return DrawingClassPaint;
        }

        private void setPaint(Paint paint) {

            this.DrawingClassPaint = paint;
        }
    }
}

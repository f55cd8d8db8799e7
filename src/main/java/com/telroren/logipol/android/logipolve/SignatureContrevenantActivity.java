/*
 * Shows a legal notice that the offender must acknowledge, then records either a drawn signature
 * or a refusal to sign. onCreate builds the notice text from the static BlockData and MoteurPve
 * values, using feminine wording unless the civility is exactly "M.". The validate button's click
 * handler is swapped over time: a snackbar warning at first, a capture handler installed by each
 * touch on the drawing area, and capture or warning again as the refusal box is ticked or cleared.
 * Capture renders the scroll view's content into a bitmap, which TaskTraitementSignature processes
 * off the UI thread into BlockData.signatureContrevenant before calling MoteurPve.demandeEcran.
 * "Redo" restarts the activity with its own intent, carrying the rotation and text size that
 * onCreate reads back.
 */
package com.telroren.logipol.android.logipolve;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.LVeManager;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.PhotoToolkit;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns the drawing state (view, canvas, paint, path, bitmap) shared with its inner
 * SketchSheetView, and the text-size state shared by the three size helpers.
 */
public class SignatureContrevenantActivity extends BaseActivityLVe{
    private View view;
    /**
     * Wraps bitmap; created in the SketchSheetView constructor, and onTouchEvent draws the current
     * path into it on each touch event.
     */
    private Canvas canvas;
    private Paint paint;
    /**
     * A single Path holds every stroke of the signature; a new one exists only when the activity
     * is restarted by the redo button.
     */
    private Path path;

    private TextView txtSignature, txtLibelleNatinf, txtRefusSigner;
    private Button btnRefaireSignature, btnSignatureAgent, btnPivoterEcran;
    private CheckBox checkRefusSignature;
    private RelativeLayout relativeLayout;
    private ImageView imgMoins, imgPlus, imgDefaut;
    private ScrollView scrollView;
    /**
     * Offscreen 690 by 330 target of canvas, created when SketchSheetView is constructed.
     */
    private Bitmap bitmap;


    /**
     * Text size in sp applied to listeTextViews; 14 is the default restored by defautTailleTexte,
     * and the plus and minus helpers move it one sp per step with no range check.
     */
    private int tailleTexte = 14;
    private List<TextView> listeTextViews = new ArrayList<>();

    /**
     * True while scrollView is turned 180 degrees; carried across a redo through the "pivote"
     * extra.
     */
    boolean isRotated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, which would return null without the
        // inflated layout.
        setContentView(R.layout.activity_signature_contrevenant);

        relativeLayout = findViewById(R.id.layoutSignature);

        btnRefaireSignature = findViewById(R.id.btn_refaire_signature);
        btnSignatureAgent = findViewById(R.id.btn_signature_agent);
        btnPivoterEcran = findViewById(R.id.btn_pivoter_ecran);

        txtSignature = findViewById(R.id.txt_signature);
        txtLibelleNatinf = findViewById(R.id.txt_libelle_natinf);
        txtRefusSigner = findViewById(R.id.txt_refus_signer);
        checkRefusSignature = findViewById(R.id.checkbox_refus_signature);

        scrollView = findViewById(R.id.scroll_view_signature);
        imgPlus = findViewById(R.id.img_plus);
        imgMoins = findViewById(R.id.img_moins);
        imgDefaut = findViewById(R.id.img_defaut);

        //Utilisation d'un font personnalisé
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/robotoRegular.ttf");
        txtSignature.setTypeface(typeFace);
        txtLibelleNatinf.setTypeface(typeFace);
        txtRefusSigner.setTypeface(typeFace);

        //Désactivation du bouton envoie de la signature tant que le contrevenant n'a pas signé
        btnSignatureAgent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PveToolkit.afficheTopSnackbar(SignatureContrevenantActivity.this, "Le contrevenant n'a pas signé ou la case refus de signature n'a pas été cochée", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
            }
        });

        // Enabled by the first touch on the drawing area, since there is nothing to redo before
        // that.
        btnRefaireSignature.setEnabled(false);

        // Any civility other than exactly "M." gets feminine agreement, e.g. "Mme" gives
        // "informée"; getCivilite must not return null, since equals is called on it.
        String enteteSignature = "Signature de "+BlockData.contrevenant.getCivilite()+" "+BlockData.contrevenant.getNom()+" "+BlockData.contrevenant.getPrenom()+" qui reconnait avoir été informé"
                +(BlockData.contrevenant.getCivilite().equals("M.") ? "" : "e")+", avant paiement, des dispositions suivantes :";

        String texteMentions = enteteSignature +
                "\n- Qu'"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" peut exercer un droit d'accès et de rectification lorsque les renseignements "+
                (BlockData.contrevenant.getCivilite().equals("M.") ? "le" : "la") +" concernant font l'objet d'un traitement automatisé (art. 39 et 40 de la loi n°78-17 du 6 janvier 1978) auprès :" +
                "\n- de l'officier du ministère public près le tribunal de police;" +
                "\n- du comptable public compétent lorsque celui-ci est chargé du recouvrement de l'amende forfaitaire majorée." +
                "\n- Que le paiement de l'amende entraîne reconnaissance de l'infraction, dont la qualification est dûment portée à sa connaissance";


        // With points, this clause completes the last sentence; without points it ends with no
        // added clause, and the newline below is added in both cases.
        if(MoteurPve.getNatinf().getNbPoints() > 0){
            texteMentions += ", et donc réduction du nombre de points du permis de conduire.";
        }
        texteMentions += "\n";
        //Mention du retrait de points si l'infraction en entraîne et que la pièce est française, ou absente pour un contrevenant résidant en France
        if((MoteurPve.getNatinf().getNbPoints() > 0 && BlockData.pieceIdentite != null
                        && BlockData.pieceIdentite.getNature().getId().equals("Sans")
                        && BlockData.contrevenant.getPays().equals("France"))
                || (MoteurPve.getNatinf().getNbPoints() > 0 && BlockData.pieceIdentite != null
                && BlockData.pieceIdentite.getPaysDelivrance() != null && BlockData.pieceIdentite.getPaysDelivrance().equals("France"))){
            // Example: 3 points and a licence issued in "France" add this mention; 3 points with
            // no document ("Sans") and a country of residence other than "France" do not, and
            // neither does 0 points in any case.
            texteMentions += "- Qu'"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" encourt un retrait de point(s) correspondant à " +
                    "l'infraction constatée dès le paiement de l'amende forfaitaire, l'émission de l'amende " +
                    "forfaitaire majorée, l'exécution d'une composition pénale ou la notification d'une condamnation définitive." +
                    "\n- Que les retraits et reconstitutions de point(s) du permis de conduire font l'objet" +
                    " d'un traitement automatisé dénommé \"Système national des permis de conduire\" (SNPC).\n";
        }

        // From here pieceIdentite is dereferenced with no null check, so it must be set; for
        // nature "PCO" the issuing country must be set too. Example: a "PCO" issued abroad, a
        // NATINF with points and residence in France add the exchange obligation.
        if (BlockData.pieceIdentite.getNature().getId().equals("PCO") && !BlockData.pieceIdentite.getPaysDelivrance().equals("France")
                && MoteurPve.getNatinf().getNbPoints() > 0 && BlockData.contrevenant.getPays().equals("France")) {
            texteMentions += "- Que la mention \"Obligation d'échange du permis de conduire\" l'oblige à " +
                    "effectuer, auprès du service préfectoral de son domicile, l'échange de son permis de conduire " +
                    "délivré par un Etat de l'Union européenne ou de l'Espace économique européen.\n";
        }

        // A French-issued "PCO" adds the access-right mention whatever the point count.
        if (BlockData.pieceIdentite.getNature().getId().equals("PCO") && BlockData.pieceIdentite.getPaysDelivrance().equals("France")){
            texteMentions += "- Qu'"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" peut exercer, auprès du service préfectoral de son domicile, un droit d'accès aux " +
                    "informations concernant son permis de conduire.\n";
        }

        // Added when there is no document, or when the NATINF itself flags the document as not
        // presented.
        if(BlockData.pieceIdentite.getNature().getId().equals("Sans") || MoteurPve.getNatinf().isEstNonPresentationPiece()){
            texteMentions += "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" a obligation" +
                    " de justifier de la possession de la pièce dans les 5 jours dans un commissariat de police ou une gendarmerie.\n";
        }

        // The whole alcohol block is added only when a breath test was recorded.
        if(BlockData.alcool != null){
            if (BlockData.alcool.isDeclareAvoirConsomme()){
                texteMentions += "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" déclare"
                        +" avoir fumé, consommé de l'alcool ou absorbé un produit dans les 30min précédant le dépistage, et "
                        + "accepté de se soumettre immédiatement au contrôle par éthylomètre.\n";
            }else{
                texteMentions += "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" déclare"
                        +" n'avoir ni fumé, ni consommé de l'alcool, ni absorbé un produit dans les 30min précédant le dépistage, et "
                        + "accepté de se soumettre immédiatement au contrôle par éthylomètre.\n";
            }

            // Assigned on every path below, so it is always set before use.
            String secondControle;
            if (BlockData.alcool.isSecondeMesure()){
                // The offender as requester gets its own wording; any other requester goes through
                // the switch, and an id not listed there leaves nomDemandeur empty.
                if(BlockData.alcool.getDemandeur().getId().equals("CONTREVENANT")){
                    secondControle = "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" reconnait avoir demandé un 2e contrôle";
                }else{
                    String nomDemandeur = "";
                    switch (BlockData.alcool.getDemandeur().getId()){
                        case "CONTREVENANT":
                            nomDemandeur = "du contrevenant";
                            break;
                        case "APJ":
                            nomDemandeur ="de l'APJ";
                            break;
                        case "OPJ":
                            nomDemandeur = "de l'OPJ";
                            break;
                        case "PROCUREUR_REPUBLIQUE":
                            nomDemandeur = "du procureur de la République";
                            break;
                        case "JUGE_INSTRUCTION":
                            nomDemandeur = "du juge d'instruction";
                            break;
                    }
                    secondControle = "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" reconnait sur décision "+nomDemandeur
                            +" présent avoir été soumis à un 2e contrôle";
                }
            }else{
                secondControle = "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" reconnait n'avoir pas été soumis à un 2e contrôle";
            }

            // Gives the first reading in digits, then in words through PveToolkit.nombreEnLettres,
            // then its unit, with secondControle ending the same line.
            texteMentions += "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" reconnait avoir reçu notification du résultat du 1er contrôle" +
                    " : "+ BlockData.alcool.getValeurPremiereMesure()+" ("+PveToolkit.nombreEnLettres(BlockData.alcool.getValeurPremiereMesure())+") "+BlockData.alcool.getUnitePremiereMesure()
                    +" et "+secondControle+"\n";

            // The second reading is listed only when a second measure was taken.
            if(BlockData.alcool.isSecondeMesure()){
                texteMentions += "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" reconnait avoir reçu notification du résultat du 2e contrôle"
                        +" : "+ BlockData.alcool.getValeurSecondeMesure()+" ("+PveToolkit.nombreEnLettres(BlockData.alcool.getValeurSecondeMesure())+") "+BlockData.alcool.getUniteSecondeMesure()+"\n";
            }

            // Ends with "deux mesures" or "une mesure", following the same isSecondeMesure flag.
            texteMentions += "- Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" reconnait avoir reçu notification de son taux d'alcoolemie ayant fait l'objet";
            if(BlockData.alcool.isSecondeMesure()){
                texteMentions += " de deux mesures\n";
            }else{
                texteMentions += " d'une mesure\n";
            }
        }

        // Final paragraph names the offence commune, its postal code and the formatted
        // constatation date, and ends with a colon; the offence label in txtLibelleNatinf comes
        // right after it on screen.
        texteMentions += "Qu’"+(BlockData.contrevenant.getCivilite().equals("M.") ? "il" : "elle")+" reconnait avoir été informé"
                + (BlockData.contrevenant.getCivilite().equals("M.") ? "" : "e")+" de l'infraction venant d'être relevée à son encontre à "+ BlockData.adresseInf.getCommune().getLibelle()
                +" ("+ BlockData.adresseInf.getCommune().getCodePostal() + ") le "+Constants.DATE_TIME_FORMAT.format(BlockData.dateConstatation)+" :";

        // The text is built once per activity instance; size changes only restyle it and never
        // rebuild it.
        txtSignature.setText(texteMentions);


        //Affichage du libellé de l'infraction
        txtLibelleNatinf.setText(MoteurPve.getNatinf().getLibelleNatinf());

        //Ajout des textView dans une liste pour changer la taille de caractères
        listeTextViews.add(txtSignature);
        // Only these two views follow tailleTexte; txtRefusSigner keeps its layout size.
        listeTextViews.add(txtLibelleNatinf);

        // Toggles between 0 and 180 degrees, with isRotated kept in step so the next press
        // reverses it and a redo can restore it.
        btnPivoterEcran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRotated){
                    scrollView.setRotation(0);
                    scrollView.requestLayout();
                    isRotated = false;
                }else{
                    scrollView.setRotation(180);
                    scrollView.requestLayout();
                    isRotated = true;
                }
            }
        });

        btnRefaireSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //On récupère l'intent en cours. L'activité va être rafraichie, il faut donc fournir à cet intent
                //l'état de rotation de l'écran et la taille du texte.
                Intent intent = getIntent();
                // The same intent is reused, so these extras come back to the new instance, where
                // onCreate applies them after the listeners are set up.
                intent.putExtra("pivote", isRotated);
                intent.putExtra("tailleTexte", tailleTexte);
                // finish then startActivity gives a fresh instance with an empty drawing area, a
                // new path and the redo button disabled again; BlockData is not touched here.
                finish();
                startActivity(intent);
            }
        });

        // The constructor also creates bitmap and canvas; paint and path are assigned just after,
        // and no touch event can arrive before onCreate returns.
        view = new SketchSheetView(this);
        //path est le chemin que suit le stylet sur la zone de signature
        paint = new Paint();
        path = new Path();
        relativeLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Returns false so each event also reaches SketchSheetView.onTouchEvent, which does the
        // drawing.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Re-installed on every touch event. Clearing a ticked box below fires the
                // checkbox listener, which puts the warning handler back; the next event of the
                // same gesture installs this handler again.
                btnSignatureAgent.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        BlockData.contrevenant.setRefusSignature(checkRefusSignature.isChecked());
                        if (!checkRefusSignature.isChecked()) {
                            if(isRotated){
                                // The capture is taken unrotated; isRotated is not changed here.
                                scrollView.setRotation(0);
                            }
                            defautTailleTexte();
                            // The width and height come from the scroll view's first child, which
                            // is the full content and not just the visible part. The scroll view
                            // must have at least one child here. They are read in a posted
                            // runnable, which runs once the reset text size is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    MyTaskParams params = new MyTaskParams(scrollView, scrollView.getChildAt(0).getWidth(), scrollView.getChildAt(0).getHeight());
                                    // The task finds its dialog's activity through LVeManager
                                    // rather than using this argument directly.
                                    new TaskTraitementSignature(SignatureContrevenantActivity.this).execute(params);
                                }
                            });
                        } else {
                            MoteurPve.demandeEcran(MoteurPve.SIGNATURE_CONTREVENANT, SignatureContrevenantActivity.this);
                        }
                    }
                });
                btnRefaireSignature.setEnabled(true);
                checkRefusSignature.setChecked(false);
                // Once drawing has started, refusal stays unavailable until the redo button
                // restarts the screen.
                checkRefusSignature.setEnabled(false);
                return false;
            }
        });

        // Refusal is possible only before the drawing area is first touched, because any touch
        // clears and disables this box.
        checkRefusSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Change l'action du bouton de validation selon l'état de la case à cocher
                if(isChecked){
                    btnSignatureAgent.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            BlockData.contrevenant.setRefusSignature(checkRefusSignature.isChecked());
                            // The box state is read again at click time, even though this handler
                            // is only installed while it is ticked.
                            if (checkRefusSignature.isChecked()) {
                                txtRefusSigner.setVisibility(View.VISIBLE);
                                // Hides the drawing area and shows the refusal text, so the
                                // captured content carries the refusal instead of a signature.
                                relativeLayout.setVisibility(View.GONE);
                            }
                            if(isRotated){
                                scrollView.setRotation(0);
                            }
                            defautTailleTexte();

                            // Width and height are read here directly in the click, with no posted
                            // runnable; the scroll view must have a first child.
                            MyTaskParams params = new MyTaskParams(scrollView, scrollView.getChildAt(0).getWidth(), scrollView.getChildAt(0).getHeight());
                            new TaskTraitementSignature(SignatureContrevenantActivity.this).execute(params);
                        }
                    });
                }else{
                    // Clearing the box puts back the warning handler used before any signature.
                    btnSignatureAgent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PveToolkit.afficheTopSnackbar(SignatureContrevenantActivity.this, "Le contrevenant n'a pas signé ou la case refus de signature n'a pas été cochée", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
                        }
                    });
                }
            }
        });

        imgDefaut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                defautTailleTexte();
            }
        });

        // Consuming ACTION_DOWN keeps the following events coming; each ACTION_MOVE adds another
        // sp, so a press followed by three move events takes 14 to 18.
        imgPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    augmenteTailleTexte();
                    return true;
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    augmenteTailleTexte();
                }
                return false;
            }
        });

        // Mirror of the plus button: a press followed by three move events takes 14 to 10, with no
        // lower bound applied here.
        imgMoins.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    diminueTailleTexte();
                    return true;
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    diminueTailleTexte();
                }
                return false;
            }
        });

        // A dithered black stroke 4 pixels wide with round joins and caps, and no fill, so the
        // path draws as a line.
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4);

        Intent intent = getIntent();
        // A new launch carries no extra, and the default isRotated (false) then leaves the view
        // unrotated.
        if(intent.getBooleanExtra("pivote", isRotated)){
            scrollView.setRotation(180);
            scrollView.requestLayout();
            isRotated = intent.getBooleanExtra("pivote", isRotated);
        }
        // When the extra is absent or equals 14, the views keep the size they already have.
        if(intent.getIntExtra("tailleTexte", tailleTexte) != tailleTexte){
            //Initialisation de la taille de texte
            tailleTexte=intent.getIntExtra("tailleTexte", tailleTexte);
            for(TextView textView : listeTextViews){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
            }
        }

        // When input is resumed and a signature already exists, the screen hands straight back to
        // MoteurPve.demandeEcran without a new capture.
        if(BlockData.bRepriseSaisie && BlockData.signatureContrevenant != null){
            //Retour sur l'écran de signature du contrevenant en cas d'incident lors de l'envoi de la procédure
            MoteurPve.demandeEcran(MoteurPve.SIGNATURE_CONTREVENANT, SignatureContrevenantActivity.this);
        }
    }

    /**
     * Grows the text by one sp and applies it to every view in listeTextViews.
     */
    private void augmenteTailleTexte(){
        tailleTexte++;

        //On applique tailleTexte pour chaque textView
        for(TextView textView : listeTextViews){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
        }
    }

    /**
     * Shrinks the text by one sp and applies it to every view in listeTextViews.
     */
    private void diminueTailleTexte(){
        tailleTexte--;

        //On applique tailleTexte pour chaque textView
        for(TextView textView : listeTextViews){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
        }
    }

    /**
     * Both capture paths call this first, so the rendered page uses 14 sp whatever zoom was set.
     */
    private void defautTailleTexte(){
        tailleTexte = 14;

        //On applique tailleTexte pour chaque textView
        for(TextView textView : listeTextViews){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
        }
    }

    /**
     * Pairs a Path with the Paint used to draw it; instances are kept in SketchSheetView's list.
     */
    private class DrawingClass
    {
        Path DrawingClassPath;
        Paint DrawingClassPaint;

        private Path getPath()
        {
            return DrawingClassPath;
        }

        private void setPath(Path path)
        {
            DrawingClassPath = path;
        }

        private Paint getPaint()
        {
            return DrawingClassPaint;
        }

        private void setPaint(Paint paint) {
            DrawingClassPaint = paint;
        }
    }  // End of Class

    /**
     * Drawing surface added to layoutSignature; it records the finger or stylus path and draws it.
     */
    class SketchSheetView extends View
    {
        private ArrayList<DrawingClass> DrawingClassArrayList = new ArrayList<>();

        public SketchSheetView(Context context)
        {
            super(context);
            // The fixed 690 by 330 size does not depend on the view's own size.
            bitmap = Bitmap.createBitmap(690, 330, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            setDrawingCacheEnabled(true);
            setBackgroundColor(Color.WHITE);
        }

        public boolean onTouchEvent(MotionEvent event)
        {
            // Stops the parent chain, the ScrollView included, from taking the gesture as a
            // scroll, so vertical strokes draw instead of scrolling.
            getParent().requestDisallowInterceptTouchEvent(true);
            DrawingClass pen = new DrawingClass();
            // This draws path into the offscreen bitmap before the current event is added to it.
            // The newest segment reaches the bitmap only on the next event.
            canvas.drawPath(path, paint);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // moveTo starts a new stroke without joining it to the previous one; the
                // zero-length lineTo marks the touch point.
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                path.lineTo(event.getX(), event.getY());

                // Every DrawingClass entry holds the same path and paint objects, so the last
                // entry already holds the whole signature. Entries are only added on ACTION_MOVE.
                pen.setPath(path);
                pen.setPaint(paint);
                DrawingClassArrayList.add(pen);
            }
            invalidate();
            // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
            // this view.
            return true;
        }
        /**
         * Nothing shows until the first ACTION_MOVE adds an entry; from then on each redraw paints
         * the whole shared path, every earlier stroke included.
         */
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (DrawingClassArrayList.size() > 0) {
                canvas.drawPath(DrawingClassArrayList.get(DrawingClassArrayList.size() - 1).getPath(),
                        DrawingClassArrayList.get(DrawingClassArrayList.size() - 1).getPaint());

            }
        }
    }


    /**
     * Holds the view and its content size, read on the UI thread before the task starts, and the
     * view drawn into a bitmap there, on the UI thread that owns it.
     */
    private static class MyTaskParams {
        ScrollView scrollViewTask;
        int width;
        int height;
        Bitmap capture;

        /**
         * Must be built on the UI thread, because the constructor renders the scroll view through
         * PhotoToolkit.loadBitmapFromView.
         */
        MyTaskParams(ScrollView scrollViewTask, int width, int height){
            this.scrollViewTask = scrollViewTask;
            this.width = width;
            this.height = height;
            this.capture = PhotoToolkit.loadBitmapFromView(scrollViewTask, width, height);
        }
    }


    /**
     * Shows a blocking progress dialog, processes the captured bitmap in the background, then
     * hands control to MoteurPve.
     */
    private class TaskTraitementSignature extends AsyncTask<MyTaskParams, Void, Void> {

        private ProgressDialog dialog;
        private AppCompatActivity activiteActuelle;

        public TaskTraitementSignature(AppCompatActivity activity){
            // The application context must be an LVeManager, or this cast fails; the dialog is
            // attached to the activity it reports as current.
            activiteActuelle = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();
            dialog = new ProgressDialog(activiteActuelle);
        }

        @Override
        protected void onPreExecute(){
            this.dialog.setMessage("Enregistrement de la signature en cours ...");
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected Void doInBackground(MyTaskParams... paramsSent){
            // Runs off the UI thread. The view rendered at the full content size is resized with
            // 430 and 1220, turned monochrome, then black and white, and the result is stored in
            // BlockData.signatureContrevenant.
            BlockData.signatureContrevenant = PhotoToolkit.createBlackAndWhite(PhotoToolkit.bmpToMonochrome(PhotoToolkit.resize(
                    paramsSent[0].capture, 430, 1220)));
            // The result goes through BlockData.signatureContrevenant, not the task's return
            // value.
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Dismissed only if still showing, so a dialog already closed is not dismissed again.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Runs on the UI thread after the signature is stored; this is the same call the
            // refusal branch and the resume case make.
            MoteurPve.demandeEcran(MoteurPve.SIGNATURE_CONTREVENANT, SignatureContrevenantActivity.this);
        }
    }


}

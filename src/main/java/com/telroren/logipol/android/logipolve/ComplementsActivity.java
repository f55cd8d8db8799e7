/*
 * Collects optional free text with emoji blocked, stores it trimmed in BlockData.complements, and
 * tells MoteurPve the complements screen is done; text over 200 characters is refused with an
 * error on the field.
 */
package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;

public class ComplementsActivity extends BaseActivityLVe {

    private EditText txtComplements;
    private Button btnPaiement;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complements);

        btnPaiement = findViewById(R.id.btn_paiement);
        txtComplements = findViewById(R.id.txt_complements);

        // Text saved earlier is shown again, so going back to this screen keeps what was typed.
        if (BlockData.complements != null && !BlockData.complements.equals("")) {
            txtComplements.setText(BlockData.complements);
        }
        // setFilters replaces the field's whole filter array, so this emoji filter is the only one
        // in effect.
        txtComplements.setFilters(new InputFilter[]{new EmojiExcludeFilter()});

        btnPaiement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked on trimmed text, so at most 200 characters are accepted.
                // For example, 200 characters plus surrounding spaces are accepted.
                if (txtComplements.getText().toString().trim().length() <= 200) {
                    // Blank text leaves BlockData.complements as it was. Clearing a field that was
                    // filled earlier therefore keeps the old value.
                    if (!txtComplements.getText().toString().trim().equals(""))
                        BlockData.complements = txtComplements.getText().toString().trim();

                    // Control goes back to MoteurPve with COMPLEMENTS as the step just finished,
                    // and it picks the next screen.
                    MoteurPve.demandeEcran(MoteurPve.COMPLEMENTS, ComplementsActivity.this);
                }
                else {
                    txtComplements.setError("La taille du texte dépasse la limite maximale de 200 caractères");
                    txtComplements.requestFocus();
                }
            }
        });

        // Mise en focus automatique sur le champ de saisie
        txtComplements.requestFocus();
    }

    /**
     * Filtre permettant le bloquage des émojis
     */
    private class EmojiExcludeFilter implements InputFilter {
        /**
         * Rejects the whole inserted chunk, by returning an empty string, if any character is a
         * surrogate or an OTHER_SYMBOL. Returning null accepts the input unchanged. For example,
         * pasting "ok😀" drops "ok" as well, because the emoji is a surrogate pair.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int k = start; k < end; k++) {
                int type = Character.getType(source.charAt(k));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }
}

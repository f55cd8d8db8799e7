package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

/**
 * Shows the given drawable at the right of a required field while it is empty (blank text counts
 * as empty), and removes it as soon as something is typed.
 */
public class AlerteText implements TextWatcher
{

    private EditText et;
    private Drawable alerte;

    /**
     * The field's current text is checked at once, so an empty field shows the drawable from the
     * start.
     */
    public AlerteText(Context context, EditText et, int idDrawable)
    {
        this.et = et;
        alerte = ContextCompat.getDrawable(context, idDrawable);
        alerte.setBounds(0, 0, alerte.getIntrinsicWidth(), alerte.getIntrinsicHeight());
        afficheAlerte(et.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        afficheAlerte(editable);
    }

    /**
     * Only the right drawable changes; the others set on the field are kept.
     */
    private void afficheAlerte(CharSequence texte)
    {
        Drawable[] drawables = et.getCompoundDrawables();
        if (texte.toString().trim().length() == 0)
        {
            et.setCompoundDrawables(drawables[0], drawables[1], alerte, drawables[3]);
        } else
        {
            et.setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
        }
    }
}

package com.telroren.logipol.android.logipolve.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;

/**
 * Formats an EditText as JJ/MM/AAAA while the user types, padding the missing digits with the
 * letters of the template.
 */
public class DateWatcher implements TextWatcher
{

    private EditText et;
    private String current = "";
    private String ddmmyyyy = "JJMMAAAA";
    private Calendar cal = Calendar.getInstance();

    public DateWatcher(EditText et)
    {
        this.et = et;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {

        // setText below calls this method again with the text it just wrote; this check, together
        // with current being set first, stops that second call.
        if (!charSequence.toString().equals(current))
        {
            // Keeps only digits: the pattern removes every non-digit and also the dot, which the
            // character class would otherwise keep.
            String clean = charSequence.toString().replaceAll("[^\\d.]|\\.", "");
            String cleanC = current.replaceAll("[^\\d.]|\\.", "");

            int cl = clean.length();
            // Moves the cursor past each slash already typed. For example, 3 digits give 4 and 5
            // digits give 7, so the cursor sits after the digit, not on a slash.
            int sel = cl;
            for (int i = 2; i <= cl && i < 6; i += 2)
            {
                sel++;
            }
            //Fix for pressing delete next to a forward slash
            if (clean.equals(cleanC)) sel--;

            if (clean.length() < 8)
            {
                // Pads to 8 characters from the template, e.g. "1203" becomes "1203AAAA" and later
                // "12/03/AAAA".
                clean = clean + ddmmyyyy.substring(clean.length());
            } else
            {
                //This part makes sure that when we finish entering numbers
                //the date is correct, fixing it otherwise
                int jour = Integer.parseInt(clean.substring(0, 2));
                int mon = Integer.parseInt(clean.substring(2, 4));
                int year = Integer.parseInt(clean.substring(4, 8));

                boolean correctionNeeded = false;

                if (mon < 1 || mon > 12)
                {
                    correctionNeeded = true;
                }
                // Clamps the month to 1..12; Calendar months are zero-based, hence mon-1 below.
                mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                // Day 1 first, so that today's day (30 or 31) cannot roll a short month over
                // into the next one.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, mon-1);

                if (year < 1900 || year > 2100)
                {
                    correctionNeeded = true;
                }
                year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                cal.set(Calendar.YEAR, year);
                // ^ first set year for the line below to work correctly
                //with leap years - otherwise, date e.g. 29/02/2012
                //would be automatically corrected to 28/02/2012

                if(jour > cal.getActualMaximum(Calendar.DATE)) {
                    correctionNeeded = true;
                }
                // Clamps the day to the length of that month and year; the year must already be
                // set, as noted above.
                jour = (jour > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : jour;
                if(correctionNeeded) {
                    et.setError("Votre date a été modifiée automatiquement car incorrecte");
                }
                // The year is clamped to 1900..2100, so it always has 4 digits and the result is
                // exactly 8 digits, e.g. 31/02/2023 becomes "28022023".
                clean = String.format("%02d%02d%02d", jour, mon, year);
            }

            // Always gives 10 characters: 2 + "/" + 2 + "/" + 4.
            clean = String.format("%s/%s/%s", clean.substring(0, 2),
                    clean.substring(2, 4),
                    clean.substring(4, 8));

            sel = sel < 0 ? 0 : sel;
            // Must be set before setText so the call that setText triggers sees equal text and
            // returns.
            current = clean;
            et.setText(current);
            // The cursor is clamped to the new text length, because sel can pass 10 when digits
            // are typed past the end.
            et.setSelection(sel < current.length() ? sel : current.length());
        }
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }
}

package com.telroren.logipol.android.logipolve.util;

import android.widget.EditText;

import java.util.Calendar;

/**
 * Date-time twin of DateWatcher: formats an EditText as JJ/MM/AAAA HH:MM while the user types,
 * padding the missing digits with the letters of the template. A complete entry gives
 * dd/MM/yyyy HH:mm (Constants.DATE_TIME_FORMAT), and a value already in that format passed to
 * setText is kept as it is.
 */
public class DateTimeWatcher extends DateWatcher
{

    private EditText et;
    private String current = "";
    private String ddmmyyyyhhmm = "JJMMAAAAHHMM";
    private Calendar cal = Calendar.getInstance();

    public DateTimeWatcher(EditText et)
    {
        super(et);
        this.et = et;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {

        // As in DateWatcher, current is set before setText so the call setText triggers returns
        // here.
        if (!charSequence.toString().equals(current))
        {
            // Keeps only digits.
            String clean = charSequence.toString().replaceAll("[^\\d.]|\\.", "");
            String cleanC = current.replaceAll("[^\\d.]|\\.", "");

            int cl = clean.length();
            // Moves the cursor past each separator already typed: the two slashes after 2 and 4
            // digits, the space after 8 and the colon after 10.
            int sel = cl;
            for (int i = 2; i <= cl && i < 12; i += 2)
            {
                if (i != 6)
                {
                    sel++;
                }
            }
            //Fix for pressing delete next to a separator
            if (clean.equals(cleanC)) sel--;

            if (clean.length() < 12)
            {
                // Pads to 12 characters from the template, e.g. "120320" becomes
                // "120320AAHHMM" and later "12/03/20AA HH:MM".
                clean = clean + ddmmyyyyhhmm.substring(clean.length());
            } else
            {
                // Same corrections as DateWatcher for the date, plus the hour (0..23) and the
                // minutes (0..59).
                int jour = Integer.parseInt(clean.substring(0, 2));
                int mon = Integer.parseInt(clean.substring(2, 4));
                int year = Integer.parseInt(clean.substring(4, 8));
                int heure = Integer.parseInt(clean.substring(8, 10));
                int minute = Integer.parseInt(clean.substring(10, 12));

                boolean correctionNeeded = false;

                if (mon < 1 || mon > 12)
                {
                    correctionNeeded = true;
                }
                mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                cal.set(Calendar.MONTH, mon-1);

                if (year < 1900 || year > 2100)
                {
                    correctionNeeded = true;
                }
                year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                cal.set(Calendar.YEAR, year);
                // The year is set before reading the month length, for leap years.

                if(jour > cal.getActualMaximum(Calendar.DATE)) {
                    correctionNeeded = true;
                }
                jour = (jour > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : jour;

                if (heure > 23)
                {
                    correctionNeeded = true;
                    heure = 23;
                }
                if (minute > 59)
                {
                    correctionNeeded = true;
                    minute = 59;
                }
                if(correctionNeeded) {
                    et.setError("Votre date a été modifiée automatiquement car incorrecte");
                }
                // Exactly 12 digits, e.g. 31/02/2023 25:70 becomes "280220232359".
                clean = String.format("%02d%02d%04d%02d%02d", jour, mon, year, heure, minute);
            }

            // Always gives 16 characters: "dd/MM/yyyy HH:mm".
            clean = String.format("%s/%s/%s %s:%s", clean.substring(0, 2),
                    clean.substring(2, 4),
                    clean.substring(4, 8),
                    clean.substring(8, 10),
                    clean.substring(10, 12));

            sel = sel < 0 ? 0 : sel;
            current = clean;
            et.setText(current);
            // The cursor is clamped to the new text length.
            et.setSelection(sel < current.length() ? sel : current.length());
        }
    }
}

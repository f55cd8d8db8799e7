package com.telroren.logipol.android.logipolve.util;

import android.app.Activity;
import android.widget.EditText;

/**
 * DateTimeWatcher for the date of the constatation (ConstatationInfActivity): same JJ/MM/AAAA
 * HH:MM mask and the same corrections. The activity is part of the caller's signature only;
 * nothing in the code says what it was used for, so it is not kept.
 */
public class DateTimeWatcherConstatation extends DateTimeWatcher
{

    public DateTimeWatcherConstatation(EditText et, Activity activity)
    {
        super(et);
    }
}

/*
 * Subclass of the AndroidX FileProvider that adds no behaviour, giving the provider its own class
 * name.
 */
package com.telroren.logipol.android.logipolve.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}

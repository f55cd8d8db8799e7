/*
 * Any element of the draggable list only has to supply its label through getLibelle.
 */
package com.telroren.logipol.android.util.draggableRecyclerView;

public interface RecyclerViewItem {
    String getLibelle();
}

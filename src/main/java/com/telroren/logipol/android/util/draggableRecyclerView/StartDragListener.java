package com.telroren.logipol.android.util.draggableRecyclerView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Ce que RecyclerViewAdapter demande à l'écran qui affiche la liste.
 */
public interface StartDragListener {

    /**
     * La poignée d'une ligne a été touchée : le déplacement de cette ligne commence.
     */
    void requestDrag(RecyclerView.ViewHolder viewHolder);

    /**
     * Un déplacement vient de se terminer.
     */
    void itemMoved();

    /**
     * Une ligne a été cliquée.
     */
    void itemClicked(int position);
}

/*
 * Shows a list of RecyclerViewItem labels as draggable rows and passes drag and click events to a
 * StartDragListener. Touching a row's handle icon asks the listener to start a drag. onRowMoved,
 * onRowSelected and onRowClear, the ItemMoveCallback.ItemTouchHelperContract methods, reorder the
 * backing list in place, tint the dragged row and reset it, and onRowClear also reports itemMoved.
 * The constructor keeps the caller's list by reference, so a reorder here also reorders that list.
 */
package com.telroren.logipol.android.util.draggableRecyclerView;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.R;

import java.util.ArrayList;
import java.util.Collections;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> implements ItemMoveCallback.ItemTouchHelperContract{

    private ArrayList<RecyclerViewItem> data;
    private final StartDragListener mStartDragListener;

    public RecyclerViewAdapter(ArrayList<RecyclerViewItem> dataList,StartDragListener dragListener) {
        mStartDragListener = dragListener;
        data = dataList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View customView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_row,parent,false);
        return new MyViewHolder(customView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        holder.mTitle.setText(data.get(position).getLibelle());
            // A row labelled exactly "Favoris" gets a hidden handle whose listener does nothing,
            // so it cannot start a drag.
            if (data.get(position).getLibelle().equals("Favoris")) {
                holder.imageView.setVisibility(View.INVISIBLE);
                // Both branches set a listener because holders are recycled; otherwise a reused
                // holder could keep the drag listener of the row it showed before.
                holder.imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            mStartDragListener.requestDrag(holder);
                        }
                        // Returning false leaves the touch unconsumed, so other handlers still
                        // receive it.
                        return false;
                    }
                });
            }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        if(toPosition == 0){ //L'item ne peut pas passer devant le premier
            return;
        }
        // Adjacent swaps shift the rows in between by one place: a move from 1 to 3 swaps (1,2)
        // then (2,3), so the item lands at 3 and the items that were at 2 and 3 move up to 1 and
        // 2.
        if(fromPosition < toPosition){
            for(int i = fromPosition; i < toPosition; i++){
                Collections.swap(data, i, i + 1);
            }
        }else{
            for(int i = fromPosition; i > toPosition; i--){
                Collections.swap(data, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {
        myViewHolder.rowView.setBackgroundColor(ContextCompat.getColor(myViewHolder.rowView.getContext(),R.color.bleuClair));
        // Alpha 128 of 255 makes the tint just set half transparent.
        myViewHolder.rowView.getBackground().setAlpha(128);
    }

    @Override
    public void onRowClear(MyViewHolder myViewHolder) {
        myViewHolder.rowView.setBackgroundColor(ContextCompat.getColor(myViewHolder.rowView.getContext(),R.color.defaut_android_background));
        mStartDragListener.itemMoved();
    }

    public RecyclerViewItem getItem(int position){
        return data.get(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        private TextView mTitle;
        ImageView imageView;

        public MyViewHolder(View itemView) {
            super(itemView);
            rowView=itemView;
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the holder
                    // has no current position, and that value is passed on as it is.
                    mStartDragListener.itemClicked(getAdapterPosition());
                }
            });
            mTitle = itemView.findViewById(R.id.txtTitle);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }
}

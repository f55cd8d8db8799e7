package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.objets.Arrete;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter de la liste des arrêtés locaux. Each row shows "reference / type" and, below, the
 * libelle.
 */
public class ArreteAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List<Arrete> listeArretes = null;
    private ArrayList<Arrete> arraylistArretes;

    /**
     * As in ListViewNatinfAdapter, listeArretes is the list shown and is changed in place by
     * filter, so the caller's list changes too. arraylistArretes is a full copy that filter always
     * reads from.
     */
    public ArreteAdapter(Context context, List<Arrete> listeArretes)
    {
        this.listeArretes = listeArretes;
        inflater = LayoutInflater.from(context);
        this.arraylistArretes = new ArrayList<Arrete>();
        this.arraylistArretes.addAll(listeArretes);
    }

    private class ViewHolder
    {
        TextView reference;
        TextView libelle;
    }

    @Override
    public int getCount()
    {
        return listeArretes.size();
    }

    @Override
    public Arrete getItem(int position)
    {
        return listeArretes.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        final ViewHolder holder;
        final Arrete arrete = listeArretes.get(position);

        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            holder.reference = view.findViewById(android.R.id.text1);
            holder.libelle = view.findViewById(android.R.id.text2);
            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        holder.reference.setText(arrete.getRef() + " / " + arrete.getType().getLibelle());
        holder.libelle.setText(arrete.getLibelle());

        return view;
    }

    // Filtre de recherche en fonction de la saisie utilisateur
    public void filter(String charText)
    {
        // The caller strips the accents of the text typed, so they are stripped from the fields
        // too before comparing. Matching ignores case.
        charText = charText.toLowerCase();
        listeArretes.clear();
        if (charText.length() == 0)
        {
            // On affiche tous les arrêtés
            listeArretes.addAll(arraylistArretes);
        } else
        {
            // Autofiltrage sur la référence, le libellé et le type de l'arrêté
            for (Arrete a : arraylistArretes)
            {
                if (PveToolkit.enleveAccents(a.getRef()).toLowerCase().contains(charText))
                {
                    listeArretes.add(a);
                } else if (PveToolkit.enleveAccents(a.getLibelle()).toLowerCase().contains(charText))
                {
                    listeArretes.add(a);
                } else if (PveToolkit.enleveAccents(a.getType().getLibelle()).toLowerCase().contains(charText))
                {
                    listeArretes.add(a);
                }
            }
        }
        // On rafraichit la données passées à la liste
        notifyDataSetChanged();
    }
}

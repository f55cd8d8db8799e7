/*
 * Shows Natinf items as "code / libelle" rows, each with a star button that toggles the favourite,
 * and filters them by typed text. The constructor keeps the caller's list as the displayed list
 * and takes a separate ArrayList copy as the full set. filter clears the displayed list and
 * refills it from that copy, so the caller's list is changed in place. getView reuses row views
 * through a ViewHolder stored as the view's tag and asks PveToolkit for the favourite state on
 * every bind.
 */
package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.objets.Natinf;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter de la liste deroulante des natinfs
 */
public class ListViewNatinfAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * The list given to the constructor; getCount, getItem and getView read it, and filter
     * rewrites it.
     */
    private List<Natinf> listeNatinf = null;
    /**
     * Full copy taken at construction; filter always rebuilds from it, so items hidden by one
     * search come back with the next.
     */
    private ArrayList<Natinf> arraylistNatinfs;

    public ListViewNatinfAdapter(Context context, List<Natinf> listeNatinf)
    {
        mContext = context;
        this.listeNatinf = listeNatinf;
        inflater = LayoutInflater.from(mContext);
        this.arraylistNatinfs = new ArrayList<Natinf>();
        this.arraylistNatinfs.addAll(listeNatinf);
    }

    /**
     * Cached on each row view through its tag; natinfFavorite mirrors the star currently shown,
     * and the click listener reads and flips it.
     */
    private class ViewHolder
    {
        TextView name;
        ImageButton btnFavoris;
        boolean natinfFavorite;
    }

    @Override
    public int getCount()
    {
        return listeNatinf.size();
    }

    @Override
    public Natinf getItem(int position)
    {
        return listeNatinf.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an item's id changes after filtering.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        final ViewHolder holder;

        final Natinf natinf = listeNatinf.get(position);

        // A null view means a new row; otherwise the recycled view's holder is reused and only its
        // contents are rebound below.
        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_view_items, null);

            // Favoris
            holder.btnFavoris = view.findViewById(R.id.btn_favoris);

            // Natinf
            holder.name = view.findViewById(R.id.name);

            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        // Infos de favoris
        holder.natinfFavorite = PveToolkit.isNatinfFavorite(natinf.getCodeNatinf());
        // The state is fetched again on every bind because a recycled holder may still carry the
        // previous item's flag.
        if (holder.natinfFavorite)
        {
            holder.btnFavoris.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.star_yellow));
        } else
        {
            holder.btnFavoris.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.star_gray));
        }

        // Bascule du favori au clic sur le bouton
        holder.btnFavoris.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener is replaced on each bind, so it acts on the natinf captured for
                // this position. It passes PveToolkit the state from before the click, then
                // updates the flag and the star locally without calling notifyDataSetChanged.
                if (holder.natinfFavorite)
                {
                    // On retire le favoris
                    PveToolkit.updateNatinfFavorite(natinf.getCodeNatinf(), true);
                    holder.natinfFavorite = false;
                    holder.btnFavoris.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.star_gray));
                } else
                {
                    // On ajoute le favoris
                    PveToolkit.updateNatinfFavorite(natinf.getCodeNatinf(), false);
                    holder.natinfFavorite = true;
                    holder.btnFavoris.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.star_yellow));
                }
            }
        });

        // On défini les valeurs à afficher dans le champs du natinf
        holder.name.setText(natinf.getCodeNatinf() + " / " + natinf.getLibelleNatinf());

        // The same row view, filled for this position, goes back to the list for display or later
        // recycling.
        return view;
    }

    // Filtre de recherche en fonction de la saisie utilisateur
    public void filter(String charText)
    {
        // Lowercasing both the query and each field makes the match ignore case.
        charText = charText.toLowerCase();
        listeNatinf.clear();
        // Empty text restores every item in its original order.
        if (charText.length() == 0)
        {
            // On affiche les natinfs
            listeNatinf.addAll(arraylistNatinfs);
        } else
        {
            // Autofiltrage sur la description du natinf et sur les mots clés
            for (Natinf n : arraylistNatinfs)
            {
                // Fields are tried in turn: libelle, then code, then keywords. The else-if chain
                // adds each natinf at most once even when several fields match. The code is
                // matched as text, so typing "12" keeps any code containing "12".
                if (n.getLibelleNatinf().toLowerCase().contains(charText))
                {
                    listeNatinf.add(n);
                } else if (String.valueOf(n.getCodeNatinf()).toLowerCase().contains(charText))
                {
                    listeNatinf.add(n);
                } else if (n.getMotsClesRecherche() != null && n.getMotsClesRecherche().toLowerCase().contains(charText))
                {
                    listeNatinf.add(n);
                }
            }
        }
        // On rafraichit la données passées à la liste
        notifyDataSetChanged();
    }
}

/*
 * Stores reference lists as JSON files named "<nomListe>.dat" in DIR_COMMUN, each wrapped as
 * {"liste": [...], "ts": ...}, and reads them back. The object returned by getListe(String) is
 * meant to be passed to the typed parsers, which turn its "liste" array into lists of Item, Ville,
 * Arrete, Agent, Controle or a map of street items. Errors are printed and swallowed. A bad entry
 * is skipped. A read failure yields an empty object, which every parser except getListeRues maps
 * to null.
 */
package com.telroren.logipol.android.logipolve.traitement;

import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Arrete;
import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationsListes {

	/**
	 * Enregistrer une liste sous format JSON dans un objet JSON auquel est rajouté un timestamp
	 * @param liste La liste à sérialiser
	 * @param ts Le timestamp
	 * @param nomListe Le nom de la liste (villes, marques, mef...)
	 */
	public static void saveListe(JSONArray liste, long ts, String nomListe) {

		try {
			// For example, saveListe(array, 42, "villes") writes {"liste": array, "ts": 42} to
			// DIR_COMMUN/villes.dat.
			JSONObject objet = new JSONObject();
			objet.put("liste", liste);
			objet.put("ts", ts);
			FileUtil.serializeJSON(new File(Constants.DIR_COMMUN, nomListe + ".dat"), objet);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Récupérer une liste sérialisée dans un fichier
	 * @param nomListe
	 * @return
	 */
	public static JSONObject getListe(String nomListe) {
		// Starts empty so that a read failure returns an empty object rather than null; the
		// parsers then return null for it.
		JSONObject objetJSON = new JSONObject();
		File fichier = new File(Constants.DIR_COMMUN, nomListe + ".dat");
		try {
			objetJSON = FileUtil.deserializeJSON(fichier);
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}

		return objetJSON;
	}


	/**
	 * getListe : convertir un objet JSON en liste d'items d'une liste déroulante
	 * @param objet Json
	 * @param champLibelle Le libellé des items
	 * @param typeListe Nom de la liste à sauvegarder (marques...)
	 * @return
	 */
	public static List<Item> getListe(JSONObject objet, String champLibelle,
									  String typeListe) {
		// Null or empty input gives null, not an empty list, so callers must check for null.
		if (objet == null || objet.length() == 0) {
			return null;
		}
		List<Item> liste = new Vector<Item>();
		// A non-empty object is expected to hold a "liste" array; optJSONArray returns null when
		// that key is absent.
		JSONArray jArrayListe = objet.optJSONArray("liste");

		for (int i = 0; i < jArrayListe.length(); i++) {

			// The try is per element, so an entry that is not a JSON object is printed and skipped
			// while the others are still read.
			try {
				JSONObject jObjet = jArrayListe.getJSONObject(i);
				// Only "marques" labels are uppercased. This matters for the sort below:
				// String.compareTo puts "BMW" before "audi" because 'B' (66) is less than 'a'
				// (97), but after uppercasing "AUDI" comes first.
				liste.add(typeListe.equals("marques") ?
						new Item(jObjet.optString("id"), jObjet.optString(champLibelle).toUpperCase()) :
						new Item(jObjet.optString("id"), jObjet.optString(champLibelle)));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		if (liste.size() > 0) {
			// Ordinal, case-sensitive sort by label. Accented letters sort after unaccented ones.
			Collections.sort(liste, new Comparator<Item>() {

				@Override
				public int compare(Item e1, Item e2) {
					return e1.getLibelle().compareTo(e2.getLibelle());
				}
			});
		}

		return liste;
	}

	public static List<Ville> getListeVilles(JSONObject objet) {
		if (objet == null || objet.length() == 0) {
			return null;
		}
		List<Ville> liste = new Vector<Ville>();
		JSONArray jArrayListe = objet.optJSONArray("liste");
		for (int i = 0; i < jArrayListe.length(); i++) {

			try {
				JSONObject jObjet = jArrayListe.getJSONObject(i);
				// Fields missing from the JSON become empty strings through optString.
				liste.add(i, new Ville(jObjet.optString("id"),
						jObjet.optString("nom"),
						jObjet.optString("codePostal"),
						jObjet.optString("codeInsee")));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		if (liste.size() > 0) {
			Collections.sort(liste, new Comparator<Ville>() {

				@Override
				public int compare(Ville v1, Ville v2) {
					return v1.getLibelle().compareTo(v2.getLibelle());
				}
			});
		}

		return liste;
	}

	public static List<Arrete> getListeArretes(JSONObject objet) {
		if (objet == null || objet.length() == 0) {
			return null;
		}
		List<Arrete> liste = new Vector<Arrete>();
		JSONArray jArrayListe = objet.optJSONArray("liste");
		for (int i = 0; i < jArrayListe.length(); i++) {

			Item item = null;
			try {

				JSONObject jObjet = jArrayListe.getJSONObject(i);

				// "rues" is an optional array of plain strings. If it is missing or empty, the
				// arrêté gets an empty street list.
				JSONArray jRues = jObjet.optJSONArray("rues");
				ArrayList<String> rues = new ArrayList<String>();
				if (jRues != null && jRues.length() != 0) {
					for (int j = 0; j < jRues.length(); j++) {
						rues.add(jRues.optString(j));
					}
				}

				// The type code maps 1 to PREFECTORAL and 2 to CONSEIL_GENERAL. Any other value
				// gives MUNICIPAL, including a missing "type", because optInt then returns 0.
				if (jObjet.optInt("type") == 1) {
					item = new Item("PREFECTORAL", "Préfectoral");
				} else if (jObjet.optInt("type") == 2) {
					item = new Item("CONSEIL_GENERAL", "Conseil général");
				} else {
					item = new Item("MUNICIPAL", "Municipal");
				}

				liste.add(i, new Arrete(
						jObjet.optString("id"),
						jObjet.optString("libelle"),
						DateUtil.toDate(jObjet.optString("debut")),
						DateUtil.toDate(jObjet.optString("fin")),
						jObjet.optString("ref"),
						item,
						rues));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Arrêtés are not sorted; they stay in JSON order.
		return liste;
	}

	public static List<Agent> getListeAgents(JSONObject objet) {
		if (objet == null || objet.length() == 0) {
			return null;
		}
		List<Agent> liste = new Vector<Agent>();
		JSONArray jArrayListe = objet.optJSONArray("liste");
		for (int i = 0; i < jArrayListe.length(); i++) {

			try {
				JSONObject jObjet = jArrayListe.getJSONObject(i);
				// Every field is trimmed, and the matricule is also uppercased, so " ab12 "
				// becomes "AB12".
				liste.add(i, new Agent(
						jObjet.optString("uid").trim(),
						jObjet.optString("qualification").trim(),
						jObjet.optString("matricule").trim().toUpperCase(),
						jObjet.optString("nc").trim(),
						jObjet.optString("nom").trim(),
						jObjet.optString("prenom").trim()));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		if (liste.size() > 0) {
			// Agents are ordered by nc, not by name.
			Collections.sort(liste, new Comparator<Agent>() {

				@Override
				public int compare(Agent a1, Agent a2) {
					return a1.getNc().compareTo(a2.getNc());
				}
			});
		}

		return liste;
	}

	public static List<Controle> getListeControles(JSONObject objet) {
		if (objet == null || objet.length() == 0) {
			return null;
		}
		List<Controle> liste = new Vector<Controle>();
		JSONArray jArrayListe = objet.optJSONArray("liste");
		for (int i = 0; i < jArrayListe.length(); i++) {

			try {
				JSONObject jObjet = jArrayListe.getJSONObject(i);
				// The arguments follow the Controle constructor's order: debut, ref, libelle,
				// marque, fin, id, utilisation, type.
				liste.add(i,
						new Controle(DateUtil.toDate(jObjet.optString("debut")),
                                jObjet.optString("ref"),
                                jObjet.optString("libelle"),
                                jObjet.optString("marque"),
                                DateUtil.toDate(jObjet.optString("fin")),
                                jObjet.optString("id"),
                                jObjet.optString("utilisation"),
                                jObjet.optString("type")));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Controls are returned unsorted, in JSON order.
		return liste;
	}
	
	
	
	/**
	 * Unlike the other parsers, this one has no null or empty check. It returns a map from each
	 * entry's id to that entry's sorted street items.
	 */
	public static Hashtable<String, List<Item>> getListeRues(JSONObject objet) {
		JSONArray jArrayListe = objet.optJSONArray("liste");
		Hashtable<String, List<Item>> mListeRues = new Hashtable<String, List<Item>>();
		
		for (int i = 0; i < jArrayListe.length(); i++) {
			try {
				JSONObject jObjet = jArrayListe.getJSONObject(i);
				
				 List<Item> listeRues = new ArrayList<Item>();
				 // The id is mapped before "rues" is read. If "rues" is missing, getJSONArray
				 // throws after the put, leaving that id with an empty list. A missing "id" skips
				 // the entry. A duplicate id replaces the earlier list.
				 mListeRues.put(jObjet.getString("id"), listeRues);
				 
				 JSONArray rues = jObjet.getJSONArray("rues");
					for(int j=0; j<rues.length(); j++){
						JSONObject jRue = rues.getJSONObject(j);
						// Streets here are objects with id and libelle, whereas arrêté streets are
						// plain strings.
						listeRues.add(new Item(jRue.optString("id"),
								jRue.optString("libelle")));
					}
					
					if (listeRues.size() > 0) {
						Collections.sort(listeRues, new Comparator<Item>() {

							@Override
							public int compare(Item r1, Item r2) {
								return r1.getLibelle().compareTo(r2.getLibelle());
							}
						});
					}
										
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return mListeRues;
	}


}

/*
 * Shows a four-cell grid of photo slots for the current entry, letting the user capture up to four
 * photos and delete them. A capture goes through Constants.apn into a temporary file. When the
 * camera result comes back, TaskTraitementPhoto converts it into photo_pve_N.png plus a text
 * encoding in photo_pve_code_N.txt, where N is compteurPhoto. affichePhotos then rereads slots 0
 * to 3 from DIR_TEMP, renames them so the present photos take consecutive indices, and rebuilds
 * the grid. The photo count and the grid view are shared with other code through
 * BlockData.compteurPhoto and BlockData.gridView.
 */
package com.telroren.logipol.android.logipolve;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.LVeManager;
import com.telroren.logipol.android.logipolve.util.ConvertirPhoto;
import com.telroren.logipol.android.logipolve.util.ExpendableGridview;
import com.telroren.logipol.android.logipolve.util.MyAdapter;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.util.AppareilPhoto;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PrendrePhotoActivity extends BaseActivityLVe {

	private Button btnValider;

	/**
	 * Number of photos currently stored, which is also the index N used for the next photo_pve_N
	 * file; affichePhotos recomputes it from the files on disk.
	 */
	private int compteurPhoto = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prendre_photo);

		btnValider = findViewById(R.id.btn_valider_photos);
		
		final ExpendableGridview gridView = findViewById(R.id.gridview);
		// The grid is published in BlockData, and affichePhotos works through this reference, so
		// it must be set before that method runs.
		BlockData.gridView = gridView;
		
		// When resuming an entry, start from the saved count; affichePhotos below then replaces it
		// with the number of files actually found.
		if (BlockData.bRepriseSaisie)
			compteurPhoto = BlockData.compteurPhoto;

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// Items are built with taken photos first, in the same order as their file
				// indices, so the position of a taken photo is also the N of its files.
				MyAdapter.Item celluleClicked = (MyAdapter.Item) gridView.getAdapter().getItem(position);

				// Une fois une photo prise, un clic sur celle-ci propose de la
				// supprimer
				if (celluleClicked.photoPrise) {
					alerte(position);
				} else {
					// A new capture starts only while the shared count is at most 4; otherwise a
					// red snackbar reports the four-photo limit.
					if (BlockData.compteurPhoto <= 4)
						prendrePhotoAndroid();
					else
						PveToolkit.afficheTopSnackbar(PrendrePhotoActivity.this,
								"Le nombre de photos est limité à 4", Snackbar.LENGTH_SHORT,
								R.color.rouge);
				}
			}
		});

		// Four placeholder cells showing the default image, replaced right away by affichePhotos
		// if photos already exist.
		ArrayList<MyAdapter.Item> items = new ArrayList<>();
		Bitmap bMap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
				R.drawable.default_web);

		items.add(new MyAdapter.Item(false, bMap));
		items.add(new MyAdapter.Item(false, bMap));
		items.add(new MyAdapter.Item(false, bMap));
		items.add(new MyAdapter.Item(false, bMap));

		BlockData.gridView.setAdapter(new MyAdapter(this, items));
		BlockData.gridView.setExpanded(true);

		BlockData.gridView.invalidateViews();
		affichePhotos();

		// Validation only closes the screen; the photo files stay in DIR_TEMP.
		btnValider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK starts processing of the captured file; a cancelled
		// or other result leaves the slots unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			new TaskTraitementPhoto(this).execute();		
		} 
	}

	public void prendrePhotoAndroid() {
		AppareilPhoto apn = Constants.apn;
		// If the camera is not available, the click does nothing.
		if (apn.estDisponible()) {
			apn.prendrePhoto(Constants.DIR_TEMP + "/photo_pve.png", this);
		}
	}

	/**
	 * Decodes slots 0 to 3 and renames each photo found, with its code file, to the next index
	 * cpt, closing gaps. Example: after deleting slot 1 with slots 0, 2 and 3 present, slot 0
	 * keeps index 0, slot 2 becomes 1 and slot 3 becomes 2, so compteurPhoto becomes 3 and the
	 * next capture is written as photo_pve_3. A slot whose image cannot be decoded is skipped and
	 * not renamed.
	 */
	public void affichePhotos() {
		File photo0, code0, photo1, code1, photo2, code2, photo3, code3;
		File photoRenommee, codeRenommee;
		photo0 = new File(Constants.DIR_TEMP + "/photo_pve_0.png");
		code0 = new File(Constants.DIR_TEMP + "/photo_pve_code_0.txt");
		
		photo1 = new File(Constants.DIR_TEMP + "/photo_pve_1.png");
		code1 = new File(Constants.DIR_TEMP + "/photo_pve_code_1.txt");
		
		photo2 = new File(Constants.DIR_TEMP + "/photo_pve_2.png");
		code2 = new File(Constants.DIR_TEMP + "/photo_pve_code_2.txt");
		
		photo3 = new File(Constants.DIR_TEMP + "/photo_pve_3.png");
		code3 = new File(Constants.DIR_TEMP + "/photo_pve_code_3.txt");
		
		// The first target is photo_pve_0 itself, because a present slot 0 is already at index cpt
		// 0.
		photoRenommee = new File(Constants.DIR_TEMP + "/photo_pve_0.png");
		codeRenommee = new File(Constants.DIR_TEMP + "/photo_pve_code_0.txt");

		Bitmap bmpPhoto0 = BitmapFactory.decodeFile(Constants.DIR_TEMP + "/photo_pve_0.png");
		Bitmap bmpPhoto1 = BitmapFactory.decodeFile(Constants.DIR_TEMP + "/photo_pve_1.png");
		Bitmap bmpPhoto2 = BitmapFactory.decodeFile(Constants.DIR_TEMP + "/photo_pve_2.png");
		Bitmap bmpPhoto3 = BitmapFactory.decodeFile(Constants.DIR_TEMP + "/photo_pve_3.png");

		Bitmap bMap = BitmapFactory.decodeResource(getApplicationContext().getResources(),
				R.drawable.default_web);

		ArrayList<MyAdapter.Item> items = new ArrayList<>();

		int cpt = 0;
		if (bmpPhoto0 != null) {
			items.add(new MyAdapter.Item(true, bmpPhoto0));
			
			photo0.renameTo(photoRenommee);
			code0.renameTo(codeRenommee);
			
			cpt++;
		}
			
		if (bmpPhoto1 != null){
			items.add(new MyAdapter.Item(true, bmpPhoto1));
			
			photoRenommee = new File(Constants.DIR_TEMP + "/photo_pve_" + cpt + ".png");
			codeRenommee = new File(Constants.DIR_TEMP + "/photo_pve_code_" + cpt + ".txt");
			
			photo1.renameTo(photoRenommee);
			code1.renameTo(codeRenommee);
						
			cpt++;
		}
		if (bmpPhoto2 != null) {
			items.add(new MyAdapter.Item(true, bmpPhoto2));
			
			photoRenommee = new File(Constants.DIR_TEMP + "/photo_pve_" + cpt + ".png");
			codeRenommee = new File(Constants.DIR_TEMP + "/photo_pve_code_" + cpt + ".txt");
			
			photo2.renameTo(photoRenommee);
			code2.renameTo(codeRenommee);
			
			cpt++;
		}
		if (bmpPhoto3 != null) {
			items.add(new MyAdapter.Item(true, bmpPhoto3));
			
			photoRenommee = new File(Constants.DIR_TEMP + "/photo_pve_" + cpt + ".png");
			codeRenommee = new File(Constants.DIR_TEMP + "/photo_pve_code_" + cpt + ".txt");
			
			photo3.renameTo(photoRenommee);
			code3.renameTo(codeRenommee);
		}

		// The count equals the photos found, from 0 to 4.
		compteurPhoto = items.size();
		
		if (compteurPhoto < 0)
			compteurPhoto = 0;

		// Pad with placeholder cells so the grid always shows four cells.
		if (items.size() < 4) {
			int nbPhotos = items.size();
			for (int i = nbPhotos; i < 4; i++) {
				items.add(new MyAdapter.Item(false, bMap));
			}
		}
				
		BlockData.gridView.setAdapter(new MyAdapter(this, items));
		BlockData.gridView.setExpanded(true);
		BlockData.gridView.invalidateViews();
		// Keeps the shared count in step, so the click limit and the next capture index match the
		// files.
		BlockData.compteurPhoto = compteurPhoto;
	}

	/**
	 * Deletes both files of the slot at position, then affichePhotos shifts the remaining photos
	 * down to fill the gap.
	 */
	public void supprimePhoto(int position) {
		File photo = new File(Constants.DIR_TEMP + "/photo_pve_" + position + ".png");
		File code = new File(Constants.DIR_TEMP + "/photo_pve_code_" + position + ".txt");

		photo.delete();
		code.delete();

		affichePhotos();
	}

	/**
	 * Asks for confirmation; only "Oui" deletes, and "Non" just closes the dialog.
	 */
	public void alerte(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Voulez vous vraiment supprimer cette photo ?").setCancelable(true)
				.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						supprimePhoto(position);
					}
				}).setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Saves a fresh capture as the next numbered photo and its encoded text, with a non-cancelable
	 * progress dialog shown while it runs.
	 */
	private class TaskTraitementPhoto extends AsyncTask<Void, Void, Void> {

		private AppCompatActivity activiteActuelle;
		private ProgressDialog dialog;

		public TaskTraitementPhoto(AppCompatActivity activite) {
			// The dialog is attached to the activity that LVeManager reports as current rather
			// than to the one passed in.
			activiteActuelle = ((LVeManager) activite.getApplicationContext()).getCurrentActivity();
			dialog = new ProgressDialog(activiteActuelle);
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Enregistrement de la photo en cours ...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(Void... args) {

			ConvertirPhoto photo = new ConvertirPhoto();
			// Converts the raw capture into slot compteurPhoto; the encoded text is then read from
			// that converted file.
			photo.convertPhoto(new File(Constants.DIR_TEMP + "/photo_pve.png"), new File(
					Constants.DIR_TEMP + "/photo_pve_" + compteurPhoto + ".png"));
			File fAffiche = new File(Constants.DIR_TEMP + "/photo_pve_" + compteurPhoto
					+ ".png");

			OutputStream out = null;
			File fSortie;
			fSortie = new File(Constants.DIR_TEMP + "/photo_pve_code_" + compteurPhoto
					+ ".txt");

			try {
				out = new FileOutputStream(fSortie);
				out.write(photo.encodePhoto(fAffiche).getBytes());
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Runs on the background thread and moves both the local and the shared count past the
			// slot just written.
			compteurPhoto++;
			BlockData.compteurPhoto = compteurPhoto;

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
			
			PveToolkit.afficheTopSnackbar(PrendrePhotoActivity.this, "La photo a été correctement enregistrée", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
			// Refreshes from disk, which also recomputes the count from the files present.
			affichePhotos();
		}

	}

}

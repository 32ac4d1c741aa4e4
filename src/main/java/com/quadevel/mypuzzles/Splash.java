/*
 * Start screen that lists the documents of an index as buttons and opens the chosen one. onCreate
 * releases the banner download marker, then either fetches a fresh index through DownloadTask when
 * the stored one is stale and a network is up, or lists straight from the stored remote_ini.ini.
 * The task saves the text and the time in minutes before listing. Values are read from that text
 * as "<key> = value;" with a language-suffixed key preferred, and the field
 * contenu_brut_fichier_remote_ini keeps the text once read. Opening a document writes its
 * identifiers and fields into request files, then starts the screen that its type selects.
 */
package com.quadevel.mypuzzles;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Splash extends AppCompatActivity {
	/**
	 * Buttons are only ever appended here, one per document found in the index.
	 */
	LinearLayout liste_documents;
	//contenu du fichier distant remote_ini.ini
	String contenu_brut_fichier_remote_ini = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		this.setTitle(getText(R.string.app_name));
		liste_documents = (LinearLayout) findViewById(R.id.listeDocuments);
		//liberation du service de telechargement des bannieres
		EcritureFichier("downloadservice1_occupation", "libre");
		//chargement de l'index si besoin, sinon l'index stocke
		if (BesoinTelecharger() && ConnexionOK()) {
			// An index number imposed through external_index_impose.ini wins over the num_volume
			// resource; either one is appended to the url_index resource.
			String num_index = LectureFichier("external_index_impose.ini");
			if (num_index.isEmpty()) num_index = getString(R.string.num_volume);
			new DownloadTask().execute(getString(R.string.url_index) + num_index);
		} else {
			// Also the first-run offline case: with no stored index the text is empty and no
			// buttons appear.
			AffichageListeDocuments();
		}
	}

	//meme regle que BesoinTelecharger des documents, sur l'heure du dernier chargement de l'index
	public boolean BesoinTelecharger() {
		// True when the index's age in minutes has reached the validity in
		// duree_validite_cache.ini. Both files default to 0, so an index never downloaded always
		// counts as stale, and with no validity set every start downloads. Example: saved at
		// 29000000, now 29000030, validity 60: age 30 < 60, so the stored index is used.
		String str_time_index = LectureFichier("time_last_download_index.txt");
		int int_time_index = 0;
		if (!str_time_index.isEmpty()) int_time_index = Integer.parseInt(str_time_index);
		int age_index = GetTimeNowMinutes() - int_time_index;
		String str_param_age_cache = LectureFichier("duree_validite_cache.ini"); // en minutes
		int int_param_age_cache = 0;
		if (!str_param_age_cache.isEmpty()) int_param_age_cache = Integer.parseInt(str_param_age_cache);
		return age_index >= int_param_age_cache;
	}

	//un bouton par document de l'index : <nom_cat{c}_scat{s}_zone{z}_doc{d}> = 
	public void AffichageListeDocuments() {
		// An empty key makes the lookup return the whole index text.
		String contenu = LectureStringRemoteParametre("");
		// Both the plain and the language-suffixed name key of one document match, e.g.
		// <nom_cat1_scat2_zone3_doc4> and its suffixed form both give 1;2;3;4.
		Matcher m = Pattern.compile("<nom_cat(\\d+)_scat(\\d+)_zone(\\d+)_doc(\\d+)(_" + getString(R.string.language) + ")?> = ").matcher(contenu);
		// The LinkedHashSet drops that duplicate while keeping first-seen order, so each document
		// gets exactly one button, in index order.
		LinkedHashSet<String> docs = new LinkedHashSet<String>();
		while (m.find()) docs.add(m.group(1) + ";" + m.group(2) + ";" + m.group(3) + ";" + m.group(4));
		for (String doc : docs) {
			final String[] tb_doc = doc.split(";");
			// Rebuilds the key suffix, e.g. _cat1_scat2_zone3_doc4, which is then prefixed with
			// nom, note, url or type for each lookup.
			final String doc_demande = "_cat" + tb_doc[0] + "_scat" + tb_doc[1] + "_zone" + tb_doc[2] + "_doc" + tb_doc[3];
			String nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
			String note_doc = LectureStringRemoteParametre("note" + doc_demande);
			Button bouton = new Button(this);
			// The note is shown in parentheses only when present, e.g. "Règles (facile)",
			// otherwise just the name.
			if (!note_doc.isEmpty()) bouton.setText(nom_doc + " (" + note_doc + ")"); else bouton.setText(nom_doc);
			bouton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// tb_doc and doc_demande are final per loop pass, so each listener opens its
					// own document.
					OuvertureDocument(tb_doc, doc_demande);
				}
			});
			liste_documents.addView(bouton);
		}
	}

	public void OuvertureDocument(String[] tb_doc, String doc_demande) {
		// The display screens take the document from these files, not from the Intent, so all of
		// them must be written before startActivity.
		EcritureFichier("requette_affichage_categorie", tb_doc[0]);
		EcritureFichier("requette_affichage_souscategorie", tb_doc[1]);
		EcritureFichier("requette_affichage_zone", tb_doc[2]);
		EcritureFichier("requette_affichage_document", tb_doc[3]);
		EcritureFichier("requette_affichage_nom_doc", LectureStringRemoteParametre("nom" + doc_demande));
		EcritureFichier("requette_affichage_note_doc", LectureStringRemoteParametre("note" + doc_demande));
		EcritureFichier("requette_affichage_url_doc", LectureStringRemoteParametre("url" + doc_demande));
		//type du document => ecran d'affichage
		String type_doc = LectureStringRemoteParametre("type" + doc_demande);
		// Any type other than html, texte2 or html2, including a missing one, opens the plain text
		// screen.
		Class ecran = DisplayDocumentTexte.class;
		if (type_doc.contentEquals("html")) ecran = DisplayDocumentHtml.class;
		if (type_doc.contentEquals("texte2")) ecran = DisplayDocumentTexte2.class;
		if (type_doc.contentEquals("html2")) ecran = DisplayDocumentHtml2.class;
		startActivity(new Intent(this, ecran));
	}

	//menu appli => inflater
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_accueil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_options) {
			startActivity(new Intent(this, Options.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//telechargement de l'index hors du thread principal, null si echec
	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// readLine strips line breaks, so "\n" is put back after every line; the bytes are
			// decoded as UTF-8.
			StringBuffer buffer = new StringBuffer();
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
				conn.setReadTimeout(20000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				while ((line = input.readLine()) != null) buffer.append(line).append("\n");
				input.close();
			} catch (IOException e) {
				// Any failure yields null, so onPostExecute keeps the previously stored index and
				// its time.
				return null;
			}
			return buffer.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// The time is saved only on success, so after a failure BesoinTelecharger stays
				// true and the next start tries again.
				EcritureFichier("remote_ini.ini", result);
				EcritureFichier("time_last_download_index.txt", String.valueOf(GetTimeNowMinutes()));
			}
			// Lists in both cases; on this path the field is still empty, so the first lookup
			// reads the freshly saved file.
			AffichageListeDocuments();
		}
	}

	public int GetTimeNowMinutes() {
		// Whole minutes since the epoch, the same unit as the stored times and the validity
		// setting.
		Long tsnow = System.currentTimeMillis() / 60000;
		return tsnow.intValue();
	}

	public boolean ConnexionOK() {
		// True as soon as any network reports CONNECTED; a null manager or a null array counts as
		// offline.
		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo networkInfo[] = connMgr.getAllNetworkInfo();
			if (networkInfo != null)
				for (int i = 0; i < networkInfo.length; i++)
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) return true;
		}
		return false;
	}

	/**
	 * Fills the field from remote_ini.ini on first use, and again while it stays empty. A key with
	 * the language suffix is used when that entry exists, an absent key gives "", otherwise the
	 * first match's text up to the next ";" is returned with {{br}} or {{BR}} turned into a line
	 * break; e.g. "<nom_x> = A{{br}}B;" gives "A\nB". The file is read without its line breaks, so
	 * only ";" ends a value.
	 */
	private String LectureStringRemoteParametre(String _nm_valeur) { //directement depuis le contenu du fichier remote_ini.ini
		String nm_valeur = _nm_valeur;
		if (contenu_brut_fichier_remote_ini.isEmpty()) contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
		//version language system si existe
		if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) nm_valeur = nm_valeur + "_" + getString(R.string.language);
		if (nm_valeur.contentEquals("")) return contenu_brut_fichier_remote_ini;
		String recherche = "<" + nm_valeur + "> = ";
		if (!contenu_brut_fichier_remote_ini.contains(recherche)) return "";
		int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche) + recherche.length();
		int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
		return contenu_brut_fichier_remote_ini.substring(index1, index2).replace("{{br}}", "\n").replace("{{BR}}", "\n");
	}

	/**
	 * Overwrites the named private file with the text; failures are printed and otherwise ignored.
	 */
	private void EcritureFichier(String nomFichier, String monText) {
		BufferedWriter writer = null;
		try {
			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
			newfile.createNewFile();
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
			writer.write(monText);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the file's lines joined without breaks, or "" when the file is absent or unreadable.
	 */
	private String LectureFichier(String nomFichier) {
		File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
		String monText = "";
		if (newfile.exists()) {
			BufferedReader input = null;
			try {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
				StringBuffer buffer = new StringBuffer();
				String line;
				while ((line = input.readLine()) != null) buffer.append(line);
				monText = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return monText;
	}
}

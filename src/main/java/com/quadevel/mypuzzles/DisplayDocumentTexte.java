/*
 * Shows one text document picked by the key files that earlier screens write, titling it from
 * remote_ini.ini. The text comes either from a URL, through a cache kept in minutes, or from a
 * sorted word index built from the grid definitions in remote_ini.ini. A download runs in an
 * AsyncTask that stores its result in retour_DownloadTask. A one-second Timer polls that field and
 * posts to a main-thread Handler, which shows the text and writes the cache. Banners and
 * orientation come from remote_ini.ini parameters. Stats are handed to ServiceEnvoiStats by
 * writing the line to a file first and then starting the service.
 */
package com.quadevel.mypuzzles;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DisplayDocumentTexte extends AppCompatActivity {

	public static final String TAG = "Network Connect";

	/**
	 * Filled from local request files in onCreate and joined into doc_demande, the suffix used for
	 * both remote parameter names and cache file names.
	 */
	String nm_categorie;
	String nm_souscategorie;
	String nm_zone;
	String nm_document;
	String doc_demande;
	String nom_doc;
	String note_doc;
	String url_doc;

	ImageView pubimg;
	ImageView pubimgbas;
	LinearLayout admoblayout;
	LinearLayout banview;
	LinearLayout admoblayoutbas;
	LinearLayout banviewbas;
	/**
	 * Each *_masque flag makes the matching layout get emptied at most once, even if the banner
	 * methods run again.
	 */
	boolean admoblayout_masque=false;
	boolean banview_masque=false;
	boolean admoblayoutbas_masque=false;
	boolean banviewbas_masque=false;
	String type_banniere_tete="";
	String type_banniere_pied="";

	AdView mAdView;
	AdView mAdViewbas;
	/**
	 * Shared by the top and bottom banner methods: once one of them has sent an ad request, the
	 * other sends none, and mAdView keeps pointing at the first view.
	 */
	boolean adview_chargee=false;

	TextView document_textview;
	ImageView document;

	private WebView mWebView=null;
	/**
	 * Hand-off between the download thread and the polling timer: empty means still pending,
	 * NO_CONNECT means failure, and anything else is the document text.
	 */
	String retour_DownloadTask="";
	/**
	 * Exact number of characters loadFromNetwork reads: shorter content is padded with spaces and
	 * longer content is cut.
	 */
	public  int max_size_download=500000;

	int nb_lectures_donnees=0;
	/**
	 * Copy of remote_ini.ini, filled by the first LectureStringRemoteParametre call that finds it
	 * empty; it is reread on each call while it stays empty.
	 */
	String contenu_brut_fichier_remote_ini="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_document_texte);

		SetOrientation();

		pubimg = (ImageView) findViewById(R.id.BanView);
		pubimg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {ClickBannierePubImage(); } });

		pubimgbas = (ImageView) findViewById(R.id.BanViewbas);
		pubimgbas.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {ClickBannierePubImageBas(); } });

		document_textview = (TextView) findViewById(R.id.textViewContenu);

		// These fields must be set before GestionBanniereSup and GestionBanniereBas run, since
		// those methods read only these fields to choose the banner kind.
		type_banniere_pied=LectureStringRemoteParametre("type_banniere_pied");
		type_banniere_tete=LectureStringRemoteParametre("type_banniere_tete");

		String status_affichage_pub = LectureFichier("status_affichage_pub.ini");
		boolean visu_pub = true;
		if (status_affichage_pub.contains("nopub")) visu_pub = false;
		if (!visu_pub) // pas de pub
		{
			admoblayout = (LinearLayout) findViewById(R.id.admoblayout); admoblayout.removeAllViews();
			banview = (LinearLayout) findViewById(R.id.viewbanLayout); banview.removeAllViews();

			admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas); admoblayoutbas.removeAllViews();
			banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas); banviewbas.removeAllViews();
		}
		else
		{
			GestionBanniereSup();
			GestionBanniereBas();
		}

		nm_categorie = LectureFichier("requette_affichage_categorie");
		nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
		nm_zone = LectureFichier("requette_affichage_zone");
		nm_document = LectureFichier("requette_affichage_document");

		// With the files holding 2, 1, 3 and 5, the key is "_cat2_scat1_zone3_doc5", so the name
		// is looked up as "nom_cat2_scat1_zone3_doc5".
		doc_demande = "_cat" + nm_categorie + "_scat" + nm_souscategorie + "_zone" + nm_zone + "_doc" + nm_document;

		nom_doc=LectureStringRemoteParametre("nom"+doc_demande);
		note_doc=LectureStringRemoteParametre("note"+doc_demande);
		url_doc=LectureStringRemoteParametre("url"+doc_demande);

		if (!note_doc.isEmpty()) setTitle(nom_doc + " ("+note_doc+")");
		else
		setTitle(nom_doc);

		// This URL value is a marker rather than an address: it selects the locally built word
		// index instead of a download.
		if (!url_doc.contentEquals("{{index_des_mots}}"))
		{
			if (BesoinTelecharger()) {
				SendRequette(url_doc);
			} else {
				// The cache stores line breaks as {{br}} because LectureFichier joins lines
				// without separators, so they are turned back into newlines here.
				String contenu_cache = LectureFichier("cache_document_" + doc_demande + ".tmp").replace("{{br}}", "\n");
				document_textview.setText(contenu_cache);
			}
		}
		else
		{
			document_textview.setText(GetIndexDesMotsDuJeux());
		}
		// Must come after the title lookup because the stats line uses nom_doc, and after the
		// banner setup because it attaches the ad listener to whatever AdView was loaded.
		EnvoiStats();
	}

	private String GetIndexDesMotsDuJeux() {
		String ret="";
		String liste2="";
		String liste3="";
		String liste4="";
		String liste5="";
		String liste6="";
		String liste7="";
		String liste8="";
		String liste9="";
		String liste10="";
		String liste11="";
		String liste12="";
		String liste13="";
		String liste14="";

		// Words are sorted before bucketing, so each length group comes out in sorted order.
		String liste_mots=GetIndexDesMotsDesGrillesFlecheesEtCroisees();
		liste_mots=ClassementMots(liste_mots," ");

		String[] tb_liste_mots=liste_mots.split(" ");
		// Words of 0 or 1 characters fall into no bucket and are dropped, while every word of 14
		// or more characters shares the last bucket.
		for (int i=0;i<tb_liste_mots.length;i++)
		{
			if (tb_liste_mots[i].length()==2) liste2+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==3) liste3+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==4) liste4+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==5) liste5+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==6) liste6+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==7) liste7+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==8) liste8+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==9) liste9+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==10) liste10+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==11) liste11+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==12) liste12+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()==13) liste13+=tb_liste_mots[i]+" ";
			if (tb_liste_mots[i].length()>=14) liste14+=tb_liste_mots[i]+" ";
		}
		// Groups are emitted from shortest to longest, each ending with a trailing space and a
		// blank line; empty groups add nothing.
		if (!liste2.isEmpty()) {				ret+=liste2; ret+="\n\n"; }
		if (!liste3.isEmpty()) {				ret+=liste3; ret+="\n\n"; }
		if (!liste4.isEmpty()) {				ret+=liste4; ret+="\n\n"; }
		if (!liste5.isEmpty()) {				ret+=liste5; ret+="\n\n"; }
		if (!liste6.isEmpty()) {				ret+=liste6; ret+="\n\n"; }
		if (!liste7.isEmpty()) {				ret+=liste7; ret+="\n\n"; }
		if (!liste8.isEmpty()) {				ret+=liste8; ret+="\n\n"; }
		if (!liste9.isEmpty()) {				ret+=liste9; ret+="\n\n"; }
		if (!liste10.isEmpty()) {				ret+=liste10; ret+="\n\n"; }
		if (!liste11.isEmpty()) {				ret+=liste11; ret+="\n\n"; }
		if (!liste12.isEmpty()) {				ret+=liste12; ret+="\n\n"; }
		if (!liste13.isEmpty()) {				ret+=liste13; ret+="\n\n"; }
		if (!liste14.isEmpty()) {				ret+=liste14; ret+="\n\n"; }

		return ret;
	}

	/**
	 * Sorts with String natural order, which is case-sensitive and goes by UTF-16 code units, so
	 * uppercase letters come before lowercase. split treats the separator as a regex. A separator
	 * follows every word, including the last.
	 */
	private String ClassementMots(String liste_mots, String separateur) {
		String ret="";
		String[] tb_liste_mots=liste_mots.split(separateur);
		List namesList = new ArrayList();
		for (int i=0;i<tb_liste_mots.length;i++)
		{
			namesList.add(tb_liste_mots[i]);
		}
		Collections.sort(namesList);
		for (int i=0;i<tb_liste_mots.length;i++)
		{
			ret+=namesList.get(i); ret+=separateur;
		}
		return ret;
	}

	private String GetIndexDesMotsDesGrillesFlecheesEtCroisees() {

		// This local variable hides the field of the same name, so the file is always read again
		// here.
		String contenu_brut_fichier_remote_ini =LectureFichier("remote_ini.ini");
		String[] table_grille=contenu_brut_fichier_remote_ini.split("<grille_cat");
		String ret="";

		for (int i=0;i < table_grille.length;i++)
		{
			// For "definitions=clue<MOT>clue2<ARBRE>x£", the substring stops one character before
			// £ and drops the x. Splitting on ">" gives two pieces, "<MOT>" and "<ARBRE>" are
			// kept, and the final result is "MOT ARBRE ".
			int index1=table_grille[i].indexOf("definitions=");
			int index2=table_grille[i].indexOf("£",index1);

			if (index1!=-1 && index2!=-1) {
				// Each chunk contributes only its first definitions= block, up to the first £
				// after it.
				String[] table_les_def=table_grille[i].substring(index1, index2-1).split(">");
				for (int j = 0; j < table_les_def.length; j++) {
					table_les_def[j]+=">";
					int index3=table_les_def[j].indexOf("<");
					// Text before each "<" (the clue) is discarded; only the bracketed word
					// survives.
					if (index3!=-1)
					{
						ret+=table_les_def[j].substring(index3,table_les_def[j].length());
					}
				}
			}
		}

		ret=ret.replace("<","").replace(">"," ");
		return ret;
	}

	public void EnvoiStats()
	{
		// The stats line is written and the service started only when a network is connected, but
		// the ad listener below is attached either way.
		if (ConnexionOK())
		{
			String parametre="Apli="+getString(R.string.num_volume);

			LectureStringRemoteParametre("id_index");

			parametre+="_Doc:";

			parametre+="_"+MiseEnFormeStringStats(nom_doc);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int largeur_ecran=metrics.widthPixels;
			int hauteur_ecran=metrics.heightPixels;
			String orientation="";
			// A square screen counts as "v".
			if (largeur_ecran>hauteur_ecran) orientation="h"; else orientation="v";
			parametre+="_or:"+orientation;
			// The name was already normalised by MiseEnFormeStringStats; this pass covers the
			// prefix and the separators added around it.
			parametre=parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_");
			EcritureFichier("ligne_parametres_stats",parametre);
			startService(new Intent(this,ServiceEnvoiStats.class));
		}
		ChargementAdListenerBanniere();
	}

	/**
	 * Example: "Épée n°2" becomes "Épee_no2" after the replacements. The uppercase É is not
	 * mapped, so the filter turns it into "_" and the result is "_pee_no2".
	 */
	public String MiseEnFormeStringStats(String txt) {
		String ligne=txt;
		ligne=ligne.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_");
		ligne=ligne.replace("é","e").replace("è","e").replace("ê","e");
		ligne=ligne.replace("à","a").replace("â","a");
		ligne=ligne.replace("ï","i").replace("î","i");
		ligne=ligne.replace("ô","o").replace("ö","o");
		ligne=ligne.replace("û","u").replace("ü","u").replace("ù","u");
		ligne=ligne.replace("ç","c").replace("°","o");
		String ret="";
		// Only letters, digits and "=" pass through; anything else, including ":" and "_" itself,
		// becomes "_".
		for (int i = 0; i <ligne.length() ; i++) {
			boolean nochange=false;
			if (ligne.charAt(i)=='=') nochange=true;
			if (ligne.charAt(i)>='a' && ligne.charAt(i)<='z') nochange=true;
			if (ligne.charAt(i)>='A' && ligne.charAt(i)<='Z') nochange=true;
			if (ligne.charAt(i)>='0' && ligne.charAt(i)<='9') nochange=true;
			if (nochange) ret+=ligne.charAt(i); else ret+="_";
		}
		return ret;
	}

	/**
	 * Example: cache saved at minute 1000, now 1030, validity 60 gives age 30 < 60, so no
	 * download. A missing timestamp counts as minute 0, and a missing validity counts as 0, so
	 * either one forces a download.
	 */
	public boolean BesoinTelecharger()
	{
		String str_time_cache = LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
		// Both files must hold plain integers, since parseInt is not guarded here.
		int int_time_cache = 0;if (!str_time_cache.isEmpty()) int_time_cache = Integer.parseInt(str_time_cache);
		int age_cache = GetTimeNowMinutes() - int_time_cache;
		String str_param_age_cache = LectureFichier("duree_validite_cache.ini"); // en minutes
		int int_param_age_cache = 0;if (!str_param_age_cache.isEmpty()) int_param_age_cache = Integer.parseInt(str_param_age_cache);
		boolean fichier_trop_vieux = false;
		if (age_cache >= int_param_age_cache) fichier_trop_vieux = true;
		return fichier_trop_vieux;
	}

	public void SetOrientation()
	{
		// Any value other than "portrait" or "paysage" leaves the orientation from the manifest or
		// the system unchanged.
		String orientation=LectureStringRemoteParametre("orientation");
		if (orientation.contentEquals("portrait")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (orientation.contentEquals("paysage")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_accueil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result=true;
		switch (id)
		{
			case R.id.menu_options:
				Intent intent1 = new Intent(DisplayDocumentTexte.this, Options.class);startActivity(intent1);
				break;
			case R.menu.menu_accueil:
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void SendRequette(String requette)
	{
		if (ConnexionOK())
		{
			// Resetting to empty marks the result as pending; the poller keeps rescheduling until
			// loadFromNetwork replaces it.
			retour_DownloadTask="";
			new DownloadTask().execute(requette);
			StartTimerLectureDonnees(1000,0);
		}
		else
		retour_DownloadTask="NO_CONNECT";
	}

	public void GestionBanniereSup()
	{
		String status_affichage_pub = LectureFichier("status_affichage_pub.ini");
		boolean visu_pub = true;
		if (status_affichage_pub.contains("nopub")) visu_pub = false;
		if (visu_pub) // avec pub
		{
			String contenu = type_banniere_tete;
			// The Google banner needs both the "google" type and a live connection; otherwise the
			// AdMob layout is emptied.
			if (contenu.contains("google") && ConnexionOK()) {
				if (!adview_chargee) {
					mAdView = (AdView) findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
					adview_chargee = true;
				}
			} else {
				if (!admoblayout_masque) {
					admoblayout = (LinearLayout) findViewById(R.id.admoblayout);
					admoblayout.removeAllViews();
					admoblayout_masque = true;
				}
			}

			// The image comes from a file in the private directory named by the
			// banniere_sup_fichier parameter; Drawable.createFromPath gives null if the file is
			// missing, which leaves the view blank.
			if (contenu.contains("banview")) {
				File dir = this.getDir("fichiers_utilisateur", MODE_PRIVATE);
				String imagePath = dir.getAbsolutePath() + File.separator + LectureStringRemoteParametre("banniere_sup_fichier");
				pubimg.setImageDrawable(Drawable.createFromPath(imagePath));
			} else {
				if (!banview_masque) {
					banview = (LinearLayout) findViewById(R.id.viewbanLayout);
					banview.removeAllViews();
					banview_masque = true;
				}
			}
		}
	}

	public void GestionBanniereBas()
	{
		String status_affichage_pub = LectureFichier("status_affichage_pub.ini");
		boolean visu_pub = true;
		if (status_affichage_pub.contains("nopub")) visu_pub = false;
		if (visu_pub) // avec pub
		{
			String contenu = type_banniere_pied;
			if (contenu.contains("google") && ConnexionOK()) {
				// Uses the same adview_chargee flag as the top banner, so when the top banner
				// already loaded, this bottom AdView gets no request.
				if (!adview_chargee) {
					mAdView = (AdView) findViewById(R.id.adViewbas);
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
					adview_chargee = true;
				}
			} else {
				if (!admoblayoutbas_masque) {
					admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
					admoblayoutbas.removeAllViews();
					admoblayoutbas_masque = true;
				}
			}

			if (contenu.contains("banview")) {
				File dir = this.getDir("fichiers_utilisateur", MODE_PRIVATE);
				String imagePath = dir.getAbsolutePath() + File.separator + LectureStringRemoteParametre("banniere_inf_fichier");
				pubimgbas.setImageDrawable(Drawable.createFromPath(imagePath));
			} else {
				if (!banviewbas_masque) {
					banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
					banviewbas.removeAllViews();
					banviewbas_masque = true;
				}
			}
		}
	}


	public void MasquageBanniereBas() {
		admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas); admoblayoutbas.removeAllViews();
		banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas); banviewbas.removeAllViews();
	}

	public void ClickBannierePubImage()
	{
		String url=LectureStringRemoteParametre("banniere_sup_link");
		AccesURL(url);
	}

	public void ClickBannierePubImageBas()
	{
		String url=LectureStringRemoteParametre("banniere_inf_link");
		AccesURL(url);
	}

	/**
	 * Example: with the content "<orientation> = portrait;" and name "orientation", the search key
	 * is "<orientation> = " and the value read is "portrait". A key carrying the language suffix
	 * wins over the plain one.
	 */
	private String LectureStringRemoteParametre(String _nm_valeur)
	{
		String ret = "";

		String nm_valeur=_nm_valeur;

		// contenu de remote_ini.ini lu une fois au debut, ensuite réutilisé

		if (contenu_brut_fichier_remote_ini.isEmpty())
			contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");

		if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) nm_valeur = nm_valeur + "_" + getString(R.string.language);

		if (contenu_brut_fichier_remote_ini.contentEquals("")) return ret;
		// An empty name returns the whole raw content.
		if (nm_valeur.contentEquals("")) return (contenu_brut_fichier_remote_ini);
		String recherche = "<"+nm_valeur+"> = ";
		if (!contenu_brut_fichier_remote_ini.contains(recherche)) return ret;
		int index1=contenu_brut_fichier_remote_ini.indexOf(recherche,0);
		index1+=recherche.length();
		// Each value must be followed by ";", since the substring end is the next ";" after the
		// value.
		int index2=contenu_brut_fichier_remote_ini.indexOf(";",index1);

		ret = contenu_brut_fichier_remote_ini.substring(index1, index2);

		ret=ret.replace("{{br}}","\n");
		ret=ret.replace("{{BR}}","\n");

		return ret;
	}

	/**
	 * Returns 0 for a missing or non-numeric value.
	 */
	private int LectureIntRemoteParametre(String nm_valeur)
	{
		int intvaleur=0;
		String stringvaleur=LectureStringRemoteParametre(nm_valeur);
		if (!stringvaleur.contentEquals(""))
		{
			try
			{
				intvaleur=Integer.parseInt(stringvaleur);
			}
			catch (Exception e)
			{
			}
		}
		return intvaleur;
	}

	/**
	 * Overwrites any existing file in the private fichiers_utilisateur directory. Errors are only
	 * printed, so callers get no failure signal.
	 */
	private void EcritureFichier(String nomFichier, String monText) {
		BufferedWriter writer = null;
		try {
			File dir = this.getDir("fichiers_utilisateur", MODE_PRIVATE);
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


	private void InfoBulle(String message, boolean force)
	{
		boolean affiche=false;
		String lecture = LectureFichier("info_bulles_aide.ini");
		// Help toasts show when the file holds exactly "oui"; force bypasses that setting, as in
		// the not-connected message.
		if (lecture.contentEquals("oui")) affiche=true;
		if (force || affiche)
		{
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			v.setTextColor(Color.YELLOW);
			toast.show();
		}
	}

	/**
	 * Lines are joined with no separator, so callers that need line breaks encode them as {{br}}
	 * when writing. A missing or unreadable file gives "".
	 */
	private String LectureFichier(String nomFichier) {
		BufferedReader input = null;
		StringBuffer buffer = null;
		String monText = "";

		File dir = this.getDir("fichiers_utilisateur", MODE_PRIVATE);
		File newfile = new File(dir.getAbsolutePath()+File.separator+nomFichier);
		try {
			if (newfile.exists()) {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
				buffer = new StringBuffer();

				String line = null;

				while ((line = input.readLine()) != null) {
					buffer.append(line);// tant que le readLine nous sort quelque chose, je le réinjecte dans mon buffer
				}
				monText = buffer.toString();
			} else {
				monText = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			//fermeture obligatoire du fichier
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return monText;
	}

	public void MessageBox(String message, String titre)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titre).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}

	public void AccesURL(String url)
	{
		if (ConnexionOK())
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse(url);
			i.setData(u);
			try {
				// With no app able to handle the URI, the click does nothing.
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// lien absent de l'index ou sans application pour l'ouvrir : rien a ouvrir
			}
		}
		else
		InfoBulle(getString(R.string.message_non_connecte),true);
	}

	/**
	 * True as soon as any network reports CONNECTED.
	 */
	public boolean ConnexionOK()
	{
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) return true;
		}
		return false;
	}

	private String loadFromNetwork(String urlString) throws IOException {
		InputStream stream = null;
		String str2="";
		try {
			stream = downloadUrl(urlString);
			// Each byte read becomes the char of the same code, so a multi-byte character arrives
			// as several characters. read() returns -1 at the end of the stream, which casts to
			// 0xFFFF, and that value and 0 both become spaces. This pads the rest of the buffer
			// with spaces.
			char[] buffer=new char[max_size_download];
			for (int i=0;i < buffer.length;i++)
			{
				char tmp=(char)stream.read();
				if (tmp<=(char)255 && tmp>=(char)1) buffer[i]=tmp;
				else
				buffer[i]=' ';
			}
			// Runs of spaces are collapsed by repeating the replace, because each pass only halves
			// a run. For example, four spaces become two and then one, so the padding ends as a
			// single trailing space.
			str2=new String(buffer);

			while (str2.contains("  ")) str2=str2.replace("  "," ");
		} finally {
			if (stream != null) {
				stream.close();
			}
			// After a successful read str2 holds at least one character, so this only fires when
			// an exception stopped the read. That exception then propagates past the assignment
			// below.
			if (str2.isEmpty()) retour_DownloadTask = "NO_CONNECT"; //echec seulement : en cas de succes le poll ne doit pas le voir
		}
		retour_DownloadTask = str2;
		return str2;
	}

	/**
	 * Connect times out after 15 s and reads after 20 s; an HTTP error status makes getInputStream
	 * throw IOException.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(20000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		InputStream stream = conn.getInputStream();
		return stream;
	}

	/**
	 * Uses AsyncTask to create a task away from the main UI thread. This task takes a
	 * URL string and uses it to create an HttpUrlConnection. Once the connection
	 * has been established, the AsyncTask downloads the contents of the webpage as
	 * an InputStream. Finally, the InputStream is converted into a string, which is
	 * logged by the AsyncTask's onPostExecute method.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			// The returned value is only logged; the screen is fed through retour_DownloadTask,
			// which loadFromNetwork sets itself.
			String str = "NO_CONNECT";
			try {
				str = loadFromNetwork(urls[0]);
			} catch (IOException e) {
			}
			return str;
		}

		// onPostExecute logs the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, result);
		}
	}

	// Timer qui vérifie si les données téléchargées sont disponibles
	public void StartTimerLectureDonnees(long time_initial, long time_repet) {
		// Every call creates its own Timer thread; with time_repet 0 it fires once and then
		// cancels itself.
		Timer myTimer = new Timer();
		if (time_repet==0)
		{
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					OnTimerLectureDonnees();
					myTimer.cancel(); //tir unique : le thread du timer est libere
				}
			}, time_initial);
		}
		else
		{
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					OnTimerLectureDonnees();
				}
			}, time_initial, time_repet);
		}
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run there, which setText
	 * and the later steps need.
	 */
	final Handler handlerLectureDonnees = new Handler();

	private void OnTimerLectureDonnees() {
		handlerLectureDonnees.post(new Runnable() {
			public void run() {
				FonctionTimerLectureDonnees();
			}
		});
	}


	public void FonctionTimerLectureDonnees() {
		// While pending, the check reschedules itself every second with no upper bound.
		if (retour_DownloadTask.equals("")) {
			nb_lectures_donnees++;
			if (nb_lectures_donnees > 10) {
			}
			StartTimerLectureDonnees(1000, 0);
		} else {

			// On NO_CONNECT nothing is shown or cached, and any earlier cache and its timestamp
			// stay unchanged.
			if (!retour_DownloadTask.contentEquals("NO_CONNECT")) {
				document_textview.setText(retour_DownloadTask);
				EcritureFichier("cache_document_"+doc_demande+".tmp",retour_DownloadTask.replace("\n","{{br}}")); // remplacé les caractères line feed sinon contenu pas lu
				// The timestamp is saved with the content, so BesoinTelecharger measures the cache
				// age from this moment.
				EcritureFichier("time_save_cache_document_"+doc_demande+".txt", String.valueOf(GetTimeNowMinutes()));

			}
		}
	}

	public int GetTimeNowMinutes()
	{
		// Minutes since the epoch; an int holds this for roughly 4000 years, since the int maximum
		// is about 2.1 billion minutes.
		Long tsnow = System.currentTimeMillis()/60000;
		int now = tsnow.intValue();
		return now;
	}

	public void EnvoiEnregistrement(String enregistrement)
	{

		if (ConnexionOK())
		{
			String parametre="Apli="+getString(R.string.num_volume);

			// page always starts with "_", so it is never empty here.
			String page="_"+enregistrement;
			if (!page.isEmpty()) parametre += page;
			else
			parametre += "_niveau4";

			parametre=parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_");
			parametre=parametre.replace("é","e").replace("è","e").replace("à","a");

			// The stats line is skipped when it matches the last line written, so repeated
			// identical events send once until another line replaces it.
			if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre))
			{
				EcritureFichier("ligne_parametres_stats",parametre);
				startService(new Intent(this,ServiceEnvoiStats.class));
			}
		}
	}

	private void ChargementAdListenerBanniere()
	{
		// Needs mAdView set by a banner method; without a loaded Google ad, no listener is
		// attached.
		if (adview_chargee) {
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					//Code to be executed when an ad finishes loading.
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Code to be executed when an ad request fails.
				}

				@Override
				public void onAdOpened() {
					// Code to be executed when an ad opens an overlay that covers the screen.
					String passageci = "GglAdBanniere CLIQUE";
					EnvoiEnregistrement(passageci);
					// A missing counter file reads as 0, so the first click stores 1.
					String nb_ban_clic=LectureFichier("nb_clic_glg_banniere.dat");
					int int_nb_ban_clic=ConvertStringToInt(nb_ban_clic);
					nb_ban_clic=String.valueOf(int_nb_ban_clic+1);
					EcritureFichier("nb_clic_glg_banniere.dat",nb_ban_clic);
				}

				@Override
				public void onAdLeftApplication() {
					// Code to be executed when the user has left the app.
				}

				@Override
				public void onAdClosed() {
					// Code to be executed when the user is about to return
					// to the app after tapping on an ad.
				}
			});
		}
	}

	/**
	 * Empty or non-numeric input returns 0.
	 */
	public int ConvertStringToInt(String str)
	{
		int myNum = 0;
		try {
			myNum = Integer.parseInt(str);
		} catch(NumberFormatException nfe) {
		}
		return myNum;
	}

}

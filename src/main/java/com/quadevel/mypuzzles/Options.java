/*
 * Runs the settings screen, which keeps every choice as a small text file in the private directory
 * fichiers_utilisateur, all written by EcritureFichier and read back by LectureFichier. The user
 * can turn help toasts and sounds on or off, edit the cache validity value, clear cache files,
 * reset the data files, or reload the index through Splash. A password-gated console runs text
 * commands against the same files. Banners at the top and bottom come from parameters in
 * remote_ini.ini and are either AdMob views or custom images fetched through DownloadService1. A
 * Timer started in onCreate re-applies them every second on the main thread, and onDestroy cancels
 * it.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

public class Options extends AppCompatActivity {
	/**
	 * Each _masque flag records that its banner container has already been emptied, so later timer
	 * passes of GestionBanniereSup/Bas skip the lookup and the removeAllViews call.
	 */
	boolean admoblayout_masque 		= false;
	boolean banview_masque 			= false;
	boolean admoblayoutbas_masque 	= false;
	boolean banviewbas_masque 		= false;
	//
	LinearLayout admoblayout;
	LinearLayout banview;
	//
	LinearLayout admoblayoutbas;
	LinearLayout banviewbas;
	//
	ImageView pubimg;
	ImageView pubimgbas;
	//
	AdView mAdViewbas;
	AdView mAdView;
	//
	String type_banniere_tete = "";
	String type_banniere_pied = "";
	//
	boolean adview_chargee = false; //true si adview est chargee
	private CheckBox checkinfobulles;
	private CheckBox checkoptionsons;
//contenu du fichier distant remote_ini.ini
	String contenu_brut_fichier_remote_ini = "";
	/**
	 * Stays false until the diagnostic password matches; from then on each press of bouton_debug
	 * runs the typed text as a command, for the life of this activity instance.
	 */
	boolean password_ok = false;
	//
	EditText edit_duree_cache;
	EditText editText1;
	//
	TextView textview_debug;
	Button bouton_debug;
	Button bouton_envoi_duree_cache;
	Button bouton_index;
	Button bouton_vide_cache;
	Button bouton_reinitialiser;
	//
	final Handler handlerTimerDownload = new Handler();
	Timer myTimer; //timer des telechargements, arrete a la fermeture de l'ecran
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        //
        this.SetOrientation();
        //Gestion banniere image {
		pubimg = (ImageView) findViewById(R.id.BanView);
		pubimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickBannierePubImage();
			}
		});
        //}
        //Gestion banniere image bas {
		pubimgbas = (ImageView) findViewById(R.id.BanViewbas);
		pubimgbas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickBannierePubImageBas();
			}
		});
        //}
        //sauvegarde de l'option de desactivation des info bulles
		checkinfobulles = (CheckBox)findViewById(R.id.checkBox2);
		// The listener is registered before the saved state is restored below, so setChecked(true)
		// rewrites the same "oui" value.
		checkinfobulles.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean bchecked) {
				if (checkinfobulles.isChecked()){
					//enregistrement du choix oui
					EcritureFichier("info_bulles_aide.ini","oui");
				}else {
					//enregistrement du choix non
					EcritureFichier("info_bulles_aide.ini","non");
				}
			}
		});
		//cocher la checkbox si besoin
		if (LectureFichier("info_bulles_aide.ini").contentEquals("oui")){
			checkinfobulles.setChecked(true);
		}
		//
		checkoptionsons = (CheckBox)findViewById(R.id.checkBoxsons);
		checkoptionsons.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean bchecked) {
				if (checkoptionsons.isChecked()){
					//enregistrement du choix oui
					EcritureFichier("sons.ini","oui");
				}else {
					//enregistrement du choix non
					EcritureFichier("sons.ini","non");
				}
			}
		});
		//cocher la checkbox si besoin
		if (LectureFichier("sons.ini").contentEquals("oui")){
			checkoptionsons.setChecked(true);
		}
		//
		textview_debug = (TextView)findViewById(R.id.textViewDebug);
		//
		edit_duree_cache = (EditText)findViewById(R.id.editTextDurreValiditeCache);
		//
		editText1 = (EditText)findViewById(R.id.editText1);
		if (editText1.getText().toString().isEmpty()) editText1.setText("");
		editText1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		//
		bouton_debug = (Button)findViewById(R.id.button1);
		bouton_debug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnClickBoutonDebug();
			}
		});
		//
		bouton_envoi_duree_cache = (Button)findViewById(R.id.buttonvalidvaliditecache);
		bouton_envoi_duree_cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnregistrementDureeValiditeCache();
			}
		});
		//
		bouton_index = (Button)findViewById(R.id.buttonindex);
		bouton_index.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnClickBoutonIndex();
			}
		});
		//
		bouton_vide_cache = (Button)findViewById(R.id.buttonvidecache);
		bouton_vide_cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnClickBoutonVideCache();
			}
		});
		//
		bouton_reinitialiser = (Button)findViewById(R.id.buttonreinitialiser);
		bouton_reinitialiser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnClickBoutonReinitialiser();
			}
		});
		//
		//ajout de la mention debug dans le titre de l'activite si mode debug {
		if (LectureFichier("status_debug.ini").contentEquals("debug")){
			this.setTitle(getText(R.string.title_activity_options)+" ("+getString(R.string.language)+")");
		}else{
			this.setTitle(getText(R.string.title_activity_options));
		}
		//}
		//Lancement du TimerDownLoad des fichiers de configuration
		StartTimerDownload(50, 1000);
		//recuperation des parametres de banniere {
		type_banniere_pied = LectureStringRemoteParametre("type_banniere_pied");
		type_banniere_tete = LectureStringRemoteParametre("type_banniere_tete");
		//
		//masquage des bannieres si pub desactivee par menu cache
		if (LectureFichier("status_affichage_pub.ini").contains("nopub")){
			//masquage bannieres {
			//masquer banniere haute tete admob
			admoblayout = (LinearLayout) findViewById(R.id.admoblayout);
			admoblayout.removeAllViews();
			//masquer pied tete custom
			banview = (LinearLayout) findViewById(R.id.viewbanLayout);
			banview.removeAllViews();
			//masquer banniere basse pied admob
			admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
			admoblayoutbas.removeAllViews();
			//masquer banviewbas
			banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
			banviewbas.removeAllViews();
			//}
		}else{
			GestionBanniereSup();
			GestionBanniereBas();
		}
		//}
		//afficher la valeur du time max validite cache dans le champ
		Set_edit_duree_cache();
		//Envoi des stats
		EnvoiStats();
		//
    }

	/**
	 * Builds a stats line, stores it in ligne_parametres_stats and starts ServiceEnvoiStats with a
	 * plain Intent that carries no extras; this happens only when some network is connected.
	 */
	public void EnvoiStats(){
		if (ConnexionOK()){
			//preparation ligne parametre
			String ligne_parametres = "Apli="+getString(R.string.num_volume);

			// The returned value is discarded; the only effect is loading the remote_ini.ini cache
			// if it is still empty.
			LectureStringRemoteParametre("id_index"); //url index
			//ajout nom page
			ligne_parametres += "_Options";

			//ajout orientation ecran
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int screenWidth = displaymetrics.widthPixels;
			int screenHeight = displaymetrics.heightPixels;
			String orientation_str = "v";
			// A width greater than the height gives "h"; a square or portrait screen gives "v".
			// For example, 1080x1920 gives "_or:v".
			if (screenWidth > screenHeight) orientation_str = "h"; else orientation_str = "v";
			//
			ligne_parametres = ligne_parametres + "_or:" + orientation_str;
			//
			ligne_parametres = ligne_parametres.replace("/","|");
			ligne_parametres = ligne_parametres.replace(" - ","-");
			ligne_parametres = ligne_parametres.replace(" :", ":");
			ligne_parametres = ligne_parametres.replace(" ", "_");

			//enregistrer en config
			EcritureFichier("ligne_parametres_stats",ligne_parametres);
			//lancement du service uniquement si connexion OK
			Intent intent = new Intent(this, ServiceEnvoiStats.class);
			startService(intent);
		}
		//
		ChargementAdListenerBanniere(); //consiste à enregistrer de statistique de clic sur la banniere
	}
    

    /**
     * The field text goes through ConvertStringToInt, so "015" is stored as "15" and "abc" as "0".
     * An empty field stores nothing, but the field is still reloaded and the non-forced "Saved"
     * toast still shows if help toasts are on.
     */
    public void EnregistrementDureeValiditeCache(){
    	String str_param_age_cache = edit_duree_cache.getText().toString();
    	if (!str_param_age_cache.isEmpty()){
    		int int_param_age_cache = ConvertStringToInt(str_param_age_cache);
   			str_param_age_cache = String.valueOf(int_param_age_cache);
   			this.EcritureFichier("duree_validite_cache.ini",str_param_age_cache);
    	}
    	this.Set_edit_duree_cache();
    	InfoBulle(getText(R.string.Saved).toString(),false);
    }

    /**
     * A missing file shows "0"; the parse and re-format strip leading zeros, so a stored "007"
     * displays as "7".
     */
    public void Set_edit_duree_cache(){
		String str_param_age_cache = this.LectureFichier("duree_validite_cache.ini");
		if (str_param_age_cache.isEmpty()) str_param_age_cache = "0";
    	int int_param_age_cache = Integer.parseInt(str_param_age_cache);
		str_param_age_cache = String.valueOf(int_param_age_cache);
		edit_duree_cache.setText(str_param_age_cache); //setText en minutes
    }

	/**
	 * Only "portrait" and "paysage" trigger a request; any other value, an empty one included,
	 * makes no orientation request.
	 */
	public void SetOrientation(){
		String orientation = this.LectureStringRemoteParametre("orientation");
		if (orientation.contentEquals("portrait")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (orientation.contentEquals("paysage")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	protected void onStart() {
		// The activity is about to become visible.
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		//arret du timer des telechargements
		myTimer.cancel();
		super.onDestroy();
	}

	//menu appli => inflater
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_accueil, menu);
		return true;
	}
	//sur incident menu selectionne on lui fait faire ...
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent ;

		// Handle item selection
		switch (item.getItemId()) {
			case R.menu.menu_accueil:
				return true;

			// Opens a new Options instance on top of this one, with its own Timer.
			case R.id.menu_options:
				intent = new Intent(this, Options.class); // Création de l'Intent
				startActivity(intent);
				//
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Stores "0" as the last index download time before opening Splash; CommandeDebugEnter and
     * CommandeDebugExit reuse this to restart the app so the new mode is read.
     */
    public void OnClickBoutonIndex(){
    	this.EcritureFichier("time_last_download_index.txt","0");
    	Intent intent = new Intent(this, Splash.class);
		startActivity(intent);
    }
    
    /**
     * Files are removed only from the Yes button; No and dismissal do nothing.
     */
    public void OnClickBoutonVideCache() {
    	//demande de confirmer la demande
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getText(R.string.app_name));
	    builder.setMessage(getText(R.string.message_demande_confirm_vider_cache));
	    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	    		// Recuperation du chemin des fichiers Prive
	    		File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
	    		EmptyCache(Dir);
	        }
	    });
	    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            
	        }
	    });

	    builder.show();
    }

	public void OnClickBoutonReinitialiser() {
		//demande de confirmer la demande
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.app_name));
		builder.setMessage(getText(R.string.message_demande_confirm_reinitialiser));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Recuperation du chemin des fichiers Prive
				File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
				Reinitialisation(Dir);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		builder.show();
	}

	/**
	 * Deletes every file in the directory except those whose names contain the listed markers:
	 * usage and install markers for this num_volume, ad click counters and connection counters.
	 * Because the test is contains, a name such as "x_nb_clic_glg_banniere.dat.old" is kept too.
	 * It then shows a forced toast and opens Splash.
	 */
	public void Reinitialisation(File repertoire){
		//lecture des fichiers
		File[] fichiers = null;

		if (repertoire.exists() && repertoire.isDirectory()) {
			fichiers = repertoire.listFiles();
		}

		//suppression des fichiers sauf compteurs et marqueurs d'installation
		for (int i = 0; i < fichiers.length; i++) {
			if (!fichiers[i].getName().contains("util_"+getString(R.string.num_volume)+".dat") &&
					!fichiers[i].getName().contains("install_"+getString(R.string.num_volume)+".dat") &&
					!fichiers[i].getName().contains("nb_clic_glg_banniere.dat") &&
					!fichiers[i].getName().contains("nb_clic_glg_interstil.dat") &&
					//compteur de connexion en nombre de mesure connexion/deconnexion
					!fichiers[i].getName().contains("compteur_connexions_off.dat") &&
					!fichiers[i].getName().contains("compteur_connexions_on.dat")){
				//suppression
				fichiers[i].delete();
			}
		}
		InfoBulle(getText(R.string.message_appli_reinitialisee).toString(),true);
		Intent intent = new Intent(this, Splash.class);
		startActivity(intent);
	}

    /**
     * Deletes only files whose path contains "cache_document_" or "cache_miniature_", then opens
     * Splash; the confirmation toast is not forced, so it shows only when help toasts are on.
     */
    private void EmptyCache(File repertoire) { 
    		
    	//lecture des fichiers
    	File[] fichiers = null;

    	if (repertoire.exists() && repertoire.isDirectory()) {
    		fichiers = repertoire.listFiles();
    	}
    	
    	//suppression des fichiers de cache
    	for (int i = 0; i < fichiers.length; i++) {
    		if (fichiers[i].getPath().contains("cache_document_") ||
    			fichiers[i].getPath().contains("cache_miniature_")){
    			// Suppression
    			fichiers[i].delete();
    		}
    	}
		InfoBulle(getText(R.string.message_cache_vide).toString(),false);
    	Intent intent = new Intent(this, Splash.class);
		startActivity(intent);
    }
   
  
    /**
     * Three stages share one button. While editText1 is INVISIBLE, a press reveals it. Until
     * password_ok is set, a press checks the password. After that, a press runs a command. Exact
     * commands (DEBUG, EXIT, LIST, DEL, NOPUB, PUB) are compared in upper case, and SAVE, OPEN and
     * INDEX are prefix matches. Each test is a separate if, so "PUB" never fires on "NOPUB".
     */
    public void OnClickBoutonDebug() {
    	//button => Mot de passe => debug
    	//afficher l'input text
    	if (editText1.getVisibility() == View.INVISIBLE){
    		editText1.setVisibility(View.VISIBLE);
    		textview_debug.setText("Enter diagnostic password");
    		bouton_debug.setText("Send");
    	}else{
    		if (!password_ok){
    			String password = "SURINAME";
    			// The input is upper-cased first, so the case of the typed letters does not
    			// matter.
    			if (editText1.getText().toString().toUpperCase().contentEquals(password)){
    				//debloquage session
    				password_ok = true;
    				//explication des commandes
    				String aide_commandes = "CORE VERSION : " + getString(R.string.core_version) + "\n\n";
					aide_commandes += "DEBUG : entrer dans le mode debug\n" +
							"EXIT : sortir du mode debug\n" +
							"LIST : afficher la liste des fichiers\n" +
							"DEL : efface la liste des fichiers\n" +
							"NOPUB : masquer les bannieres\n" +
							"PUB : afficher las bannieres\n" +
							"SAVE;nm_file;data; : enregistrement de data dans nm_file\n" +
							"OPEN;nm_file; : Lecture de nm_file\n"+
							"INDEX=num_index : Chargement d'un index";

    				textview_debug.setText(aide_commandes);
    				bouton_debug.setText("Send");
			        editText1.setText("");
    			}else{
					InfoBulle("Acces denied", true);
    			}
    		}else{
    			if (editText1.getText().toString().toUpperCase().contentEquals("DEBUG")){
    				CommandeDebugEnter();
					InfoBulle("DEBUG", true);
				}
				if (editText1.getText().toString().toUpperCase().contentEquals("EXIT")){
					CommandeDebugExit();
					InfoBulle("EXIT", true);
				}
				if (editText1.getText().toString().toUpperCase().contentEquals("LIST")){
					String list = GetListefichierDebug();
					textview_debug.setText(list);
					InfoBulle("LIST", true);
				}
				if (editText1.getText().toString().toUpperCase().contentEquals("DEL")){
					textview_debug.setText("");
					InfoBulle("DEL", true);
				}
				if (editText1.getText().toString().toUpperCase().contentEquals("NOPUB")){
					CommandePUBNOPUB("nopub");
					InfoBulle("NOPUB", true);
				}
				if (editText1.getText().toString().toUpperCase().contentEquals("PUB")){
					CommandePUBNOPUB("pub");
					InfoBulle("PUB", true);
				}
				// SAVE and OPEN receive the raw text, so file names and data keep the case the
				// user typed.
				if (editText1.getText().toString().toUpperCase().startsWith("SAVE")){
					EnregistrementValeur(editText1.getText().toString());
					InfoBulle("ENREGISTREMENT VALEUR", true);
				}
				if (editText1.getText().toString().toUpperCase().startsWith("OPEN")){
					OuvertureFichier(editText1.getText().toString());
					InfoBulle("OPEN", true);
				}
				//chargement d'un index
				if (editText1.getText().toString().toUpperCase().startsWith("INDEX")){
					String str_index = editText1.getText().toString();
					// Only "INDEX=" and "index=" are stripped, so "Index=91" is kept whole as the
					// index value.
					str_index = str_index.replace("INDEX=", "");
					str_index = str_index.replace("index=", "");
					InfoBulle("Chargement de l'index " + str_index, true);
					//command save => external_index_impose.ini
					String editTextValue = "SAVE;external_index_impose.ini;" + str_index;
					//reinitialisation du cache
					File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
					// The reset runs before the save because Reinitialisation would otherwise
					// delete external_index_impose.ini; the reset also opens Splash.
					Reinitialisation(Dir);
					EnregistrementValeur(editTextValue);
				}
    		}

    	}
    	//
    	
    }

    //exemple SAVE;id_index_choisi.ini;91
	public void EnregistrementValeur(String commande_brute){
		// String.split drops trailing empty strings, so "SAVE;a.ini;x;" has three parts and is
		// accepted, as the help text shows. "SAVE;a.ini;x;y" has four and is rejected, so the data
		// cannot contain ";".
		String[] tb_commande = commande_brute.split(";");
		if (tb_commande.length == 3){
			this.EcritureFichier(tb_commande[1],tb_commande[2]);
		}else{
			this.MessageBox("Format incorrect. Le format doit etre [SAVE;nm_file;data;]", "ERREUR");
		}
	}

	public void OuvertureFichier(String commande_brute){
		// "OPEN;a.ini;" also splits into two parts; a missing file shows as empty text.
		String[] tb_commande = commande_brute.split(";");
		if (tb_commande.length == 2){
			String cont_file = this.LectureFichier(tb_commande[1]);
			textview_debug.setText(cont_file);
		}else{
			this.MessageBox("Format incorrect. Le format doit etre [OPEN;nm_file;]", "ERREUR");
		}
	}

    /**
     * GestionBanniereSup/Bas read this status on every timer tick. NOPUB only stops further
     * changes, and banners already shown stay until the screen is created again.
     */
    public void CommandePUBNOPUB(String status){
    	//stockage valeur
    	this.EcritureFichier("status_affichage_pub.ini",status);
    }
    
    /**
     * Any value other than "debug" ends debug mode, because the title check and debug detection
     * need an exact match.
     */
    public void CommandeDebugExit(){
		//status debug
		this.EcritureFichier("status_debug.ini","non");
		//redemarrage pour prise en compte du mode
		OnClickBoutonIndex();
    }

    public void CommandeDebugEnter(){
		//status debug
    	this.EcritureFichier("status_debug.ini","debug");
		//redemarrage pour prise en compte du mode
		OnClickBoutonIndex();
		//
    }

    //donne la liste des fichiers et decompose avec des ";"
    private String GetListefichierDebug(){
      	//Recuperer les noms de fichiers et metadatas
		String liste = "";
		// Recuperation du chemin des fichiers Prive
		File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		// The listing starts with the app version; every ";" afterwards becomes a newline,
		// including those ending values inside remote_ini.ini, so each parameter shows on its own
		// line.
		liste += "version : ";
		liste += getString(R.string.app_version);
		liste += "\n \n";

		String Donnees = listeRepertoire(Dir);												
		liste += Donnees;
		//transformer les ";" en retour chariot
		liste = liste.replace(";", "\n");
				
		return liste;

    }
    
    /**
     * For each file, adds the path, then either its text content or, for paths containing
     * .jpg/.png/.tmp in all-lower or all-upper case, a size in bytes ("o"). A mixed-case ".Jpg" is
     * read as text.
     */
    private String listeRepertoire(File repertoire) { 
			System.out.println(repertoire.getAbsolutePath());
    	
    		//lecture des fichiers
    		File[] fichiers = null;

    		if (repertoire.exists() && repertoire.isDirectory()) {
    			fichiers = repertoire.listFiles();
    		}
    		String ret = "";
    		//Lecture des fichiers
    		for (int i = 0; i < fichiers.length; i++) {

    			ret += fichiers[i].getPath();
    			ret += "\n";
				ret += "\n";
					//contenu des fichiers texte, taille des autres
				if (	!fichiers[i].getPath().contains(".jpg") &&
		    		  !fichiers[i].getPath().contains(".JPG") &&
		    		  !fichiers[i].getPath().contains(".png") &&
		    		  !fichiers[i].getPath().contains(".PNG") &&
		    		  !fichiers[i].getPath().contains(".tmp") &&
		    		  !fichiers[i].getPath().contains(".TMP")
		    		  ){
						ret += LectureFichier2(fichiers[i].getPath());
    			}else{
					// Upper-casing here separates temporary files from images, since both cases of
					// both extensions reach this branch.
					if (fichiers[i].getPath().toUpperCase().contains(".TMP")){
						ret += "FICHIER TEMPORAIRE.";
						ret += " " + String.valueOf(fichiers[i].length()) + "o.";
					}else{
						ret += "FICHIER GRAPHIQUE.";
						ret += " " + String.valueOf(fichiers[i].length()) + "o.";
					}
    			}
       			ret += "\n";
				ret += "\n";
    		}
    		return ret;
    }

	/**
	 * Reads a file by full path, unlike LectureFichier. readLine drops line terminators, so lines
	 * are joined with no separator. An exception returns "" because monText is assigned only after
	 * the loop ends.
	 */
	private String LectureFichier2(String path){
		File newfile;
		BufferedReader input = null;
		String monText = "";

		newfile = new File(path);
		if (newfile.exists()){
			try {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = input.readLine()) != null){
					buffer.append(line);
				}
				monText = buffer.toString();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}

		return monText;
	}

    //Banniere superieure
    public void GestionBanniereSup(){
    	// Does nothing under "nopub". With a google type and a connection, it loads R.id.adView
    	// once. Otherwise it empties admoblayout once, which lasts for the rest of this screen
    	// even if a connection appears later. Separately, with banview it sets the image on every
    	// call. Drawable.createFromPath yields null while the downloaded file is absent, so the
    	// image fills in on a later tick.
    	String path_banniere_image = "";
		//
    	if (!LectureFichier("status_affichage_pub.ini").contains("nopub")){
	    	//
			String contenu = type_banniere_tete;
			if (contenu.contains("google") && ConnexionOK()){
				//google
				if (!adview_chargee){
					//lancement et subscribing admob banner
					mAdView = (AdView) findViewById(R.id.adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
					//
					adview_chargee = true;
				}
			}else{
				//pas google
				//masquer banniere haute tete admob
				if (!admoblayout_masque){
					admoblayout = (LinearLayout) findViewById(R.id.admoblayout);
					admoblayout.removeAllViews();
					admoblayout_masque = true;
				}
			}
			//
			if (contenu.contains("banview")){
				//banniere custom
				File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
				path_banniere_image = Dir.getAbsolutePath() + File.separator + LectureStringRemoteParametre("banniere_sup_fichier");
				pubimg.setImageDrawable(Drawable.createFromPath(path_banniere_image));
    		}else{
				//supprimer la banniere custom
				if (!banview_masque){
					//masquer pied tete custom
					banview = (LinearLayout) findViewById(R.id.viewbanLayout);
					banview.removeAllViews();
					banview_masque = true;
				}
    		}
    		//
    	}

    }
    
    //Banniere inferieure
    public void GestionBanniereBas(){
    	// Mirrors GestionBanniereSup for R.id.adViewbas and banniere_inf_fichier, but shares
    	// adview_chargee and mAdView. Because the top runs first, when both types contain "google"
    	// only the top AdView is loaded.
    	String path_banniere_image = "";
    	//
    	if (!LectureFichier("status_affichage_pub.ini").contains("nopub")){
    		//
			String contenu = type_banniere_pied;
			if (contenu.contains("google") && ConnexionOK()){
				if (!adview_chargee){
					//
					//lancement et subscribing admob banner
					mAdView = (AdView) findViewById(R.id.adViewbas);
					AdRequest adRequest = new AdRequest.Builder().build();

					mAdView.loadAd(adRequest);
					//
					adview_chargee = true;
				}
			}else{
				//masquer banniere basse
				if (!admoblayoutbas_masque){
					//masquer banniere basse pied admob
					admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
					admoblayoutbas.removeAllViews();
					admoblayoutbas_masque = true;
				}
			}
			if (contenu.contains("banview")){
	    		//banniere custom
				File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
				path_banniere_image = Dir.getAbsolutePath() + File.separator + LectureStringRemoteParametre("banniere_inf_fichier");
				pubimgbas.setImageDrawable(Drawable.createFromPath(path_banniere_image));
			}else{
				//supprimer la banniere custom
				if (!banviewbas_masque){
					//masquer banviewbas
					banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
					banviewbas.removeAllViews();
					banviewbas_masque = true;
				}

			}
    	}
    }
    
    /**
     * Empties both bottom containers directly, without consulting or setting the _masque flags.
     */
    public void MasquageBanniereBas(){
    	//masquer banniere basse
		admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
		admoblayoutbas.removeAllViews();
		//
		banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
		banviewbas.removeAllViews();
		//
    }

    /**
     * The target comes from the banniere_sup_link parameter; if it is missing, AccesURL receives
     * "".
     */
    public void ClickBannierePubImage(){
    	String pub_url_acces = "";
    	//
    	pub_url_acces = this.LectureStringRemoteParametre("banniere_sup_link");
    	//
    	this.AccesURL(pub_url_acces);
    }

    public void ClickBannierePubImageBas(){
    	String pub_url_acces = "";
    	//
    	pub_url_acces = this.LectureStringRemoteParametre("banniere_inf_link");
    	//
    	this.AccesURL(pub_url_acces);
    }

    /**
     * Opens the link only when some network is connected. If no app handles the Uri, an
     * ActivityNotFoundException occurs and nothing opens. Offline, a forced toast shows instead.
     */
    public void AccesURL(String pub_url_acces){
		if (this.ConnexionOK()){
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse(pub_url_acces);
			i.setData(u);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// lien absent de l'index ou sans application pour l'ouvrir : rien a ouvrir
			}
			// Redirige le lien en externe
		}else{
			InfoBulle(getString(R.string.message_non_connecte), true);
		}
	}


	/**
	 * Shows a centred long toast in yellow when help toasts are stored as exactly "oui", or
	 * whenever force is true.
	 */
	private void InfoBulle(String message, boolean force){
		if (this.LectureFichier("info_bulles_aide.ini").contentEquals("oui") || force){
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			v.setTextColor(Color.YELLOW);
			toast.show();
		}
	}

   /**
    * The OK button only dismisses the dialog.
    */
   public void MessageBox(String message,String titre){
		//box
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titre);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					//touch button OK
			}
		});
		builder.show();
	}
   
	/**
	 * Returns true if any interface reported by getAllNetworkInfo is CONNECTED; this tests link
	 * state, not internet reachability.
	 */
	public boolean ConnexionOK(){
			boolean connexion_ok = false;
			ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr != null) {
			NetworkInfo networkInfo[] = connMgr.getAllNetworkInfo();
			if (networkInfo != null) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						connexion_ok = true;
					}
				}
			} 
			}else{
				connexion_ok = false;
			}
			return connexion_ok;
	}

	/**
	 * Entries look like "<name> = value;". If "<name_xx> = " exists, where xx is
	 * R.string.language, that localized key is used instead. The value runs from after "= " to the
	 * next ";", and {{br}} becomes a newline. For example, "<orientation> =
	 * portrait;<orientation_fr> = paysage;" with language "fr" gives "paysage". A missing key
	 * gives "", and an empty name returns the whole content.
	 */
	private String LectureStringRemoteParametre(String _nm_valeur){ //directement depuis le contenu du fichier remote_ini.ini
		String ret = "";
		String nm_valeur = "";
		//chargement du fichier si pas encore lu
		if (this.contenu_brut_fichier_remote_ini.isEmpty()){
			this.contenu_brut_fichier_remote_ini = this.LectureFichier("remote_ini.ini");
		}
		//recupération parametre <parametre> in remote_ini.ini
		nm_valeur = _nm_valeur;
		//version language system si existe
		if (this.contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + this.getString(R.string.language) + "> = ")) nm_valeur = nm_valeur + "_" + this.getString(R.string.language);
		if (this.contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + this.getString(R.string.language) + "> = ")) nm_valeur = nm_valeur + "_" + this.getString(R.string.language);
		//si remote existe
		String contenu_fichier = this.contenu_brut_fichier_remote_ini;
		if (!contenu_fichier.contentEquals("")){
				
			if (nm_valeur.contentEquals("")){
				//tout le contenu du fichier est renvoyé
				ret = contenu_fichier;
			}else{
				String recherche = "<" + nm_valeur + "> = ";
				if (contenu_fichier.contains(recherche)){
					int Position = 0;
					int Position2 = 0;

					// Position stays 0, so the first occurrence of the key in the content is the
					// one used.
					Position2 = contenu_fichier.indexOf(recherche, Position);
					Position2 += recherche.length();
					int Position3 = contenu_fichier.indexOf(";",Position2);
					//recuperation de la string
					ret = contenu_fichier.substring(Position2,Position3);

					//transformer les {{br}} en retour chariot
					ret = ret.replace("{{br}}","\n");
					ret = ret.replace("{{BR}}","\n");
				}
			}
		}
		return(ret);
	}

	/**
	 * FileOutputStream without append replaces the whole content on each call. createNewFile does
	 * nothing if the file exists. Errors are printed and swallowed, so callers cannot tell that a
	 * write failed.
	 */
	private void EcritureFichier(String nomFichier, String monText)
	{
		BufferedWriter monFichier = null;
		File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		File newfile = new File(Dir.getAbsolutePath() + File.separator + nomFichier);
		try
		{
			// Creation du fichier
			newfile.createNewFile();
			// ouverture d'un flux d'ecriture
			monFichier = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
			// Écriture de la chaine
			monFichier.write(monText);	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (monFichier != null)
			{
				try
				{
					// Fermeture du flux
					monFichier.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A missing file gives "". Lines are joined without separators, so a file holding "oui" plus a
	 * newline still reads as "oui" and passes contentEquals.
	 */
	private String LectureFichier( String nomFichier)
	{
		File Dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		File newfile = new File(Dir.getAbsolutePath() + File.separator + nomFichier);
		BufferedReader input = null;
		String monText = "";

		//fichier n'existant pas
		if (!newfile.exists()){
			//pas d'erreur code continue
		}else{
			try {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = input.readLine()) != null){
					buffer.append(line);
				}
				monText = buffer.toString();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}

		return monText;
	}

	/**
	 * A time_repet of 0 schedules a single run after time_initial ms. Otherwise Timer.schedule
	 * repeats with a fixed delay of time_repet ms; onCreate uses 50 and 1000.
	 */
	public void StartTimerDownload(long time_initial, long time_repet){
		myTimer = new Timer();
		if (time_repet == 0){
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					OnTimerDownload();
				}

			}, time_initial);
		}else{

			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					OnTimerDownload();
				}

			}, time_initial, time_repet);
			// delai avant le premier lancement puis intervalle

		}
	}

	/**
	 * TimerTask.run executes on the Timer's own thread; posting to the handler moves the banner
	 * work onto the main thread, the only thread allowed to change views.
	 */
	private void OnTimerDownload() {
		// execution sur le thread principal
		handlerTimerDownload.post(new Runnable() {
			@Override
			public void run() {
				TelechargementFichiersGraphiques();
			}
		});
	}

	/**
	 * Download requests go out before the banners are re-applied, so an image the service writes
	 * after this call shows on a following tick.
	 */
	public void TelechargementFichiersGraphiques(){
		//
		String url_to_download = "";
		String nm_fich = "";
		//banniere superieure
		url_to_download = LectureStringRemoteParametre("banniere_sup_url");
		nm_fich = LectureStringRemoteParametre("banniere_sup_fichier");
		DownloadFile(url_to_download,nm_fich,false); //lancement du service download
		//banniere inferieure
		url_to_download = LectureStringRemoteParametre("banniere_inf_url");
		nm_fich = LectureStringRemoteParametre("banniere_inf_fichier");
		DownloadFile(url_to_download,nm_fich,false); //lancement du service download
		//
		this.GestionBanniereSup();
		this.GestionBanniereBas();
		//
	}

	/**
	 * Skips an empty URL or name, and skips files that already exist unless force is true. A file
	 * flag guards the single download slot: only when downloadservice1_occupation reads exactly
	 * "libre" is it set to "occupe", the URL and name stored, and the service started. A missing
	 * flag file reads "" and starts nothing. When both banners are missing, the second one finds
	 * "occupe" and is tried again on the next tick.
	 */
	public void DownloadFile(String url_to_download, String nm_fich, boolean force) {
		if (!url_to_download.isEmpty() && !nm_fich.isEmpty()){
			// Recuperation du chemin des fichiers Prive
			File Dirtest = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			File filetest  = new File(Dirtest.getAbsolutePath() + File.separator + nm_fich);
			//
			if (!filetest.exists() || force){
				if (LectureFichier("downloadservice1_occupation").contentEquals("libre")) {
					this.EcritureFichier("downloadservice1_occupation", "occupe");
					//
					this.EcritureFichier("downloadservice1_url_to_download", url_to_download);
					this.EcritureFichier("downloadservice1_nm_fichier", nm_fich);

					// lancement du service
					Intent intent = new Intent(this, DownloadService1.class);
					startService(intent);
				}
			}
		}
	}

    /**
     * Builds "Apli=<num_volume>_" plus the event, applies the same replacements as EnvoiStats and
     * also turns é, è and à into e or a. For example, "GglAdBanniere CLIQUE" becomes
     * "_GglAdBanniere_CLIQUE". The service starts only when the line differs from the stored one,
     * so repeating the same event in a row sends it once.
     */
    public void EnvoiEnregistrement(String enregistrement){
		if (this.ConnexionOK()){
			//preparation ligne parametre
			String ligne_parametres = "Apli="+getString(R.string.num_volume);
			//ajout nom direct de la page
			String page = "_" + enregistrement;
			if (!page.isEmpty()) ligne_parametres += page; else ligne_parametres += "_niveau4";
			//remplacement des / par des |
			ligne_parametres = ligne_parametres.replace("/","|");
			ligne_parametres = ligne_parametres.replace(" - ","-");
			ligne_parametres = ligne_parametres.replace(" :", ":");
			ligne_parametres = ligne_parametres.replace(" ", "_");
			ligne_parametres = ligne_parametres.replace("é", "e");
			ligne_parametres = ligne_parametres.replace("è", "e");
			ligne_parametres = ligne_parametres.replace("à", "a");
			//envoi enregistrement avec remplacement si ligne_parametres change
			String ligne_parametres_conserve = this.LectureFichier("ligne_parametres_stats");
			if (!ligne_parametres_conserve.contentEquals(ligne_parametres)){
				//enregistrer en config
				this.EcritureFichier("ligne_parametres_stats",ligne_parametres);
				//lancement du service
				Intent intent = new Intent(this, ServiceEnvoiStats.class);
				startService(intent);
			}
		}
    }

	/**
	 * Attached only after an AdMob load was started, since mAdView is otherwise unassigned. Only
	 * onAdOpened does anything here: it records the click.
	 */
	private void ChargementAdListenerBanniere(){
		//ajout de listener pour compter les clic sur la banniere
		if (adview_chargee){
			mAdView.setAdListener(new AdListener() {
								  @Override
								  public void onAdLoaded() {
									  // Code to be executed when an ad finishes loading.
								  }

								  @Override
								  public void onAdFailedToLoad(int errorCode) {
									  // Code to be executed when an ad request fails.
								  }

								  @Override
								  public void onAdOpened() {
									  //ClickBanniere
									  EnvoiEnregistrement("GglAdBanniere CLIQUE");
									  // A missing counter file reads "" and converts to 0, so the
									  // first click writes "1"; Reinitialisation keeps this file.
									  String nb_ban_clic = LectureFichier("nb_clic_glg_banniere.dat");
									  int int_nb_ban_clic = ConvertStringToInt(nb_ban_clic);
									  nb_ban_clic = String.valueOf(int_nb_ban_clic + 1);
									  EcritureFichier("nb_clic_glg_banniere.dat",nb_ban_clic);
								  }

								  @Override
								  public void onAdLeftApplication() {
								  }

								  @Override
								  public void onAdClosed() {
									  // Code to be executed when the user is about to return to your app after tapping on an ad.
								  }
							  }
			);
		}
	}

	/**
	 * Returns 0 for empty, non-numeric, padded (" 5") or out-of-range text, since Integer.parseInt
	 * throws NumberFormatException on each of them.
	 */
	public int ConvertStringToInt(String str) {
		int myNum = 0;
		try {
			myNum = Integer.parseInt(str);
		} catch(NumberFormatException nfe) {
			// valeur non numerique => 0
		}
		return myNum;
	}

}

package com.quadevel.mypuzzles;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a text document fetched from url_doc and caches it per URL, with optional top and bottom
 * ad banners configured from remote_ini.ini.
 */
public class DisplayDocumentTexte2 extends AppCompatActivity {
	public static final String TAG = "Network Connect";
	LinearLayout admoblayout;
	LinearLayout banview;
	LinearLayout admoblayoutbas;
	LinearLayout banviewbas;
	AdView mAdView ;
	AdView mAdViewbas;
	boolean admoblayout_masque=false;
	boolean banview_masque=false;
	boolean admoblayoutbas_masque=false;
	boolean banviewbas_masque=false;
	String type_banniere_tete = "";
	String type_banniere_pied = "";
	boolean adview_chargee = false;
	private WebView mWebView = null;
	ImageView pubimg;      // Cette ImageView est la bannière de publicité en haut de l'écran
	ImageView pubimgbas;   // Cette ImageView est la bannière de publicité en bas de l'écran
	ImageView document;
	TextView document_textview;
	String nm_categorie;
	String nm_document;
	String nm_souscategorie;
	String nm_zone;
	String nom_doc;
	String note_doc;
	String url_doc;
	/**
	 * This value is kept when url_doc is empty, so all such documents share the same cache files.
	 */
	String doc_demande = "xxxxxxx";
	String retour_DownloadTask = "";
	public int max_size_download = 500000; //Taille maximum du fichier téléchargé (par précaution 500K)
	int nb_lectures_donnees = 0;
    String contenu_brut_fichier_remote_ini = "";
	
	final Handler handlerLectureDonnees = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_display_document_texte2);
	    SetOrientation();
	    pubimg = (ImageView) findViewById(R.id.BanView);
	    pubimg.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	    		ClickBannierePubImage();
	    	    }  // fin onClick()
	    	});//fin pubimg.setOnClickListener
	    pubimgbas = (ImageView) findViewById(R.id.BanViewbas);
	    pubimgbas.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	    		ClickBannierePubImageBas();
	    	    }  // fin onClick()
	    	});//fin pubimgbas.setOnClickListener
	    document_textview = (TextView) findViewById(R.id.textViewContenu);
	    type_banniere_pied = LectureStringRemoteParametre("type_banniere_pied");
	    type_banniere_tete = LectureStringRemoteParametre("type_banniere_tete"); 	
	    // The banners are emptied whenever the flag file contains "nopub". This check must come
	    // after type_banniere_tete and type_banniere_pied are read, since GestionBanniereSup and
	    // GestionBanniereBas use them.
	    if (LectureFichier("status_affichage_pub.ini").contains("nopub")) {
		    //  On masque les bannieres
		    admoblayout = (LinearLayout) findViewById(R.id.admoblayout);
		    admoblayout.removeAllViews();
		    banview = (LinearLayout) findViewById(R.id.viewbanLayout);
		    banview.removeAllViews();
		    admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
		    admoblayoutbas.removeAllViews();
		    banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
		    banviewbas.removeAllViews();
	    } else {
	      GestionBanniereSup();
	      GestionBanniereBas();
	    }
	    nom_doc = LectureFichier("requette_affichage_nom_doc");
	    note_doc = LectureFichier("requette_affichage_note_doc");
	    url_doc = LectureFichier("requette_affichage_url_doc");
	    if (!url_doc.isEmpty()) {
	    	doc_demande = GetNmTempFromUrl(url_doc);
	    }
	    if (!note_doc.isEmpty()) {
	    	setTitle(nom_doc+" ("+note_doc+")");
	    } else {
	    	setTitle(nom_doc);
	    }
	    //TRACE **********************************************
	    if (LectureFichier("status_debug.ini").contentEquals("debug")) {
	      setTitle(url_doc);
	    }
	    //FIN TRACE *******************************************
	    if (BesoinTelecharger()) {
	    	SendRequette(url_doc);
	    } else {
	    	String contenu_cache = LectureFichier("cache_document_"+doc_demande+".tmp").replace("{{br}}", "\n");
	    	document_textview.setText(contenu_cache);
	    }
	    EnvoiStats();
	}//fin protected void onCreate(Bundle savedInstanceSate)
	
	public void EnvoiStats() {
		if (ConnexionOK()) {
			String parametre = "";
		    parametre += "Apli="+getString(R.string.num_volume);	
		    LectureStringRemoteParametre("id_index");
		    parametre += "_Doc:";
		    parametre += "_"+MiseEnFormeStringStats(nom_doc);
  		    
		    DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    int largeur_ecran = metrics.widthPixels; //largeur en pixels
		    int hauteur_ecran = metrics.heightPixels;
		    String orientation;
		    if (largeur_ecran > hauteur_ecran) {
		    	orientation = "h";
		    }
		    else {
		    	orientation = "v";
		    }
		    parametre += "_or:"+orientation;
		    parametre = parametre.replace("/", "|");
		    parametre = parametre.replace(" - ", "-");
		    parametre = parametre.replace(" :", ":");
		    parametre = parametre.replace(" ", "_");
	        // The stats line is written to the file before the service is started.
	        EcritureFichier("ligne_parametres_stats", parametre);
	        startService(new Intent(this, ServiceEnvoiStats.class));
		}//fin if (ConnexionOk())
		// Attaches the listener only when a Google banner was actually loaded.
		ChargementAdListenerBanniere();
	}
	/**
	 * Cette fonction retire les caractères spéciaux d'une chaine et la warpe avec _ pour envoi dans le nom du volume des stats
	 * @param txt texte brut
	 * @return String nettoyée et warpée
	 */
	public String MiseEnFormeStringStats(String txt) {
	  String ligne = txt;
	  String ret = "";
	  ligne = ligne.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e");
	  ligne = ligne.replace("ê", "e").replace("à", "a").replace("â","a").replace("ï", "i").replace("î", "i").replace("ô", "o");
	  ligne = ligne.replace("ö", "o").replace("û", "u").replace("ü", "u").replace("ù", "u").replace("ç", "c").replace("°", "o");
	  // After the accent replacements, every character other than a-z, A-Z, 0-9 and '=' becomes
	  // '_'. For example, "Le Puzzle n°1" gives "Le_Puzzle_no1". Uppercase accented letters are
	  // not replaced beforehand, so they end up as '_'.
	  for(int i=0;i<ligne.length();i++) {
	    boolean nochange = false;
		if (ligne.charAt(i) == '=') {nochange = true;}
		if ((ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z')) {nochange = true;}
	    if ((ligne.charAt(i) >= 'A') && (ligne.charAt(i) <= 'Z')) {nochange = true;}
	    if ((ligne.charAt(i) >= '0') && (ligne.charAt(i) <= '9')) {nochange = true;}
	    if (!nochange) {ret += "_";}
	    	else{ret += ligne.charAt(i);}      
      }//fin for(int i
    return ret;
  }// fin MiseEnFormeStringStats
	public String GetNmTempFromUrl(String url) {
		String ret = url;
		ret = ret.replace("http://", "_");
		ret = ret.replace(".", "_");
		ret = ret.replace("+", "_");
		ret = ret.replace("-", "_");
		ret = ret.replace("\\", "_");
		ret = ret.replace("/", "_");
		ret = ret.replace(":", "_");
		ret = ret.replace("*", "_");
		ret = ret.replace("?", "_");
		ret = ret.replace("\"", "_");
		ret = ret.replace("<", "_");
		ret = ret.replace(">", "_");
		ret = ret.replace("|", "_");
		ret = ret.replace("#", "_");
		ret = ret.replace("£", "_");
		ret = ret.replace("$", "_");
		ret = ret.replace("[", "_");
		ret = ret.replace("]", "_");
		ret = ret.replace("(", "_");
		ret = ret.replace(")", "_");
		ret = ret.replace("{", "_");
		ret = ret.replace("}", "_");
		ret = ret.replace("&", "_");
		ret = ret.replace("%", "_");
		ret = ret.replace("~", "_");
		ret = ret.replace("!", "_");
		ret = ret.replace(";", "_");
		return ret;
	}
	public boolean BesoinTelecharger() {
		// On regarde si la version anterieurement stockee en cache est trop vieille
		//Lecture de l'age de la sauvegarde du cache en minutes
		String str_time_cache = LectureFichier("time_save_cache_document_"+doc_demande+".txt");
		int int_time_cache = 0;
		if (!str_time_cache.isEmpty()) { int_time_cache = Integer.parseInt(str_time_cache);}
		// Both values are minutes since the epoch. A missing timestamp counts as 0, which makes
		// the age huge and forces a download. A missing duree_validite_cache.ini gives a validity
		// of 0, so age >= 0 always triggers a download.
		int age_cache = GetTimeNowMinutes() - int_time_cache;
		String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
		int int_param_age_cache = 0;
		if (!str_param_age_cache.isEmpty()) {int_param_age_cache = Integer.parseInt(str_param_age_cache);}
		if(age_cache >=  int_param_age_cache) {
			return  true;
		} else {
			return false;
		}
	}
	public void SetOrientation() {
		// Positionnement du mode d'affichage en orientation/paysage
		// Lecture de l'orientation saisie dans le fichier importé
		String orientation = LectureStringRemoteParametre("orientation");
		if (orientation.contentEquals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (orientation.contentEquals("paysage")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	} //fin SetOrientation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_accueil, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	// Handle action bar item clicks here. The action bar will
	// automatically handle clicks on the Home/Up button, so long
	// as you specify a parent activity in AndroidManifest.xml.
	   switch(item.getItemId())
	   {
		   case R.menu.menu_accueil:
			   return true;
		   case R.id.menu_options:
			   Intent intent1 = new Intent(this, Options.class);
		       startActivity(intent1);
			   return true;
		   default:
			   return super.onOptionsItemSelected(item);
	   }
	}//fin onOptionsItemSelected()

	private void SendRequette(String requette) {
		
		if (ConnexionOK()) {
		  retour_DownloadTask = "";
		  new DownloadTask().execute(requette);
		  StartTimerLectureDonnees(1000,0);
		} else {
		  retour_DownloadTask = "NO_CONNECT";
		}
	}
	
	/*
	 * Cette fonction regarde le type de bannière et l'affiche en haut de l'écran
	 * du volume en cours si le volume est configuré avec une bannière publicitaire en haut d'écran.
	 * 		- paramètres: Aucun
	 * 		- retour    : Aucune
	 */
	public void GestionBanniereSup() {
		//	On ne s'occupe que d'afficher les bannieres si l'utilisateur n'a pas désactivé les bannieres 
	    //	On utilise le fichier de parametres du programme et non ceux du volume pour que cela se fasse même sans connexion
		if (!LectureFichier("status_affichage_pub.ini").contains("nopub")) {
	      String contenu = type_banniere_tete;
	      if ((contenu.contains("google")) && (ConnexionOK())) {
	    	// L'utilisateur a choisi l'affichage des banieres et est connecté au'net => on affiche une banniere google
	    	if(!adview_chargee) {
	    	    mAdView = (AdView) findViewById(R.id.adView);
	    	    AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
				adview_chargee = true;
		    }
	      } else {
	    	  // These flags ensure each layout is emptied only once, even if this method runs
	    	  // again.
	    	  if (!admoblayout_masque) {
			    admoblayout = (LinearLayout) findViewById(R.id.admoblayout);
			    admoblayout.removeAllViews();
			    admoblayout_masque = true;
	    	  }
	      }
	      if (contenu.contains("banview")) {
	    	// Bannière image : on affiche l'image stockée dans les fichiers utilisateur
	    	  File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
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
    }// fin GestionBanniereSup
	
	/* 
	 * Cette fonction regarde le type de bannière et l'affiche en bas de l'écran
	 * du volume en cours si le volume est configuré avec une bannière publicitaire en bas d'écran.
	 * 		- paramètres: Aucun
	 * 		- retour    : Aucune
	 */
	public void GestionBanniereBas() {
		//	On ne s'occupe que d'afficher les bannieres si l'utilisateur n'a pas désactivé les bannieres 
	    //	On utilise le fichier de parametres du programme et non ceux du volume pour que cela se fasse même sans connexion
		if (!LectureFichier("status_affichage_pub.ini").contains("nopub")) {
	      String contenu = type_banniere_pied;
	      if ((contenu.contains("google")) && (ConnexionOK())) {
	    	// L'utilisateur a choisi l'affichage des banieres et est connecté au'net => on affiche une banniere google
	    	if(!adview_chargee) {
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
	    	// Bannière image : on affiche l'image stockée dans les fichiers utilisateur
	    	  File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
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
    }// fin GestionBanniereBas
	public void MasquageBanniereBas() {
	  //	On masque les bannieres		  
	  admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
      admoblayoutbas.removeAllViews();
      banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
	  banviewbas.removeAllViews();
	}
	public void ClickBannierePubImage() {
	  // Si il y a une url/fichier spécifié dans le remote_ini banniere_sup_link 
	  //	alors l'appli envoie vers cette URI lorsque l'utilisateur clique sur la pub
      String url = LectureStringRemoteParametre("banniere_sup_link");
      AccesURL(url);
	}
	public void ClickBannierePubImageBas() {
	  // Si il y a une url/fichier spécifié dans le remote_ini banniere_inf_link 
	  //	alors l'appli envoie vers cette URI lorsque l'utilisateur clique sur la pub
      String url = LectureStringRemoteParametre("banniere_inf_link");
      AccesURL(url);
	}
	private String LectureStringRemoteParametre(String _nm_valeur) {
	  String nm_valeur = _nm_valeur;
      // The file is read once and kept in the field. An empty or missing file is read again on
      // every call.
      if(contenu_brut_fichier_remote_ini.isEmpty()) {
		  contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
	  }//fin if(contenu_brut_fichier_remote_ini.isEmpty())
      String ret ="";
      // On teste si il y a le paramètre avec la langue en suffixe
      String nmparam2 = nm_valeur + "_" + getString(R.string.language);
      // A key suffixed with the language string takes precedence. For "orientation", the code
      // first looks for "<orientation_" + R.string.language + "> = ".
      if (contenu_brut_fichier_remote_ini.contains("<"+nmparam2+"> = ")) {
		  nm_valeur = nmparam2;
	  }
      String enreg=contenu_brut_fichier_remote_ini;
	  if (enreg.contentEquals("")){
		  ret = "";
	  } else {
		  // An empty name returns the whole file content.
		  if(nm_valeur.contentEquals("")){
			  ret = enreg;
		  } else {
			  // Entries have the form "<name> = value;". The value runs up to the first ';' after
			  // it, so a value cannot contain ';' and every entry must be terminated by one.
			  String recherche = "<"+nm_valeur+"> = ";
			  if ((enreg.contains(recherche))) {
				  int Debut = enreg.indexOf(recherche, 0) + recherche.length();
				  int Fin = enreg.indexOf(";", Debut);
				  enreg = enreg.substring(Debut, Fin);
				  enreg = enreg.replace("{{br}}", "\n");
				  enreg = enreg.replace("{{BR}}", "\n");
				  ret = enreg; 
			  } else {
				  ret = "";  
			  }//fin if ((enreg.contains(recherche))){
		  }//fin if(nm_valeur = ""){
	  }//fin  if (enreg = ""){
      return ret;
	}//fin LectureStringRemoteParametre(String _nm_valeur) 
	private int LectureIntRemoteParametre(String nm_valeur) {
		int intvaleur = 0;
		String stringvaleur = LectureStringRemoteParametre(nm_valeur);
		// An empty or non-numeric value gives 0.
		if (!stringvaleur.contentEquals("")) {
			try {
		        intvaleur = Integer.parseInt(stringvaleur);
		    } catch (Exception e) {

		    }//Fin Try
		} //fin if (stringvaleur.contentEquals(""))
		return intvaleur;
	}//fin LectureIntRemoteParametre(String nm_valeur) 
	 private void EcritureFichier(String nomFichier , String monText)
		{
		    BufferedWriter writer = null;
		    try {
		        File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
		        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
		        // No effect if the file already exists. FileOutputStream truncates it, so the
		        // content is replaced rather than appended. Errors are printed, not thrown.
		        newfile.createNewFile();
		    
		        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
		   
		        writer.write(monText);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		        finally {
		        if (writer != null) {
		        try {
		            writer.close();
		        } catch (IOException e) {
		           e.printStackTrace();
		        }// fin try catch
		    }//fin if (writer != null)
		    }//fin finally 
		}//fin  private void EcritureFichier(String nomFichier , String monText) 
	 private String LectureFichier(String nomFichier) {
		 	File dir = getDir("fichiers_utilisateur", MODE_PRIVATE);
		    File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
		    String monText="";
		    // A missing file or a read error yields "".
		    if (newfile.exists())
		    {
		      BufferedReader input = null;
		      try {
		        input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
		        StringBuffer buffer = new StringBuffer();
		        String line;

		        while ((line = input.readLine()) != null) {
		            // readLine strips line terminators and the lines are concatenated with no
		            // separator. A multi-line file therefore comes back as a single line, so
		            // callers must encode newlines themselves.
		            buffer.append(line);
		        }
		        monText = buffer.toString();
		         }
		      catch (Exception e) {
		         e.printStackTrace();
		      }
		      finally {
		          if (input != null) {

		              try {
		            	  input.close();
		              } catch (IOException e) {
		                  e.printStackTrace();
		              }//fin try catch
		          }//fin if (input != null)
		      }//fin finally 
		    }//fin if (newfile.exists())
		    return monText;
		 }//fin   private String LectureFichier(String nomFichier) 
		  
		private void InfoBulle (String message, boolean force) {
		    if ((LectureFichier("info_bulles_aide.ini").contentEquals("oui")) || (force)) {
			    CharSequence text = message;
		        int duration = Toast.LENGTH_LONG;
		        
		        Toast toast = Toast.makeText(this, text, duration);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		        v.setTextColor(Color.YELLOW);
		        toast.show();
		    }
		}//Private void InfoBulle
		public void MessageBox(String message, String titre) {
			new AlertDialog.Builder(this)
		    .setTitle(titre)
		    .setMessage(message)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		            // continue
		        }

				
		     })
		    .show();
		} // fin public void MessageBox(String message, String titre)
		public void AccesURL(String url) {
			if(ConnexionOK()) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(url);
	            i.setData(u);
	            try {
	            	startActivity(i);
	            } catch (ActivityNotFoundException e) {
	            	// lien absent de l'index ou sans application pour l'ouvrir : rien a ouvrir
	            }
			} else {
	            InfoBulle(getString(R.string.message_non_connecte), true);
			}
		}//fin AcceUrl
		public boolean ConnexionOK() {
			ConnectivityManager Mgr = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
			if (Mgr != null) {
				// Create a network info object that refers to the mobile or
				// wifi interface in turn
		        NetworkInfo[] info = Mgr.getAllNetworkInfo();

		        if (info != null) {
		                // Returns true as soon as any interface reports CONNECTED.
		                for (int i = 0; i < info.length; i++) {
		                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
		                    {
		                        return true;
		                    }//fin if (info[i].getState() == NetworkInfo.State.CONNECTED)
		                }//fin for
		         }//fin if (info != null)
			} //fin if (Mgr != null)
			return false;
		 }//fin public boolean ConnexionOk
		
		private class DownloadTask extends AsyncTask<String, Void, String> {
			 
			@Override
			protected String doInBackground(String... urls) {
					 // This is returned if loadFromNetwork throws.
					 String downloadresult="NO_CONNECT";
						try {
							downloadresult =  loadFromNetwork(urls[0]);
						} catch (IOException e) {}
						return downloadresult;
						
			}
			 
			
			@Override
			protected void onPostExecute(String result) {
				// The result is only logged. The display is driven by retour_DownloadTask through
				// the polling timer.
				Log.i(TAG, result);
			} //fin onPostExecute 
			 
	    } //fin private class DownloadTask extends AsyncTask<String, Void, String> {
	
		private String loadFromNetwork(String urlString) throws IOException {
		    InputStream stream = null;
		    String text = "";
		    try {
		        stream = downloadUrl(urlString);
		        // Convert the InputStream into a string
		        
		        char[] buffer = new char[max_size_download]; 
		        char c;
		        // Always makes exactly max_size_download reads, one byte per char. Anything beyond
		        // 500000 bytes is dropped.
		        for (int i = 0; i < max_size_download; i++) {
		        	c = (char) stream.read();
		        	// Each byte is cast to a char and kept only if it falls in 1..255. Anything
		        	// else becomes a space, including the -1 that read() returns at end of stream,
		        	// since it casts to 0xFFFF. A body shorter than max_size_download is therefore
		        	// padded with spaces up to the full buffer length.
		        	if ((c<=(char)255) && (c>=(char)1)) {
		        		buffer[i] = c;
		        	}//fin if (c<=255
		        	else{
		        		buffer[i]=' ';
		        	}// if
			     } //fin for
		        text = new String(buffer);
		        // Repeats until no double space remains. For example, "a    b" becomes "a b", and
		        // the end-of-stream padding shrinks to a single trailing space.
		        while(text.contains("  ")) {
		        	text = text.replace("  ", " ");
		        }
		        // Makes sure that the InputStream is closed after the app is
		        // finished using it.
		    } finally {
		        if (stream != null) {
		            stream.close();
		        } 
		        // Runs only when nothing was read, so the polling never sees it on a success.
		        // If an IOException escapes, the field stays "NO_CONNECT", which the polling
		        // treats as finished with nothing to show.
		        if (text.isEmpty()) retour_DownloadTask = "NO_CONNECT";
		    }
		    retour_DownloadTask = text;
		    return text;
		}// fin private String loadFromNetwork(String urlString)
		private InputStream downloadUrl(String urlString) throws IOException {
		    // BEGIN_INCLUDE(get_inputstream)
		    URL url = new URL(urlString);
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    // Starts the query
		    conn.setReadTimeout(20000 /* milliseconds */);
		    conn.setConnectTimeout(15000 /* milliseconds */);
		    conn.setRequestMethod("GET");
		    conn.setDoInput(true);
		     
		    conn.connect();
		    InputStream stream = conn.getInputStream();
		    return stream;
		    // END_INCLUDE(get_inputstream)
		 
		}//fin private InputStream downloadUrl(String urlString) throws IOException {
		
		public void StartTimerLectureDonnees(long time_initial, long time_repet) {
			//cette fonction initialise un timer pour une tache unique ou repetitives
			Timer myTimer = new Timer();
			if (time_repet == 0) {
				//qu'une seule fois
				myTimer.schedule(new TimerTask() {
				@Override
				        public void run() {
				           OnTimerLectureDonnees();
				           myTimer.cancel(); //tir unique : le thread du timer est libere
				        }
				    }, time_initial);
			} // fin if (time_repet == 0)
			else{
				myTimer.schedule(new TimerTask() {
					@Override
				        public void run() {
						OnTimerLectureDonnees();
				        }//fin run
				    }, time_initial, time_repet);
			}//fin else if (time_repet == 0)
		}//fin public void StartTimerLectureDonnees(long time_initial, long time_repet)
		/**
		 * The TimerTask runs on the Timer's own thread. Posting to handlerLectureDonnees, which is
		 * created with the activity, moves the view update back onto the thread that created the
		 * activity.
		 */
		private void OnTimerLectureDonnees(){
			// Cette fonction met un post en file d'attente dans la file d'attente
			// du timer dans le thread handlerView
			handlerLectureDonnees.post(new Runnable () {
			 public void run() {
			    FonctionTimerLectureDonnees();
			    }
				});
		}//fin OnTimerLectureDonnees
		public void FonctionTimerLectureDonnees() {
			//Cette fonction est la fonction déclenchée par le timer (evenement mis en file d'attente)
			//  elle note que maintenant il faut actualiser la vue
			if (retour_DownloadTask.equals("")) {
				nb_lectures_donnees++;
				if (nb_lectures_donnees>10) {
					
				}
        		StartTimerLectureDonnees(1000,0);
        	} else { 
        		// "NO_CONNECT" ends the polling and leaves the view and the cache files as they
        		// were.
        		if(retour_DownloadTask.contentEquals("NO_CONNECT")) {
        			//rien ici
        		} else {
					document_textview.setText(retour_DownloadTask);
					// Newlines are stored as {{br}} because LectureFichier drops line breaks when
					// it joins lines. onCreate turns {{br}} back into "\n". The timestamp is
					// written after the content, so BesoinTelecharger sees a fresh cache only once
					// the content has been saved.
					EcritureFichier("cache_document_"+doc_demande+".tmp", retour_DownloadTask.replace("\n", "{{br}}"));
					EcritureFichier("time_save_cache_document_"+doc_demande+".txt", String.valueOf(GetTimeNowMinutes()));
        		}
        	}
		}
		public int GetTimeNowMinutes() {
		  // Minutes since the epoch, truncated to int by intValue.
		  Long tsnow = System.currentTimeMillis()/ (60 * 1000);
		  int now = tsnow.intValue();
		  return (now);
		}//fin GetTimeNow
		public void EnvoiEnregistrement(String enregistrement) {
			if (ConnexionOK()) {
				String parametre = "";
			    parametre += "Apli="+getString(R.string.num_volume);	
			    String page = "_"+enregistrement;
			    if (!page.isEmpty()){
			      	parametre += page;  
			    } else {
			       	parametre += "_niveau4";
			    }
			    
			    parametre = parametre.replace("/", "|");
			    parametre = parametre.replace(" - ", "-");
			    parametre = parametre.replace(" :", ":");
			    parametre = parametre.replace(" ", "_");
			    parametre = parametre.replace("é","e");
		        parametre = parametre.replace("è","e");
			    parametre = parametre.replace("à", "a");
			    
			    // The file is rewritten and the service restarted only when the line differs from
			    // the last one sent.
			    if(!LectureFichier("ligne_parametres_stats").contentEquals(parametre)){
			        EcritureFichier("ligne_parametres_stats", parametre);
			        startService(new Intent(this, ServiceEnvoiStats.class));
			    } //fin if(!LectureFichier("ligne_parametres_stats").contentEquals(parametre)){
			}//fin if (ConnexionOk())
		}//fin EnvoiEnregistrement
		private void ChargementAdListenerBanniere() {
			if(adview_chargee) {
				mAdView.setAdListener(new AdListener() {
				    @Override
				    public void onAdClosed() {
				      // Code to be executed when the banner ad is closed.
				    }//fin onAdClosed
					@Override
				    public void onAdFailedToLoad(int errorCode) {
				      // Do something appropriate given an error.
				    }//fin onAdFailedToLoad
					@Override
				    public void onAdLoaded() {
				      // Code to be executed when an ad finishes loading.
				    }//fin onAdLoaded
					@Override
				    public void onAdOpened() {
				      // Code to be executed when the ad is displayed.
				    	EnvoiEnregistrement("GglAdBanniere CLIQUE");
				    	//Stockage fichier nombre de clics effectuées sur les bannieres Google AdMob
				    	String nb_ban_clic = LectureFichier("nb_clic_glg_banniere.dat");
				    	//conversion String -> Int
				    		int int_nb_ban_clic = ConvertStringToInt(nb_ban_clic);
				    	int_nb_ban_clic += 1;
				    	//conversion Int -> String
				    		nb_ban_clic = String.valueOf(int_nb_ban_clic);
				    	EcritureFichier("nb_clic_glg_banniere.dat",nb_ban_clic);
				    }//fin onAdOpened
					@Override
				    public void onAdLeftApplication() {
				      // called when an ad caused the user to leave the application.
				    }//fin onAdLeftApplication
				  });
			}//fin if(adview_chargee)
		}//fin ChargementAdListenerBanniere
		
		
		public int ConvertStringToInt(String str) {
			// Input that does not parse yields 0.
			int myNum = 0;
			try
			{
				myNum = Integer.parseInt(str);
			} catch(NumberFormatException e) {
				//nothing
			}//fin try
			return myNum;
		}//fin ConvertString
}//fin public class DisplayDocumentTexte2 extends AppCompatActivity

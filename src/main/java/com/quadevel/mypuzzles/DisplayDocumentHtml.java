/*
 * Shows one document of the app in a WebView, with optional top and bottom banners. onCreate reads
 * the selected category, sub-category, zone and document from private files and builds the key
 * suffix doc_demande. It then looks up the title, note and URL in the key/value text
 * remote_ini.ini. The page comes from a local cache while that cache is younger than the
 * configured validity; otherwise a background download fills retour_DownloadTask, which a
 * one-second timer polls on the UI thread before showing and caching the page. All persistence
 * goes through LectureFichier and EcritureFichier in one private directory, and statistics lines
 * are written there before ServiceEnvoiStats is started.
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
import android.webkit.WebSettings;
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
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose whole life is driven from onCreate: it sets the orientation, sets up the banners,
 * sets the title, then either hands an external link to another app or shows the document from the
 * cache or the network.
 */
public class DisplayDocumentHtml extends AppCompatActivity {

    /**
     * Log tag used by DownloadTask.onPostExecute when it logs the downloaded text.
     */
    public static final String TAG = "Network Connect";

    /**
     * Selection read from private files in onCreate; joined into doc_demande, e.g.
     * "_cat2_scat1_zone3_doc5".
     */
    String nm_categorie, nm_souscategorie, nm_zone, nm_document;

    ImageView document;
    WebView document_webview;
    /**
     * doc_demande is the suffix appended to "nom", "note" and "url" keys in remote_ini.ini and to
     * the cache file names, so each document has its own cache and timestamp.
     */
    String url_doc, nom_doc, note_doc, doc_demande;

    // Banniere Pub et associe
    ImageView pubimg, pubimgbas;
    AdView mAdView, mAdViewbas;
    LinearLayout banview, admoblayout, banviewbas, admoblayoutbas;
    /**
     * Set once a layout has been emptied, so later calls to the banner methods do not empty it
     * again.
     */
    boolean admoblayout_masque = false, banview_masque = false, admoblayoutbas_masque = false, banviewbas_masque = false;
    /**
     * Banner types read from remote_ini.ini; checked with contains, so one value can hold both
     * "google" and "banview".
     */
    String type_banniere_tete = "", type_banniere_pied = "";
    /**
     * Shared by both banner methods: once either one has loaded an AdView, the other skips
     * loading, and mAdView keeps the view that was loaded first.
     */
    boolean adview_chargee = false;

    // Gestion Download
    private WebView mWebView = null;
    /**
     * Handoff between the download thread and the UI-thread poll: "" means still waiting,
     * "NO_CONNECT" means failure, anything else is the page text.
     */
    String retour_DownloadTask = "";
    /**
     * Exact number of characters loadFromNetwork reads; longer pages are cut at this length and
     * shorter ones are padded with spaces.
     */
    public int max_size_download = 50000;

    int nb_lectures_donnees = 0;  // Nb d'essai de lecture des données reçues

    /**
     * In-memory copy of remote_ini.ini, loaded on the first key lookup and reused by every later
     * lookup.
     */
    String contenu_brut_fichier_remote_ini = "";

    /**
     * Created with the activity on the main thread, so runnables posted to it from the Timer
     * thread run on the UI thread.
     */
    final Handler handlerLectureDonnees = new Handler();  // Handler Timer

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_document_html);

        // Orientation is requested before any views are set up, from the "orientation" key of
        // remote_ini.ini.
        SetOrientation();

        pubimg = (ImageView) findViewById(R.id.BanView);
        pubimg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickBannierePubImage();
            }
        });

        pubimgbas = (ImageView) findViewById(R.id.BanViewbas);
        pubimgbas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickBannierePubImageBas();
            }
        });

        document_webview = (WebView) findViewById(R.id.webview1);

        // détermination des types de bannière (adamob ou ficher image....)
        type_banniere_pied = LectureStringRemoteParametre("type_banniere_pied");
        type_banniere_tete = LectureStringRemoteParametre("type_banniere_tete");

        // With "nopub" in the status file, all four banner containers are emptied at once and
        // neither banner method is called.
        if (LectureFichier("status_affichage_pub.ini").contains("nopub")) {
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

        nm_categorie = LectureFichier("requette_affichage_categorie");
        nm_souscategorie = LectureFichier("requette_affichage_souscategorie");
        nm_zone = LectureFichier("requette_affichage_zone");
        nm_document = LectureFichier("requette_affichage_document");
        // Example: category "2", sub-category "1", zone "3" and document "5" give
        // "_cat2_scat1_zone3_doc5", so the URL key becomes "url_cat2_scat1_zone3_doc5".
        doc_demande = "_cat" + nm_categorie + "_scat" + nm_souscategorie + "_zone" + nm_zone + "_doc" + nm_document;

        nom_doc = LectureStringRemoteParametre("nom" + doc_demande);
        note_doc = LectureStringRemoteParametre("note" + doc_demande);
        url_doc = LectureStringRemoteParametre("url" + doc_demande);

        // The note is shown in parentheses only when remote_ini.ini has one, e.g. "Title (3/5)";
        // otherwise the title is the name alone.
        if (!note_doc.isEmpty()) {
            this.setTitle(nom_doc + " (" + note_doc + ")");
        } else {
            this.setTitle(nom_doc);
        }

        // A URL marked "(external_link)" is opened by another app after the marker is stripped,
        // and this activity finishes at once without loading anything.
        if (url_doc.contains("(external_link)")) {
            String url = url_doc.replace("(external_link)", "");
            AccesURL(url);
            finish();
        } else {
            // When a download is needed the WebView stays empty until the timer poll gets the
            // result; otherwise the cached page is shown at once.
            if (BesoinTelecharger()) {
                SendRequette(url_doc);
            } else {
                String contenu_cache = LectureFichier("cache_document_" + doc_demande + ".tmp");
                // The cache was saved with newlines turned into "{{br}}", because LectureFichier
                // joins lines without separators; this puts the newlines back.
                contenu_cache = contenu_cache.replace("{{br}}", "\n");

                WebSettings settings = document_webview.getSettings();
                settings.setDefaultTextEncodingName("utf-8");
                settings.setJavaScriptEnabled(true);
                settings.setAppCacheEnabled(true);
                // No base URL is given, so the HTML is loaded from the string alone, after
                // CorrectionUTF8 decodes the bytes read one per character.
                document_webview.loadDataWithBaseURL(null, CorrectionUTF8(contenu_cache), "text/html", "utf-8", null);
            }
        }

        // Runs on every display, including the download path, before the download has finished.
        EnvoiStats();  // Execute Envoi Stat par Service;

    } //end de OnCreate


    /**
     * Builds a line such as "Apli=7_Doc:_My_grid_or:v", writes it to ligne_parametres_stats and
     * then starts ServiceEnvoiStats, but only when a network is connected; the ad listener is
     * attached in every case.
     */
    public void EnvoiStats() {
        // Le numero du volume est dans les strings
        if (ConnexionOK()) {

            String parametre = "Apli=" + getString(R.string.num_volume);

            LectureStringRemoteParametre("id_index");

            // nom_doc goes through MiseEnFormeStringStats, so the document name itself never
            // contains ':' or spaces, only the fixed "_Doc:" and "_or:" markers do.
            parametre += "_Doc:";
            parametre += "_" + MiseEnFormeStringStats(nom_doc);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int largeur_ecran = metrics.widthPixels;
            int hauteur_ecran = metrics.heightPixels;
            String orientation = "";
            // Orientation is judged from the current display size; a square screen counts as
            // vertical.
            if (largeur_ecran > hauteur_ecran) {
                orientation = "h";  // horizontal
            } else {
                orientation = "v"; //vertical
            }
            parametre += "_or:" + orientation;

            // These same substitutions are also applied in MiseEnFormeStringStats and
            // EnvoiEnregistrement, so all stats lines share one format.
            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            EcritureFichier("ligne_parametres_stats", parametre);
            startService(new Intent(this, ServiceEnvoiStats.class));
        }
        // Ajout du listner de la bannière Google

        ChargementAdListenerBanniere();
    }


    /**
     * Makes a name fit for a stats line: accented letters are reduced to plain ones, then every
     * character other than a-z, A-Z, 0-9 and '=' becomes '_'.
     */
    public String MiseEnFormeStringStats(String txt) {
        String ligne = txt;
        ligne = ligne.replace("/", "|");
        ligne = ligne.replace(" - ", "-");
        ligne = ligne.replace(" :", ":");
        ligne = ligne.replace(" ", "_");
        // Accents are replaced before the filter loop; otherwise 'é' would fall outside a-z and
        // turn into '_' instead of 'e'.
        ligne = ligne.replace("é", "e");
        ligne = ligne.replace("è", "e");
        ligne = ligne.replace("ê", "e");
        ligne = ligne.replace("à", "a");
        ligne = ligne.replace("â", "a");
        ligne = ligne.replace("ï", "i");
        ligne = ligne.replace("î", "i");
        ligne = ligne.replace("ô", "o");
        ligne = ligne.replace("ö", "o");
        ligne = ligne.replace("û", "u");
        ligne = ligne.replace("ü", "u");
        ligne = ligne.replace("ù", "u");
        ligne = ligne.replace("ç", "c");
        ligne = ligne.replace("°", "o");


        String ret = "";
        int i = 0;
        // Example: "Grille n°3 : facile" becomes "Grille_n°3:_facile", then "Grille_no3:_facile",
        // and finally "Grille_no3__facile", because ':' and '|' are not kept.
        for (i = 0; i < ligne.length(); i++) {
            boolean nochange = false;
            if (ligne.charAt(i) == '=') nochange = true;
            if ((ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z')) nochange = true;
            if ((ligne.charAt(i) >= 'A') && (ligne.charAt(i) <= 'Z')) nochange = true;
            if ((ligne.charAt(i) >= '0') && (ligne.charAt(i) <= '9')) nochange = true;
            if (nochange) {
                ret += ligne.charAt(i);
            } else {
                ret += "_";
            }
        }
        return ret;
    }

    /**
     * Compares the age of this document's cache, in minutes, with the validity from
     * duree_validite_cache.ini; both are read as integer text.
     */
    public boolean BesoinTelecharger() {
        String str_time_cache = LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
        int int_time_cache = 0;
        // With no timestamp file the saved time stays 0, so the age equals the current minute
        // count and a download is always needed.
        if (!str_time_cache.isEmpty()) {
            int_time_cache = Integer.parseInt(str_time_cache);
        }
        int age_cache = GetTimeNowMinutes() - int_time_cache;

        String str_param_age_cache = LectureFichier("duree_validite_cache.ini");
        int int_param_age_cache = 0;
        // A missing validity file gives 0, and since the age is never negative for a past
        // timestamp, the page is then downloaded every time.
        if (!str_param_age_cache.isEmpty()) {
            int_param_age_cache = Integer.parseInt(str_param_age_cache);
        }

        boolean besoin_tel = false;
        // Example: saved at minute 1000, now minute 1030, validity 60 gives an age of 30, which is
        // below 60, so the cache is used.
        if (age_cache >= int_param_age_cache) {
            besoin_tel = true;
        }

        return besoin_tel;
    }

    /**
     * Only the exact values "portrait" and "paysage" lock the screen; any other value, or no key,
     * leaves the system orientation.
     */
    public void SetOrientation() {
        String orientation = LectureStringRemoteParametre("orientation");
        if (orientation.contentEquals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (orientation.contentEquals("paysage")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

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
        boolean retval;

        switch (item.getItemId()) {

            // The options entry opens the Options activity; every other item falls through to the
            // default handling.
            case R.id.menu_options:

                Intent intent1 = new Intent(this, Options.class);
                startActivity(intent1);
                retval = true;
                break;

            case R.menu.menu_accueil:

                retval = true;
                break;

            default:
                retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }


    /**
     * Starts the download and the first one-shot poll one second later; the field is reset to ""
     * first so the poll waits for this request and not an older result.
     */
    private void SendRequette(String requette) {
        if (ConnexionOK()) {

            retour_DownloadTask = "";
            new DownloadTask().execute(requette);
            StartTimerLectureDonnees(1000, 0);

        } else {
            // With no network nothing is started and no poll runs, so the WebView stays empty.
            retour_DownloadTask = "NO_CONNECT";
        }
    }


    // *******************  BANNIERES SUP ET BAS ******************************
    public void GestionBanniereSup() {

        // ***************** BANNIERES PUB ***********************************
        // Il faut détecter si banniere pub ou pas...
        if (LectureFichier("status_affichage_pub.ini").contains("nopub")) return;  //Pas de banniere

        // The Google banner loads only if the type mentions "google" and a network is up;
        // otherwise its container is emptied so it takes no space.
        if (type_banniere_tete.contains("google") && ConnexionOK()) {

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

        if (type_banniere_tete.contains("banview")) {
            // The image banner is read from the same private directory as the other files, under
            // the name given by the "banniere_sup_fichier" key.
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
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


    /**
     * Same steps as GestionBanniereSup for the bottom banner, using the "pied" type, the bottom
     * views and the "banniere_inf_fichier" key.
     */
    public void GestionBanniereBas() {

        // ***************** BANNIERES PUB ***********************************
        // Il faut détecter si banniere pub ou pas...
        if (LectureFichier("status_affichage_pub.ini").contains("nopub")) return;  //Pas de banniere

        if (type_banniere_pied.contains("google") && ConnexionOK()) {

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

        if (type_banniere_pied.contains("banview")) {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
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

    /**
     * Empties both bottom banner containers without checking the type or setting the _masque
     * flags.
     */
    public void MasquageBanniereBas() {
        admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
        admoblayoutbas.removeAllViews();

        banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
        banviewbas.removeAllViews();
    }

    /**
     * Opens the link set for the top image banner; AccesURL shows a forced message when offline.
     */
    public void ClickBannierePubImage() {
        String url = LectureStringRemoteParametre("banniere_sup_link");
        AccesURL(url);
    }

    public void ClickBannierePubImageBas() {
        String url = LectureStringRemoteParametre("banniere_inf_link");
        AccesURL(url);
    }

    // ********************  INPUT/OUPUT FICHIERS ET INFO BULLES ***************************************************
    // Lecture la valeur d'un string dans le fichier remote_ini.ini, charge OPTION LANGUE
    private String LectureStringRemoteParametre(String _nm_valeur) {

        String nm_valeur = _nm_valeur;

        // Option LANGUE : ajoute le suffixe de langue au nom si la cle existe

        // si vide, on charge
        if (contenu_brut_fichier_remote_ini.isEmpty()) {
            contenu_brut_fichier_remote_ini = LectureFichier("remote_ini.ini");
        }

        if (contenu_brut_fichier_remote_ini.contains("<" + nm_valeur + "_" + getString(R.string.language) + "> = ")) {
            nm_valeur = nm_valeur + "_" + getString(R.string.language);  //ex: <nbrecol_fr>
        }


        String stringvaleur = "";

        String contenu_fichier = contenu_brut_fichier_remote_ini;
        String nm_param = nm_valeur;

        if (contenu_fichier.contentEquals("")) return stringvaleur; //non trouvé
        // An empty key returns the whole file content instead of one value.
        if (nm_param.contentEquals("")) return contenu_fichier;

        String recherche = "<" + nm_param + "> = ";

        // An unknown key returns "", which callers treat as "not set".
        if (!contenu_fichier.contains(recherche)) {
            return stringvaleur;
        }

        // Only the first match is used, and the value runs up to the next ';'. Example:
        // "<orientation> = portrait;" gives "portrait".
        int pos_param_shift = contenu_fichier.indexOf(recherche, 0);
        int pos_param_start = pos_param_shift + recherche.length();
        int pos_param_stop = contenu_fichier.indexOf(";", pos_param_start);

        stringvaleur = contenu_fichier.substring(pos_param_start, pos_param_stop);
        // Values are stored on one line, so "{{br}}" or "{{BR}}" stands for a newline.
        stringvaleur = stringvaleur.replace("{{br}}", "\n");
        stringvaleur = stringvaleur.replace("{{BR}}", "\n");

        return stringvaleur;
    }

    // Lecture la valeur d'un int dans le fichier remote_ini.ini
    private int LectureIntRemoteParametre(String nm_valeur) {
        // Returns 0 both for a missing key and for text that does not parse as an int.
        int intvaleur = 0;

        String stringvaleur = "";
        stringvaleur = LectureStringRemoteParametre(nm_valeur);

        if (!stringvaleur.contentEquals("")) {
            try {
                intvaleur = Integer.parseInt(stringvaleur);
            } catch (Exception e) {
            }
        }

        return intvaleur;
    }


    /**
     * Creates the file if needed and replaces any earlier content, since FileOutputStream is
     * opened without append; errors are only printed.
     */
    private void EcritureFichier(String nomFichier, String monText) {
        BufferedWriter writer = null;
        try {
            File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
            newfile.createNewFile();
            // Ecrire dans le fichier ...
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            writer.write(monText);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    // Lecture d'un fichier
    private String LectureFichier(String nomFichier) {

        File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
        String monText = "";
        if (!newfile.exists()) {
            monText = ""; //Fichier n'existe pas
            return monText;
        }


        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            monText = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return monText;
    }


    // *************************** INFO BULLES and MESSAGE BOX ********************************************
    private void InfoBulle(String message, boolean force) {
        if ((LectureFichier("info_bulles_aide.ini").contentEquals("oui")) || (force == true)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            // Gérer le centrage de la fenetre
            toast.setGravity(Gravity.CENTER, 0, 0);
            // Gérer la couleur de la fonte
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);  // couleur ici !!!!!
            toast.show();
        }
    }


    /**
     * Simple modal message with one OK button that only closes it.
     */
    public void MessageBox(String message, String titre) {
        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }


    // ********************************** ACCES URL ***********************************************
    public void AccesURL(String url) {
        if (ConnexionOK() == true) {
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
    }


    // ********************************** DETECTION CONNEXION ********************************************
    // Test Si la connexion est OK
    public boolean ConnexionOK() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }


    // ********************************** DOWNLOAD THREADS *************************************
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                return loadFromNetwork(urls[0]);
            } catch (IOException e) {
                // Any I/O error ends as "NO_CONNECT", which stops the poll without loading
                // anything.
                return "NO_CONNECT";
            }
        }

        // onPostExecute logs the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, result);
        }
    }


    /**
     * Reads exactly max_size_download characters, one byte at a time. At end of stream read()
     * returns -1, and its char cast 0xFFFF is above 255, so the tail becomes spaces, as do 0
     * bytes.
     */
    private String loadFromNetwork(String urlString) throws IOException {

        InputStream stream = null;
        String str = "";

        try {
            stream = downloadUrl(urlString);
            char[] buffer = new char[max_size_download];
            char tmp;
            for (int i = 0; i < max_size_download; i++) {
                tmp = (char) stream.read();
                if ((tmp > 255) || (tmp < 1))
                    buffer[i] = ' ';
                else
                    buffer[i] = tmp;
            }

            str = new String(buffer);

            // on enleve les doublons d'espaces pour réduire la taille des données
            while (str.contains("  ")) {
                str = str.replace("  ", " ");
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
            // On a read error str is still "", so the failure marker is set before the exception
            // reaches doInBackground; on success str is never empty, since padding leaves at least
            // one space.
            if (str.isEmpty()) retour_DownloadTask = "NO_CONNECT"; //echec seulement : en cas de succes le poll ne doit pas le voir
        }
        retour_DownloadTask = str;
        return str;
    }


    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);

        InputStream stream = null;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setReadTimeout(20000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);

        // For this use case, set HTTP method to GET.
        conn.setRequestMethod("GET");
        // Already true by default but setting just in case; needs to be true since this
        // request is carrying an input (response) body.
        conn.setDoInput(true);
        // Open communications link (network traffic occurs here).
        conn.connect();
        // Retrieve the response body as an InputStream.
        stream = conn.getInputStream();
        return stream;
    }


    // *************************** TIMER ET TACHES LIES **********************************************

    public void StartTimerLectureDonnees(long time_initial, long time_repet) {
        //Init Timer
        Timer myTimer;
        myTimer = new Timer();

        if (time_repet == 0) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerLectureDonnees();
                    myTimer.cancel(); //tir unique : le thread du timer est libere
                }
            }, time_initial);
        } else {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnTimerLectureDonnees();
                }
            }, time_initial, time_repet);
        }
    }

    /**
     * Runs on the Timer thread, so it only posts to the main-thread handler; the WebView must be
     * touched from the UI thread.
     */
    private void OnTimerLectureDonnees() {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the handler.
        handlerLectureDonnees.post(new Runnable() {

            public void run() {
                FonctionTimerLectureDonnees();
            }
        });
    }


    /**
     * Polls the download result: while the field is "" it schedules another one-shot check a
     * second later, so polling goes on once per second until a result or "NO_CONNECT" arrives.
     */
    public void FonctionTimerLectureDonnees() {
        if (retour_DownloadTask.equals("")) {
            nb_lectures_donnees++;
            if (nb_lectures_donnees > 10) {
            }
            StartTimerLectureDonnees(1000, 0);
        } else {
            // Only real content is shown and cached; "NO_CONNECT" ends the polling and leaves the
            // WebView and the old cache as they were.
            if (!retour_DownloadTask.contentEquals("NO_CONNECT")) {
                WebSettings settings = document_webview.getSettings();
                settings.setDefaultTextEncodingName("utf-8");
                settings.setJavaScriptEnabled(true);
                settings.setAppCacheEnabled(true);
                document_webview.loadDataWithBaseURL(null, CorrectionUTF8(retour_DownloadTask), "text/html", "utf-8", null);
                // The page is cached with newlines as "{{br}}" and stamped with the current
                // minute, which BesoinTelecharger later compares with the validity.
                EcritureFichier("cache_document_" + doc_demande + ".tmp", retour_DownloadTask.replace("\n", "{{br}}"));
                EcritureFichier("time_save_cache_document_" + doc_demande + ".txt", String.valueOf(GetTimeNowMinutes()));
            }
        }
    }

    public String CorrectionUTF8(String txt) {
        // Correction lecture UTF-8
        String htcode = txt;
        // un octet par caractere a la lecture : les octets sont relus en UTF-8, BOM retire
        htcode = new String(txt.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).replace("\ufeff", "");
        return htcode;
    }


    /**
     * Minutes since the Unix epoch, used only for cache age; the count is small enough to fit in
     * an int.
     */
    public int GetTimeNowMinutes() {
        Long tsNow = System.currentTimeMillis()/60000;
        int now = tsNow.intValue();
        return now;
    }


    // ********************************* ENVOI STATS *******************************************
    // Procedure ENVOI_ENREGISTREMENT
    public void EnvoiEnregistrement(String enregistrement) {

        if (ConnexionOK()) {

            String parametre = "Apli=" + getString(R.string.num_volume);

            String page = "";
            page = "_" + enregistrement;

            if (!page.isEmpty()) {
                parametre += page;
            } else {
                parametre += "_niveau4";
            }

            parametre = parametre.replace("/", "|");
            parametre = parametre.replace(" - ", "-");
            parametre = parametre.replace(" :", ":");
            parametre = parametre.replace(" ", "_");
            // enlever les accents
            parametre = parametre.replace("é", "e");
            parametre = parametre.replace("è", "e");
            parametre = parametre.replace("à", "a");


            if (!LectureFichier("ligne_parametres_stats").contentEquals(parametre)) {
                EcritureFichier("ligne_parametres_stats", parametre);
                startService(new Intent(this, ServiceEnvoiStats.class));
            }
        }
    }


    // Ajout du listner de la bannière Google
    private void ChargementAdListenerBanniere() {
        if (adview_chargee) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                }

                // Each ad opening records a stats event and adds one to the click count kept in
                // nb_clic_glg_banniere.dat.
                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    EnvoiEnregistrement("GglAdBanniere CLIQUE");

                    String nb_ban_clic = LectureFichier("nb_clic_glg_banniere.dat");
                    // A missing count file reads as "", which ConvertStringToInt turns into 0, so
                    // the first click stores "1".
                    int int_nb_ban_clic = ConvertStringToInt(nb_ban_clic);
                    int_nb_ban_clic++;
                    nb_ban_clic = String.valueOf(int_nb_ban_clic);

                    EcritureFichier("nb_clic_glg_banniere.dat", nb_ban_clic);
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        }
    }

    /**
     * Returns 0 for empty or non-numeric text instead of throwing.
     */
    public int ConvertStringToInt(String str){
        int myNum = 0;

        try {
            myNum = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {
            // Handle parse error.
        }
        return myNum;
    }

} //end_public_class

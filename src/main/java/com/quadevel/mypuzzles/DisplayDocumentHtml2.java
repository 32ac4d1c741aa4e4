/*
 * Shows one document, named by small files in the app's private folder, as HTML in a WebView, with
 * optional header and footer ad banners. onCreate reads the document name, note and URL from those
 * files. It then either opens an external link and closes, or shows a cached copy that is still
 * fresh, or downloads the page. A download runs in a DownloadTask, and a one-shot Timer polls the
 * shared field retour_DownloadTask every second, through the main-thread Handler, until the text
 * can be shown and cached. Settings come from remote_ini.ini, parsed as "<name> = value;" entries,
 * and each visit is written to ligne_parametres_stats before ServiceEnvoiStats is started.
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

public class DisplayDocumentHtml2  extends AppCompatActivity {

    ImageView document;
    WebView document_webview;
    String nm_document,url_doc;

    String nom_doc,note_doc;

    String nm_categorie,nm_souscategorie,nm_zone,doc_demande;

    LinearLayout admoblayout;

    LinearLayout banview;

    LinearLayout admoblayoutbas;

    LinearLayout banviewbas;
    ImageView pubimg;

    ImageView pubimgbas;
    AdView mAdView;

    AdView mAdViewbas;

    /**
     * Set once the matching layout has been emptied, so that repeated calls to GestionBanniereSup
     * or GestionBanniereBas call removeAllViews only the first time.
     */
    boolean admoblayout_masque=false;
    boolean banview_masque=false;
    boolean admoblayoutbas_masque=false;
    boolean banviewbas_masque=false;
    String type_banniere_tete="";
    String type_banniere_pied="";
    /**
     * Shared by both banners: once either banner has started a Google ad request, the other skips
     * its own, so at most one AdView is loaded and mAdView points to it.
     */
    boolean adview_chargee=false;

    private WebView mWebView = null;
    /**
     * Created while the activity is being built on the main thread, so the Runnables it posts run
     * on that thread and can touch the WebView.
     */
    final Handler handlerLectureDonnees = new Handler();

    int nb_lectures_donnees=0;

    /**
     * Holds the whole remote_ini.ini text after the first parameter lookup, so later lookups don't
     * reread the file; it is reread only while it is still empty.
     */
    String contenu_brut_fichier_remote_ini="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_document_html2);

        // Runs before any view work, so a fixed portrait or landscape orientation is requested as
        // early as possible.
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

        // Both banner types must be read before GestionBanniereSup and GestionBanniereBas run,
        // because those methods test these fields for "google" and "banview".
        type_banniere_pied=LectureStringRemoteParametre("type_banniere_pied");
        type_banniere_tete=LectureStringRemoteParametre("type_banniere_tete");

        // When ads are switched off, all four banner layouts are emptied at once and none of the
        // banner logic runs.
        if (LectureFichier("status_affichage_pub.ini").contains("nopub")==true) {
            admoblayout = (LinearLayout) findViewById(R.id.admoblayout);
            admoblayout.removeAllViews();
            banview = (LinearLayout) findViewById(R.id.viewbanLayout);
            banview.removeAllViews();
            admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
            admoblayoutbas.removeAllViews();
            banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
            banviewbas.removeAllViews();
        }
        else {
            GestionBanniereSup();
            GestionBanniereBas();
        }

        // Each value is the full content of a small file in the private folder; a missing file
        // gives "", so the title falls back to the bare name.
        nom_doc=LectureFichier("requette_affichage_nom_doc");
        note_doc=LectureFichier("requette_affichage_note_doc");
        url_doc=LectureFichier("requette_affichage_url_doc");

        if (url_doc.isEmpty()==false)
            doc_demande=GetNmTempFromUrl(url_doc);

        if (note_doc.isEmpty()==false)
            setTitle(nom_doc+" ("+note_doc+")");
        else
            setTitle(nom_doc);

        // A URL marked "(external_link)" is opened in another app with the marker removed, and
        // this activity is closed instead of showing it.
        if (url_doc.contains("(external_link)")==true){
            String url = url_doc.replace("(external_link)","");
            AccesURL(url);
            // finish() does not stop onCreate, so EnvoiStats below still runs for external links.
            finish();
        }
        else {
            // Either starts a download that the timer poll shows later, or shows the cached copy
            // right away.
            if (BesoinTelecharger() == true) {
                SendRequette(url_doc);
            } else {
                // The cache file was written with newlines replaced by "{{br}}", because
                // LectureFichier joins lines without separators; the replace restores them.
                String contenu_cache = LectureFichier("cache_document_" + doc_demande + ".tmp").replace("{{br}}", "\n");

                WebSettings spmWebSettings = document_webview.getSettings();

                spmWebSettings.setDefaultTextEncodingName("utf-8");


                spmWebSettings.setJavaScriptEnabled(true);

                spmWebSettings.setAppCacheEnabled(true);

                // The cached text holds one char per downloaded byte, so CorrectionUTF8 is needed
                // here just as for fresh downloads.
                document_webview.loadDataWithBaseURL(null, (CorrectionUTF8(contenu_cache)), "text/html", "utf-8", null);

            }
        }

        // Runs last so that the AdView loaded by the banner methods above exists when EnvoiStats
        // attaches its listener.
        EnvoiStats();

    }

    /**
     * Builds a stats line such as "Apli=<volume>_Doc:_<name>_or:v" from the volume string, the
     * cleaned document name and the screen orientation, stores it, then starts ServiceEnvoiStats.
     * The ad listener is attached afterwards whether or not a network is connected.
     */
    public void EnvoiStats(){

        if (ConnexionOK() == true) {

            String parametre = "Apli=" + getString(R.string.num_volume);
            LectureStringRemoteParametre("id_index");
            parametre = parametre + "_Doc:";
            parametre = parametre + "_" + MiseEnFormeStringStats(nom_doc);

            //ajout Orientation
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int largeur_ecran = displaymetrics.widthPixels;
            int hauteur_ecran = displaymetrics.heightPixels;

            String orientation ="";
            // Width greater than height counts as landscape "h"; a square screen counts as "v".
            if (largeur_ecran>hauteur_ecran) orientation="h";
            else orientation="v";

            parametre=parametre+"_or:"+orientation;

            // The same substitutions as in MiseEnFormeStringStats, applied to the whole line,
            // including the "Apli=" prefix and the orientation part.
            parametre = parametre.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_");

            // The line is stored in this file before the service is started, and
            // EnvoiEnregistrement compares against it to avoid sending the same line twice.
            EcritureFichier("ligne_parametres_stats", parametre); //memorisation du dernier enregistrement

            startService(new Intent(this, ServiceEnvoiStats.class)); //lancement du service d'envoi des stats

        }
        // Only does anything when adview_chargee is true, that is, after a banner method has
        // loaded a Google ad.
        ChargementAdListenerBanniere();
    }

    /**
     * First folds common accented letters to plain ASCII and rewrites separators, then replaces
     * every char other than '=', a-z, A-Z or 0-9 with '_'. Example: "Page 2/3" becomes "Page_2|3"
     * after the replaces, then "Page_2_3" after the filter.
     */
    public String MiseEnFormeStringStats(String txt) {

        String ligne=txt;

        ligne = ligne.replace("/", "|").replace(" - ", "-").replace(" :", ":").replace(" ", "_").replace("é", "e").replace("è", "e").replace("ê", "e").replace("à", "a").replace("â", "a").replace("ï", "i").replace("î", "i").replace("ô", "o").replace("ö", "o").replace("û", "u").replace("ü", "u").replace("ù", "u").replace("ç", "c").replace("°", "o");
        String ret = "";
        for (int i = 0; i < ligne.length(); i++) {
            boolean nochange=false;
            if ((ligne.charAt(i)) == '=') nochange=true;
            if ((ligne.charAt(i) >= 'a') && (ligne.charAt(i) <= 'z')) nochange=true;
            if ((ligne.charAt(i) >= 'A') && (ligne.charAt(i) <= 'Z')) nochange=true;
            if ((ligne.charAt(i) >= '0') && (ligne.charAt(i) <= '9')) nochange=true;
            // The filter also turns the '|' and '-' produced by the replaces above into '_', so
            // those replaces only matter for how many underscores result.
            if (nochange==true) ret += ligne.charAt(i);
            else ret += "_";
        }
        return ret;

    }
    public String GetNmTempFromUrl(String url){
        String ret=url;
        ret=ret.replace("http://", "_").replace(".", "_").replace("+", "_").replace("-", "_").replace("\\", "_").replace("/", "_").replace(":", "_").replace("*", "_").replace("?", "_").replace("\"", "_").replace("<", "_").replace(">", "_").replace("|", "_").replace("#", "_").replace("£", "_").replace("$", "_").replace("[", "_").replace("]", "_").replace("(", "_").replace(")", "_").replace("{", "_").replace("}", "_").replace("&", "_").replace("%", "_").replace("~", "_").replace("!", "_").replace(";", "_");
        return ret;
    }

    /**
     * Decides whether the cached copy is too old by comparing its age in minutes with the validity
     * stored in duree_validite_cache.ini.
     */
    public boolean BesoinTelecharger(){

        boolean ret=true;

        int int_time_cache=0;
        // A missing timestamp counts as 0, which makes the cache age equal to the current minute
        // count, so a download is always needed.
        String str_time_cache=LectureFichier("time_save_cache_document_" + doc_demande + ".txt");
        if (str_time_cache.isEmpty()==false) {
          int_time_cache = Integer.parseInt(str_time_cache);
        }
        // Example: saved at minute 1000, now 1030, validity 60 gives age 30, and 30 < 60 means no
        // download.
        int age_cache=GetTimeNowMinutes()-int_time_cache;

        int int_param_age_cache=0;
        String str_param_age_cache=LectureFichier("duree_validite_cache.ini");
        if (str_param_age_cache.isEmpty()==false) {
            int_param_age_cache = Integer.parseInt(str_param_age_cache);
        }

        // A missing or zero validity makes every age fail the test (age < 0 is never true for a
        // past timestamp), so the document is downloaded every time.
        ret = !(age_cache < int_param_age_cache);

        return ret;
    }

    /**
     * "portrait" or "paysage" lock the orientation; any other value, including "", leaves it
     * unchanged.
     */
    public void SetOrientation(){
        String orientation = LectureStringRemoteParametre("orientation");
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
        // Handle action bar item clicks here.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_options:
                Intent intent = new Intent(this, Options.class);
                startActivity(intent);
                break;
            case R.menu.menu_accueil:
                break;
            default: ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * With no connection the result is set straight to "NO_CONNECT" and no poll is started, so
     * nothing is shown in the WebView.
     */
    private void SendRequette(String requette) {

        if (ConnexionOK() == true){
            // Cleared before the task starts, so the first poll one second later sees "" and keeps
            // waiting instead of reusing an old result.
            retour_DownloadTask = "";
            new DownloadTask().execute(requette);
            // A single delayed run; FonctionTimerLectureDonnees schedules the next one while the
            // result is still empty.
            StartTimerLectureDonnees(1000, 0);
        }
        else retour_DownloadTask = "NO_CONNECT";
    }

    /**
     * Header banner: loads a Google ad when the type contains "google" and a network is connected,
     * otherwise empties the AdMob layout. A type containing "banview" shows a local image file,
     * otherwise the image layout is emptied.
     */
    public void GestionBanniereSup(){
        if (LectureFichier("status_affichage_pub.ini").contains("nopub") == false) {
            String contenu=type_banniere_tete;

            if ((contenu.contains("google")==true) && (ConnexionOK() == true)){
                // Look up the AdView as a resource and load a request.
                if (adview_chargee==false) {
                    // Only the first banner to reach this point loads, because adview_chargee is
                    // shared with GestionBanniereBas.
                    mAdView = (AdView) findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    mAdView.loadAd(adRequest);
                    adview_chargee = true;
                }
            }
            else {
                if (admoblayout_masque==false) {
                    admoblayout = (LinearLayout) findViewById(R.id.admoblayout);
                    admoblayout.removeAllViews();
                    admoblayout_masque=true;
                }
            }

            if (contenu.contains("banview")==true) {
                File dir = DisplayDocumentHtml2.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                // The image file name comes from remote_ini.ini and is looked up in the same
                // private folder the other files use.
                String contenu2 = dir.getAbsolutePath() + java.io.File.separator + LectureStringRemoteParametre("banniere_sup_fichier");
                pubimg.setImageDrawable(Drawable.createFromPath(contenu2));
            }
            else {
                if (banview_masque==false) {
                    banview = (LinearLayout) findViewById(R.id.viewbanLayout);
                    banview.removeAllViews();
                    banview_masque=true;
                }
            }

        }

    }
    /**
     * Footer counterpart of GestionBanniereSup, using adViewbas, banniere_inf_fichier and the
     * footer layouts. Its Google ad is skipped when the header has already loaded one.
     */
    public void GestionBanniereBas(){
        if (LectureFichier("status_affichage_pub.ini").contains("nopub") == false) {

            String contenu=type_banniere_pied;

            if ((contenu.contains("google")==true) && (ConnexionOK() == true)){
                if (adview_chargee==false) {
                    mAdView = (AdView) findViewById(R.id.adViewbas);
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    mAdView.loadAd(adRequest);
                    adview_chargee = true;
                }
            }
            else {
                if (admoblayoutbas_masque==false) {
                    admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
                    admoblayoutbas.removeAllViews();
                    admoblayoutbas_masque=true;
                }
            }


            if (contenu.contains("banview")==true) {
                File dir = DisplayDocumentHtml2.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
                String contenu2 = dir.getAbsolutePath() + java.io.File.separator + LectureStringRemoteParametre("banniere_inf_fichier");
                pubimgbas.setImageDrawable(Drawable.createFromPath(contenu2));
            }
            else {
                if (banviewbas_masque==false) {
                    banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
                    banviewbas.removeAllViews();
                    banviewbas_masque=true;
                }
            }
        }
    }

    public void MasquageBanniereBas(){
        admoblayoutbas = (LinearLayout) findViewById(R.id.admoblayoutbas);
        admoblayoutbas.removeAllViews();
        banviewbas = (LinearLayout) findViewById(R.id.viewbanLayoutbas);
        banviewbas.removeAllViews();
    }

    /**
     * The click target of each image banner is read from remote_ini.ini when it is clicked, not
     * when the banner is set up.
     */
    public void ClickBannierePubImage() {
        String url=LectureStringRemoteParametre("banniere_sup_link");
        AccesURL(url);
    }

    public void ClickBannierePubImageBas() {
        String url=LectureStringRemoteParametre("banniere_inf_link");
        AccesURL(url);
    }

    /**
     * Looks up "<name> = value;" in remote_ini.ini and returns the text between " = " and the next
     * ';'. A "<name>_<language>" entry is used instead when present. Example: with language "fr"
     * and both "<orientation> = paysage;" and "<orientation_fr> = portrait;", the result is
     * "portrait". "{{br}}" and "{{BR}}" become newlines.
     */
    private String LectureStringRemoteParametre(String _nm_valeur) {

        String nm_valeur=_nm_valeur;

        if (contenu_brut_fichier_remote_ini.isEmpty()==true) contenu_brut_fichier_remote_ini=LectureFichier("remote_ini.ini");

        // The language check only looks for the key marker, so the localized entry wins wherever
        // it appears in the file.
        if (contenu_brut_fichier_remote_ini.contains("<"+ nm_valeur + "_"+ getString(R.string.language)+"> = ")) nm_valeur = nm_valeur +"_"+getString(R.string.language);

        String resultat="";

        // An empty or missing ini file gives "" for every name.
        if (contenu_brut_fichier_remote_ini.contentEquals("")) resultat="";
        else {
            // An empty name returns the whole raw ini text.
            if (nm_valeur.contentEquals("")) resultat=contenu_brut_fichier_remote_ini;
            else {
                String recherche = "<"+ nm_valeur + "> = ";
                if (contenu_brut_fichier_remote_ini.contains(recherche) == false) {
                    resultat="";
                }
                else {
                    // indexOf finds the first match only, so a duplicate key keeps its first
                    // value.
                    int index1 = contenu_brut_fichier_remote_ini.indexOf(recherche, 0) + recherche.length();
                    int index2 = contenu_brut_fichier_remote_ini.indexOf(";", index1);
                    String param = contenu_brut_fichier_remote_ini.substring(index1, index2);
                    param = param.replace("{{br}}", "\n");
                    param = param.replace("{{BR}}", "\n");
                    resultat=param;
                }
            }
        }
        return resultat;
    }

    /**
     * A missing or non-numeric value gives 0.
     */
    private int LectureIntRemoteParametre(String nm_valeur) {

        int intvaleur = 0;
        String stringvaleur;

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
     * Overwrites the named file in the private folder with the text; errors are only printed, so
     * the caller can't tell that a write failed.
     */
    private void EcritureFichier(String nomFichier,String monText){

        File newfile;

        BufferedWriter bw = null;

        try {
            File dir = DisplayDocumentHtml2.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
            newfile=new File(dir.getAbsolutePath() + java.io.File.separator + nomFichier);
            newfile.createNewFile();

            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
            //write file
            bw.write(monText);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //close the file
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns "" for a missing file. Lines are concatenated without separators, which is why
     * callers encode newlines as "{{br}}" before writing.
     */
    private String LectureFichier(String nomFichier){

        File newfile;
        BufferedReader br = null;
        String monText="";

        File dir = DisplayDocumentHtml2.this.getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
        newfile = new File(dir.getAbsolutePath() + java.io.File.separator + nomFichier);

        if (newfile.exists()){

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));

                String line;

                StringBuffer buffer = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }

                monText=buffer.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null)
                        br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }
        return monText;
    }

    /**
     * Shows a centered toast with yellow text when help bubbles are set to "oui", or always when
     * force is true.
     */
    private void InfoBulle(String message,boolean force){

        if ((LectureFichier("info_bulles_aide.ini").contentEquals("oui")) || (force==true)){
            Toast toast = Toast.makeText(this, message , Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(Color.YELLOW);
            toast.show();
        }
    }

    public void MessageBox(String message,String titre){

        new AlertDialog.Builder(this)
                .setTitle(titre)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .show();
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; without a connection a forced toast is
     * shown instead.
     */
    public void AccesURL(String url){
        if (ConnexionOK()==true) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(url);
            i.setData(u);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // lien absent de l'index ou sans application pour l'ouvrir : rien a ouvrir
            }
        }
        else InfoBulle(getString(R.string.message_non_connecte),true);
    }

    /**
     * True as soon as any network reported by getAllNetworkInfo is in the CONNECTED state.
     */
    public boolean ConnexionOK(){

        ConnectivityManager ConnectionManager=(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(ConnectionManager != null){
            NetworkInfo[] networkInfo=ConnectionManager.getAllNetworkInfo();

            if(networkInfo != null)
                for(int i=0;i < networkInfo.length;i++)
                    if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
        }

        return false;

    }

    public static final String TAG = "Network Connect";

    /**
     * loadFromNetwork always reads exactly this many chars: a shorter page is padded with spaces
     * and a longer one is cut off.
     */
    public int max_size_download = 50000;

    /**
     * Shared between threads: "" means still waiting, "NO_CONNECT" means failed, and anything else
     * is the downloaded text for the poll to show.
     */
    String retour_DownloadTask ="";

    /**
     * Runs loadFromNetwork off the main thread; the result reaches the UI through
     * retour_DownloadTask and the timer poll, not through onPostExecute.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                return loadFromNetwork(urls[0]);

            } catch (IOException e) {
                // On failure the finally block in loadFromNetwork has already set
                // retour_DownloadTask to "NO_CONNECT" before this return.
                return "NO_CONNECT";

            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, result); // just pour debug
        }
    }


    /**
     * Reads max_size_download values one byte at a time, stores each byte as one char, and
     * collapses runs of spaces.
     */
    private String loadFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        String str = "";

        try {
            stream = downloadUrl(urlString);

            char[] buffer=new char[max_size_download];

            for (int i = 0; i < buffer.length; i++) {
                // read() returns -1 at end of stream, which the cast turns into 0xFFFF; that and
                // byte 0 fall outside 1..255 and become spaces.
                char tmp=(char)stream.read();
                if ((tmp <= 255) && (tmp >= 1)) buffer[i]= tmp;
                else  buffer[i]=' ';
            }

            str=new String(buffer);

            // Repeats until no double space is left, so the end-of-stream padding collapses to a
            // single trailing space. Runs of spaces inside the HTML collapse the same way.
            while (str.contains("  ")==true) {
                str=str.replace("  "," ");
            }

        } finally {
            if (stream != null) {
                stream.close();
            }

            if (str.isEmpty()) retour_DownloadTask = "NO_CONNECT"; //echec seulement : en cas de succes le poll ne doit pas le voir

        }

        // Only reached when nothing threw, so the poll sees the full text; on an exception the
        // "NO_CONNECT" set in finally stays.
        retour_DownloadTask = str;

        return str;
    }

    /**
     * Opens a GET connection with a 15 s connect timeout and a 20 s read timeout; getInputStream
     * throws IOException on connection or HTTP errors.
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
     * With time_repet 0 the task runs once and cancels its own Timer, so each poll uses a new
     * Timer thread that ends after one run. Otherwise it repeats every time_repet ms.
     */
    public void StartTimerLectureDonnees(long time_initial, long time_repet) {
        Timer myTimer;
        myTimer = new Timer();
        if (time_repet == 0) myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                OnTimerLectureDonnees();
                myTimer.cancel(); //tir unique : le thread du timer est libere
            }
        }, time_initial);
        else myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                OnTimerLectureDonnees();
            }
        }, time_initial, time_repet);

    }

    /**
     * Called on the Timer thread, so the work is posted to the main-thread Handler before it
     * touches any views.
     */
    private void OnTimerLectureDonnees() {
        handlerLectureDonnees.post(new Runnable() {
            public void run() {
                FonctionTimerLectureDonnees();
            }
        });
    }

    /**
     * Poll step: while the result is "" it counts the attempt and checks again in one second. On
     * "NO_CONNECT" polling stops with nothing shown. Any other text is displayed and cached.
     */
    public void FonctionTimerLectureDonnees() {

        if (retour_DownloadTask.equals("")==true){
            nb_lectures_donnees++;
            if (nb_lectures_donnees>10) {
            }
            StartTimerLectureDonnees(1000,0);
        }
        else if (retour_DownloadTask.contentEquals("NO_CONNECT")==true){

        }
        else {


            // Same WebView setup as for the cached copy in onCreate, so both paths render alike.
            WebSettings spmWebSettings = document_webview.getSettings();

            spmWebSettings.setDefaultTextEncodingName("utf-8");


            spmWebSettings.setJavaScriptEnabled(true);

            spmWebSettings.setAppCacheEnabled(true);

            document_webview.loadDataWithBaseURL(null, (CorrectionUTF8(retour_DownloadTask)), "text/html", "utf-8", null);

            // Newlines are encoded as "{{br}}" because LectureFichier would join the lines; the
            // raw text is cached, and CorrectionUTF8 is applied again when it is read back.
            EcritureFichier("cache_document_" + doc_demande + ".tmp", retour_DownloadTask.replace("\n", "{{br}}"));
            // The timestamp is written after the content, in minutes, for BesoinTelecharger to
            // compare.
            EcritureFichier("time_save_cache_document_" + doc_demande + ".txt", String.valueOf(GetTimeNowMinutes()));


        }

    }

    /**
     * Each char holds one byte, so converting back through ISO-8859-1 gives the original bytes,
     * which are then decoded as UTF-8. Example: the bytes C3 A9 read as the chars "Ã©" become "é".
     */
    public String CorrectionUTF8(String txt){

        String htcode=txt;

        // un octet par caractere a la lecture : les octets sont relus en UTF-8, BOM retire
        htcode=new String(htcode.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).replace("\ufeff", "");

        return htcode;

    }

    /**
     * Whole minutes since the Unix epoch; the value fits comfortably in an int.
     */
    public int GetTimeNowMinutes()  {
        Long tsnow =  System.currentTimeMillis()/60000;
        int now=tsnow.intValue();
        return now;
    }

    /**
     * Builds "Apli=<volume>_<record>" with accents and separators simplified, and sends it only if
     * it differs from the last stored line, so the same event is not sent twice in a row.
     */
    public void EnvoiEnregistrement(String enregistrement){

        if (ConnexionOK() == true) {

            String parametre="Apli=" + getString(R.string.num_volume);

            String page="_" +enregistrement;

            if ((page.isEmpty() == false) && (page.equals("") == false)) parametre = parametre + page;
            else parametre = parametre + "_niveau4";

            parametre=parametre.replace("/","|").replace(" - ","-").replace(" :",":").replace(" ","_").replace("é","e").replace("è","e").replace("à","a");

            if (LectureFichier("ligne_parametres_stats").contentEquals(parametre)==false) {

                EcritureFichier("ligne_parametres_stats", parametre);

                startService(new Intent(this, ServiceEnvoiStats.class));
            }

        }
    }

    /**
     * Attaches the listener to whichever AdView was loaded, so only clicks on that banner are
     * counted.
     */
    private void ChargementAdListenerBanniere(){

        if (adview_chargee==true) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdOpened() {

                    // Each ad click is sent as a stats record and added to a running total in
                    // nb_clic_glg_banniere.dat.
                    EnvoiEnregistrement("GglAdBanniere CLIQUE");

                    String nb_ban_clic = LectureFichier("nb_clic_glg_banniere.dat");
                    // A missing or non-numeric file counts as 0, so the first click stores "1".
                    int int_nb_ban_clic = ConvertStringToInt(nb_ban_clic);
                    nb_ban_clic = String.valueOf(int_nb_ban_clic + 1);
                    EcritureFichier("nb_clic_glg_banniere.dat", nb_ban_clic);

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {

                }
            });
        }

    }

    /**
     * Returns 0 instead of throwing for "", null or non-numeric text.
     */
    public int ConvertStringToInt(String str){
        int myNum=0;
        try {
            myNum = Integer.parseInt(str);
        }catch (NumberFormatException nfe) {}
        return myNum;
    }


}

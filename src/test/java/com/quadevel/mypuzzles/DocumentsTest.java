/*
 * Checks the four document screens: loading text or HTML from the server, caching it with its save
 * time, reusing that cache within duree_validite_cache.ini, and external links. documentDeLIndex
 * sets up a document the way Splash's OuvertureDocument leaves it, an index entry plus the four
 * identifier files, while documentParUrl writes the name, note and URL files read by the Texte2
 * and Html2 screens. texte and html build a screen and wait with attendre until its content shows,
 * since loading runs in the background.
 */
package com.quadevel.mypuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DocumentsTest extends AvecServeur {

	// the document _cat1_scat2_zone3_doc4 of the index, as Splash names it
	static void documentDeLIndex(String... entrees) throws Exception {
		String[] cles = new String[entrees.length];
		// E.g. "nom = Règles" becomes "nom_cat1_scat2_zone3_doc4 = Règles" before index wraps the
		// key in brackets.
		for (int i = 0; i < entrees.length; i++) cles[i] = entrees[i].replaceFirst(" = ", "_cat1_scat2_zone3_doc4 = ");
		index(cles);
		ecrire("requette_affichage_categorie", "1");
		ecrire("requette_affichage_souscategorie", "2");
		ecrire("requette_affichage_zone", "3");
		ecrire("requette_affichage_document", "4");
	}

	static void documentParUrl(String nom, String note, String url) throws Exception {
		ecrire("requette_affichage_nom_doc", nom);
		ecrire("requette_affichage_note_doc", note);
		ecrire("requette_affichage_url_doc", url);
	}

	static String texte(Class<? extends Activity> ecran) {
		return texte(Robolectric.buildActivity(ecran).setup().get());
	}

	static String texte(Activity ecran) {
		TextView contenu = ecran.findViewById(R.id.textViewContenu);
		// Waits for non-empty text; a screen that never fills fails after 10 s.
		attendre(() -> contenu.getText().length() > 0);
		return contenu.getText().toString();
	}

	static String html(Class<? extends Activity> ecran) {
		WebView page = Robolectric.buildActivity(ecran).setup().get().findViewById(R.id.webview1);
		// Stays null until the page's HTML has been handed to the WebView.
		attendre(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void texteTelechargeMisEnCacheEtReluDuCacheDansSaValidite() throws Exception {
		servi("regles.txt", "Ligne 1\nLigne 2\n");
		documentDeLIndex("nom = Règles", "note = facile", "url = " + URL + "regles.txt");
		// A 60-minute validity, so the later openings in this test must use the cache.
		ecrire("duree_validite_cache.ini", "60");
		DisplayDocumentTexte ecran = Robolectric.buildActivity(DisplayDocumentTexte.class).setup().get();
		assertEquals("Règles (facile)", ecran.getTitle().toString());
		// The shown text keeps the downloaded line breaks and ends with one added space.
		assertEquals("Ligne 1\nLigne 2\n ", texte(ecran));
		// On disk each line break is stored as {{br}}, and the save time is the screen's own
		// minute clock.
		assertEquals("Ligne 1{{br}}Ligne 2{{br}} ", lire("cache_document__cat1_scat2_zone3_doc4.tmp"));
		assertEquals(String.valueOf(ecran.GetTimeNowMinutes()), lire("time_save_cache_document__cat1_scat2_zone3_doc4.txt"));
		// The server copy changes, yet a fresh screen still shows the cached text, and so does one
		// opened offline.
		servi("regles.txt", "Nouvelle version");
		assertEquals("Ligne 1\nLigne 2\n ", texte(DisplayDocumentTexte.class));
		horsLigne();
		assertEquals("Ligne 1\nLigne 2\n ", texte(DisplayDocumentTexte.class));
	}

	@Test
	public void indexDesMotsDesGrillesTriesEtGroupesParLongueur() throws Exception {
		documentDeLIndex("nom = Index des mots", "url = {{index_des_mots}}");
		// Adds two grid entries after the document's; each ends with ";£".
		ecrire("remote_ini.ini", lire("remote_ini.ini") + "<grille_cat1_scat1_zone1_num1> = titre=G1 definitions=Félin<CHAT>Voyelle<A>Et puis<ET>;£\n"
				+ "<grille_cat1_scat1_zone1_num2> = definitions=Bavard<PIE>Rapace<AIGLE>Arbre<POMMIER>Brun<OURS>;£\n");
		// The words in <...> are grouped by length in ascending order, one group per paragraph,
		// alphabetical inside: ET, PIE, CHAT OURS, AIGLE, POMMIER; the one-letter A does not
		// appear.
		assertEquals("ET \n\nPIE \n\nCHAT OURS \n\nAIGLE \n\nPOMMIER \n\n", texte(DisplayDocumentTexte.class));
	}

	@Test
	public void pageHtmlChargeeDansLeWebViewEtMiseEnCache() throws Exception {
		servi("astuces.html", "<h1>Astuces</h1>\n<p>Les bords à côté</p>");
		documentDeLIndex("nom = Astuces", "url = " + URL + "astuces.html");
		assertEquals("<h1>Astuces</h1>\n<p>Les bords à côté</p> ", html(DisplayDocumentHtml.class));
		// the cache keeps the bytes as received, one char each
		assertEquals("<h1>Astuces</h1>{{br}}<p>Les bords \u00c3\u00a0 c\u00c3\u00b4t\u00c3\u00a9</p> ", lire("cache_document__cat1_scat2_zone3_doc4.tmp"));
	}

	@Test
	public void lienExterneOuvertDansLeNavigateurEtEcranFerme() throws Exception {
		// The (external_link) prefix sends the rest of the URL to a browser instead of loading it.
		documentDeLIndex("nom = Site", "url = (external_link)http://exemple.org/jeu");
		DisplayDocumentHtml ecran = Robolectric.buildActivity(DisplayDocumentHtml.class).setup().get();
		Intent navigateur = shadowOf(ecran).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigateur.getAction());
		assertEquals("http://exemple.org/jeu", navigateur.getDataString());
		// The screen closes itself right after handing off the link.
		assertTrue(ecran.isFinishing());
	}

	@Test
	public void texteParUrlMisEnCacheSelonSonUrlEtTitreUrlEnModeDebug() throws Exception {
		servi("n.txt", "Nouveau");
		servi("autre.txt", "Autre");
		ecrire("duree_validite_cache.ini", "60");
		documentParUrl("Nouveautés", "v1", URL + "n.txt");
		DisplayDocumentTexte2 ecran = Robolectric.buildActivity(DisplayDocumentTexte2.class).setup().get();
		assertEquals("Nouveautés (v1)", ecran.getTitle().toString());
		assertEquals("Nouveau ", texte(ecran));
		// The cache file is named after the URL with its separators turned into underscores, not
		// after index identifiers.
		assertEquals("Nouveau ", lire("cache_document__localhost_8765_n_txt.tmp"));
		servi("n.txt", "Change");
		ecrire("status_debug.ini", "debug");
		// In debug mode the title shows the URL instead of name and note.
		assertEquals(URL + "n.txt", Robolectric.buildActivity(DisplayDocumentTexte2.class).setup().get().getTitle().toString());
		// The server copy changed, but the cache is still valid, so the old text remains.
		assertEquals("Nouveau ", texte(DisplayDocumentTexte2.class));
		documentParUrl("Autre", "", URL + "autre.txt");
		// A different URL has its own cache file, so this one is fetched from the server.
		assertEquals("Autre ", texte(DisplayDocumentTexte2.class));
	}

	@Test
	public void pageHtmlParUrlChargeeEtMiseEnCacheSelonSonUrl() throws Exception {
		servi("aide.html", "<h1>Aide à côté</h1>");
		documentParUrl("Aide", "", URL + "aide.html");
		assertEquals("<h1>Aide à côté</h1> ", html(DisplayDocumentHtml2.class));
		// Html2 keeps the same cache format, one char per received byte, keyed by URL.
		assertEquals("<h1>Aide \u00c3\u00a0 c\u00c3\u00b4t\u00c3\u00a9</h1> ", lire("cache_document__localhost_8765_aide_html.tmp"));
	}
}

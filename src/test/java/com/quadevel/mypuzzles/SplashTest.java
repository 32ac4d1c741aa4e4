/*
 * Drives the start screen Splash against ServeurJeu. It checks which index Splash loads (the
 * stored one, index/num_volume, or the number in external_index_impose.ini) given the time file,
 * the validity and the connection. It also checks how the documents are listed as buttons, which
 * screen each button opens and what is recorded of the tapped document. Each case writes the files
 * Splash reads before building it, then waits through splashListee for the list, which fills after
 * the activity is set up.
 */
package com.quadevel.mypuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AvecServeur {

	/**
	 * Assumes every child of listeDocuments is a Button.
	 */
	static List<String> boutons(Splash splash) {
		LinearLayout liste = splash.findViewById(R.id.listeDocuments);
		List<String> textes = new ArrayList<String>();
		for (int i = 0; i < liste.getChildCount(); i++) textes.add(((Button) liste.getChildAt(i)).getText().toString());
		return textes;
	}

	static Splash splashListee() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		attendre(() -> !boutons(splash).isEmpty());
		return splash;
	}

	@Test
	public void demarrageChargeLIndexEtListeSesDocuments() throws Exception {
		// The expected buttons show the _fr name chosen, the note added in parentheses, and a
		// document of another category listed after it.
		servi("index/1", "<nom_cat1_scat1_zone1_doc1> = Rules;\n<nom_cat1_scat1_zone1_doc1_fr> = Règles;\n<note_cat1_scat1_zone1_doc1> = facile;\n<nom_cat2_scat3_zone1_doc4> = Aide;\n");
		// Starting with the flag on occupe checks that Splash frees it.
		ecrire("downloadservice1_occupation", "occupe");
		Splash splash = splashListee();
		assertEquals("Mes Puzzles", splash.getTitle().toString());
		assertEquals(List.of("Règles (facile)", "Aide"), boutons(splash));
		assertEquals("libre", lire("downloadservice1_occupation"));
		assertTrue(lire("remote_ini.ini").contains("<nom_cat2_scat3_zone1_doc4> = Aide;"));
		// The time file holds the load time in minutes, the unit GetTimeNowMinutes uses.
		assertEquals(splash.GetTimeNowMinutes(), Integer.parseInt(lire("time_last_download_index.txt")));
	}

	@Test
	public void lIndexEstRechargeSelonSonNumeroSonAgeEtLaConnexion() throws Exception {
		servi("index/1", "<nom_cat1_scat1_zone1_doc1> = Volume 1;");
		servi("index/7", "<nom_cat1_scat1_zone1_doc1> = Index 7;");
		index("nom_cat1_scat1_zone1_doc1 = Stocke");
		ecrire("duree_validite_cache.ini", "60");
		// loaded within the validity: the stored index
		ecrire("time_last_download_index.txt", String.valueOf(System.currentTimeMillis() / 60000 - 10));
		assertEquals(List.of("Stocke"), boutons(splashListee()));
		// older than the validity: index num_volume
		ecrire("time_last_download_index.txt", String.valueOf(System.currentTimeMillis() / 60000 - 60));
		assertEquals(List.of("Volume 1"), boutons(splashListee()));
		// "0" as Options writes it, with the number that the console's INDEX=7 wrote
		ecrire("time_last_download_index.txt", "0");
		ecrire("external_index_impose.ini", "7");
		assertEquals(List.of("Index 7"), boutons(splashListee()));
		// a failed download keeps the stored index
		ecrire("time_last_download_index.txt", "0");
		ecrire("external_index_impose.ini", "8");
		// No index/8 is served yet, so the download fails.
		assertEquals(List.of("Index 7"), boutons(splashListee()));
		// offline: the stored index
		servi("index/8", "<nom_cat1_scat1_zone1_doc1> = Index 8;");
		ecrire("time_last_download_index.txt", "0");
		horsLigne();
		assertEquals(List.of("Index 7"), boutons(splashListee()));
	}

	@Test
	public void unDocumentTapeSOuvreDansLEcranQueSonTypeNomme() throws Exception {
		// A document without a type opens as text; html, texte2 and html2 name the other three
		// screens, and the buttons follow this order.
		index("nom_cat1_scat1_zone1_doc1 = Texte", "note_cat1_scat1_zone1_doc1 = n", "url_cat1_scat1_zone1_doc1 = " + URL + "t",
				"nom_cat1_scat1_zone1_doc2 = Page", "type_cat1_scat1_zone1_doc2 = html",
				"nom_cat2_scat1_zone1_doc1 = Texte2", "type_cat2_scat1_zone1_doc1 = texte2",
				"nom_cat2_scat1_zone3_doc5 = Page2", "type_cat2_scat1_zone3_doc5 = html2");
		// Stamped now with a 60-minute validity, so Splash keeps this stored index rather than
		// loading index/num_volume.
		ecrire("time_last_download_index.txt", String.valueOf(System.currentTimeMillis() / 60000));
		ecrire("duree_validite_cache.ini", "60");
		Splash splash = splashListee();
		LinearLayout liste = splash.findViewById(R.id.listeDocuments);
		Class<?>[] ecrans = {DisplayDocumentTexte.class, DisplayDocumentHtml.class, DisplayDocumentTexte2.class, DisplayDocumentHtml2.class};
		for (int i = 0; i < ecrans.length; i++) {
			liste.getChildAt(i).performClick();
			assertEquals(ecrans[i].getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		}
		// After the loop the last tap was Page2, so the files hold its category, subcategory, zone
		// and document numbers 2, 1, 3 and 5, and its missing note and URL as empty.
		assertEquals("2;1;3;5;Page2;;", lire("requette_affichage_categorie") + ";" + lire("requette_affichage_souscategorie") + ";" + lire("requette_affichage_zone") + ";"
				+ lire("requette_affichage_document") + ";" + lire("requette_affichage_nom_doc") + ";" + lire("requette_affichage_note_doc") + ";" + lire("requette_affichage_url_doc"));
		// Tapping Texte again shows that the files are rewritten on each tap, note and URL
		// included.
		liste.getChildAt(0).performClick();
		assertEquals("Texte;n;" + URL + "t", lire("requette_affichage_nom_doc") + ";" + lire("requette_affichage_note_doc") + ";" + lire("requette_affichage_url_doc"));
	}

	@Test
	public void leMenuDeChaqueEcranOuvreOptions() {
		// Options itself is in the list, so its menu also starts a new Options.
		Class<?>[] ecrans = {Splash.class, Options.class, DisplayDocumentTexte.class, DisplayDocumentHtml.class, DisplayDocumentTexte2.class, DisplayDocumentHtml2.class};
		for (Class<?> ecran : ecrans) {
			Activity activite = Robolectric.buildActivity(ecran.asSubclass(Activity.class)).setup().get();
			shadowOf(activite).clickMenuItem(R.id.menu_options);
			Intent suivante = shadowOf(activite).getNextStartedActivity();
			assertEquals(ecran.getName(), Options.class.getName(), suivante.getComponent().getClassName());
		}
	}
}

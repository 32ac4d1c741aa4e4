/*
 * Checks behaviour shared by the document screens. Each screen is opened through
 * BannieresTest.ouvrir and driven through its public methods by reflection. The cases cover the
 * title read from the stored index, the stats line, the cache name built from a URL, and whether
 * the cache is old enough to download again.
 */
package com.quadevel.mypuzzles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.lang.reflect.Method;

import org.junit.Test;

public class ReglesTest extends AvecServeur {
	static final Class<?>[] DOCUMENTS = {DisplayDocumentTexte.class, DisplayDocumentHtml.class, DisplayDocumentTexte2.class, DisplayDocumentHtml2.class};

	/**
	 * Finds the method by the exact runtime classes of the arguments, so only a public method
	 * whose parameters are exactly those classes matches, and a null argument fails on getClass.
	 */
	static Object appel(Activity a, String methode, Object... arguments) throws Exception {
		Class<?>[] types = new Class<?>[arguments.length];
		for (int i = 0; i < arguments.length; i++) types[i] = arguments[i].getClass();
		Method m = a.getClass().getMethod(methode, types);
		return m.invoke(a, arguments);
	}

	@Test
	public void valeurDeLIndexCleExacteLangueEtRetoursALaLigne() throws Exception {
		DocumentsTest.documentDeLIndex("nom = Rules", "url = " + URL + "r");
		// The doc40 key put ahead of the index checks that a key that only starts with doc4 is not
		// taken, and the appended _fr key is expected to give the title, with {{br}} made a line
		// break.
		ecrire("remote_ini.ini", "<nom_cat1_scat2_zone3_doc40> = Autre;\n" + lire("remote_ini.ini") + "<nom_cat1_scat2_zone3_doc4_fr> = Règles{{br}}du jeu;");
		assertEquals("Règles\ndu jeu", BannieresTest.ouvrir(DisplayDocumentTexte.class).getTitle().toString());
		assertEquals("Règles\ndu jeu", BannieresTest.ouvrir(DisplayDocumentHtml.class).getTitle().toString());
	}

	@Test
	public void ligneDeStatsSansAccentsNiSignes() throws Exception {
		for (Class<?> ecran : DOCUMENTS)
			assertEquals(ecran.getName(), "Grille_no2_ete___No_l", appel(BannieresTest.ouvrir(ecran), "MiseEnFormeStringStats", "Grille n°2 - été / Noël"));
	}

	@Test
	public void nomDuCacheTireDeLUrl() throws Exception {
		for (Class<?> ecran : new Class<?>[] {DisplayDocumentTexte2.class, DisplayDocumentHtml2.class})
			assertEquals(ecran.getName(), "_serveur_fr_80_a_b_c_d=1_e=_2_", appel(BannieresTest.ouvrir(ecran), "GetNmTempFromUrl", "http://serveur.fr:80/a-b/c?d=1&e=(2)"));
	}

	@Test
	public void documentATelechargerSelonLAgeDeSonCacheEnMinutes() throws Exception {
		for (Class<?> ecran : DOCUMENTS) {
			Activity a = BannieresTest.ouvrir(ecran);
			String temps = "time_save_cache_document_" + ecran.getDeclaredField("doc_demande").get(a) + ".txt";
			ecrire("duree_validite_cache.ini", "10");
			// With a 10-minute validity, no time file means download, 9 minutes old means keep,
			// and 10 minutes old already means download.
			fichier(temps).delete();
			assertEquals(ecran.getName(), true, appel(a, "BesoinTelecharger"));
			ecrire(temps, String.valueOf(System.currentTimeMillis() / 60000 - 9));
			assertEquals(ecran.getName(), false, appel(a, "BesoinTelecharger"));
			ecrire(temps, String.valueOf(System.currentTimeMillis() / 60000 - 10));
			assertEquals(ecran.getName(), true, appel(a, "BesoinTelecharger"));
			// Without the validity file, even a cache saved this minute is downloaded again.
			fichier("duree_validite_cache.ini").delete();
			ecrire(temps, String.valueOf(System.currentTimeMillis() / 60000));
			assertEquals(ecran.getName(), true, appel(a, "BesoinTelecharger"));
		}
	}
}

/*
 * Checks the banner areas that every screen in ECRANS builds from the index: a banview image with
 * its link, a google slot that counts clicks, the offline message, the nopub switch and the
 * orientation entry. Each test writes the index with index(...) and then opens every screen
 * afresh, so the same rules are asserted for all five screens.
 */
package com.quadevel.mypuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BannieresTest extends AvecServeur {
	static final Class<?>[] ECRANS = {Options.class, DisplayDocumentTexte.class, DisplayDocumentHtml.class, DisplayDocumentTexte2.class, DisplayDocumentHtml2.class};

	static Activity ouvrir(Class<?> ecran) {
		// setup drives the activity through create, start and resume, so its banners are built
		// before any lookup.
		return Robolectric.buildActivity(ecran.asSubclass(Activity.class)).setup().get();
	}

	static int enfants(Activity a, int id) {
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	@Test
	public void banviewMontreLImageEtOuvreSonLienGoogleChargeLAdView() throws Exception {
		// Puts a real PNG in the private folder under ban.png, the name the banniere_*_fichier
		// entries give.
		Files.copy(Paths.get("stubs/serveur/donnees/images/banniere_sup.png"), fichier("ban.png").toPath());
		int clics = 0;
		// Two mirror layouts: banview at the top with the sup keys and google at the bottom, then
		// banview at the bottom with the inf keys and google at the top.
		for (String[] config : new String[][] {{"tete", "sup", "pied"}, {"pied", "inf", "tete"}}) {
			index("type_banniere_" + config[0] + " = banview", "banniere_" + config[1] + "_fichier = ban.png",
					"banniere_" + config[1] + "_link = http://exemple.org/" + config[1], "type_banniere_" + config[2] + " = google");
			boolean haut = config[0].equals("tete");
			for (Class<?> ecran : ECRANS) {
				Activity a = ouvrir(ecran);
				ImageView image = a.findViewById(haut ? R.id.BanView : R.id.BanViewbas);
				assertNotNull(ecran.getName(), image.getDrawable());
				// The ad layout on the image's side and the image layout on the other side must
				// both stay empty.
				assertEquals(0, enfants(a, haut ? R.id.admoblayout : R.id.admoblayoutbas) + enfants(a, haut ? R.id.viewbanLayoutbas : R.id.viewbanLayout));
				image.performClick();
				assertEquals("http://exemple.org/" + config[1], shadowOf(a).getNextStartedActivity().getDataString());
				a.findViewById(haut ? R.id.adViewbas : R.id.adView).performClick();
				// clics runs across screens and both layouts, so the counter file must read 1
				// through 10 in turn.
				assertEquals(String.valueOf(++clics), lire("nb_clic_glg_banniere.dat"));
			}
		}
		// a banner with no link in the index: nothing opens, nothing crashes
		index("type_banniere_tete = banview", "banniere_sup_fichier = ban.png");
		// Starting an activity that nothing can handle now throws, so a click that tried to open a
		// missing link would fail the test.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Class<?> ecran : ECRANS) ouvrir(ecran).findViewById(R.id.BanView).performClick();
	}

	@Test
	public void horsLigneLeLienDeLaBanniereDitNonConnecteEtNopubVideTout() throws Exception {
		index("type_banniere_tete = banview", "banniere_sup_link = http://exemple.org/", "type_banniere_pied = google");
		horsLigne();
		for (Class<?> ecran : ECRANS) {
			// Clearing toasts first ensures each screen's own message is the one checked.
			ShadowToast.reset();
			ouvrir(ecran).findViewById(R.id.BanView).performClick();
			assertEquals(ecran.getName(), "Vous n'êtes pas connecté à Internet", ShadowToast.getTextOfLatestToast());
		}
		// With nopub set, all four banner containers of every screen must be empty.
		ecrire("status_affichage_pub.ini", "nopub");
		for (Class<?> ecran : ECRANS) {
			Activity a = ouvrir(ecran);
			assertEquals(ecran.getName(), 0, enfants(a, R.id.viewbanLayout) + enfants(a, R.id.admoblayout) + enfants(a, R.id.admoblayoutbas) + enfants(a, R.id.viewbanLayoutbas));
		}
	}

	@Test
	public void orientationDeLIndexLaCleDeLaLangueGagne() throws Exception {
		// In each pair the _fr key decides, whichever order it comes in: portrait for the first
		// pair, landscape for the second.
		String[][] configs = {{"orientation = paysage", "orientation_fr = portrait"}, {"orientation_fr = paysage", "orientation = portrait"}};
		int[] attendues = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
		for (int i = 0; i < configs.length; i++) {
			index(configs[i]);
			for (Class<?> ecran : ECRANS) assertEquals(ecran.getName(), attendues[i], ouvrir(ecran).getRequestedOrientation());
		}
	}
}

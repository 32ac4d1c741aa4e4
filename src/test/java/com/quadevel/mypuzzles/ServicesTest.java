/*
 * Runs the two background services against ServeurJeu. DownloadService1 fetches the banner that
 * Options asks for through the downloadservice1_* files, and ServiceEnvoiStats sends the screen's
 * stats line and the ad click. The downloadservice1_occupation file is the shared flag: the
 * requester sets it to occupe, and the service sets it back to libre whether the download worked
 * or failed.
 */
package com.quadevel.mypuzzles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ServicesTest extends AvecServeur {

	// Robolectric records a started service; this runs it as Android would
	static void lancer(Activity a, Class<? extends android.app.Service> service) {
		Intent intent = shadowOf(a).getNextStartedService();
		// Checks that the next recorded start is this service, so any earlier start must be taken
		// off first, as the stats start is below.
		assertEquals(service.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	@Test
	public void banniereTelechargeeParOptionsPuisAffichee() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("stubs/serveur/donnees/images/banniere_sup.png"));
		Files.write(www.newFolder("images").toPath().resolve("ban.png"), png);
		// Options reads these index keys to know the banner type, where to fetch it and under
		// which file name to keep it.
		index("type_banniere_tete = banview", "banniere_sup_url = " + URL + "images/ban.png", "banniere_sup_fichier = banniere_sup.png");
		// Set to libre so that Options may claim the service for the banner.
		ecrire("downloadservice1_occupation", "libre");
		ActivityController<Options> ecran = Robolectric.buildActivity(Options.class).setup();
		Options options = ecran.get();
		attendre(() -> lire("downloadservice1_occupation").equals("occupe"));
		assertEquals(URL + "images/ban.png;banniere_sup.png", lire("downloadservice1_url_to_download") + ";" + lire("downloadservice1_nm_fichier"));
		shadowOf(options).getNextStartedService(); // the stats
		lancer(options, DownloadService1.class);
		attendre(() -> lire("downloadservice1_occupation").equals("libre"));
		assertArrayEquals(png, Files.readAllBytes(fichier("banniere_sup.png").toPath()));
		ImageView banniere = options.findViewById(R.id.BanView);
		attendre(() -> banniere.getDrawable() != null);
		// a failed download leaves no file and frees the flag too
		ecrire("downloadservice1_url_to_download", URL + "absente.png");
		ecrire("downloadservice1_nm_fichier", "absente.png");
		ecrire("downloadservice1_occupation", "occupe");
		Robolectric.buildService(DownloadService1.class).create().startCommand(0, 2);
		attendre(() -> lire("downloadservice1_occupation").equals("libre"));
		assertFalse(fichier("absente.png").exists());
		// once Options is closed, its timer asks for no more downloads
		ecran.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		fichier("banniere_sup.png").delete();
		// Real time passes with the banner file gone, so a timer still running would have claimed
		// the flag again.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("libre", lire("downloadservice1_occupation"));
	}

	@Test
	public void statsDeLEcranEtClicSurLAdViewEnvoyesAuServeur() throws Exception {
		DocumentsTest.documentDeLIndex("nom = Règles n°2", "url = {{index_des_mots}}");
		// A google footer gives the screen an AdView, the stub whose tap calls onAdOpened.
		ecrire("remote_ini.ini", lire("remote_ini.ini") + "<type_banniere_pied> = google;");
		DisplayDocumentTexte ecran = Robolectric.buildActivity(DisplayDocumentTexte.class).setup().get();
		lancer(ecran, ServiceEnvoiStats.class);
		attendre(() -> serveur.lignes_stats.size() == 1);
		ecran.findViewById(R.id.adViewbas).performClick();
		// The tap on the ad is counted in this file, which the second stats start turns into the
		// GglAdBanniere_CLIQUE line.
		assertEquals("1", lire("nb_clic_glg_banniere.dat"));
		lancer(ecran, ServiceEnvoiStats.class);
		attendre(() -> serveur.lignes_stats.size() == 2);
		assertEquals(List.of("Apli=1_Doc:_Regles_no2_or:v", "Apli=1_GglAdBanniere_CLIQUE"), serveur.lignes_stats);
	}
}

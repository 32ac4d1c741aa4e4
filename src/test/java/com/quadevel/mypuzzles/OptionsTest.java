/*
 * Drives the Options screen through its controls and checks the files they leave in
 * fichiers_utilisateur: the help and sound checkboxes, the cache validity and its effect on
 * documents, the confirm dialogs that clear the cache or reset the app, the index reload, and the
 * diagnostic console. options() builds a fresh screen each time, so a setting is checked as read
 * back from its file. repondre clicks a dialog button and lets the click's work run before the
 * assertions, and ecranSuivant gives the class of the next activity started.
 */
package com.quadevel.mypuzzles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OptionsTest extends AvecServeur {

	static Options options() {
		return Robolectric.buildActivity(Options.class).setup().get();
	}

	static void repondre(int bouton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(bouton).performClick();
		// The dialog's click handler is posted, so the looper must run before its effects show.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String ecranSuivant(Options options) {
		return shadowOf(options).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void casesAideEtSonsGardeesEtRecochees() throws Exception {
		Options options = options();
		((CheckBox) options.findViewById(R.id.checkBox2)).performClick();
		((CheckBox) options.findViewById(R.id.checkBoxsons)).performClick();
		// Each first tick writes "oui"; the two files are joined with ";" only to compare them in
		// one assertion.
		assertEquals("oui;oui", lire("info_bulles_aide.ini") + ";" + lire("sons.ini"));
		options = options();
		assertTrue(((CheckBox) options.findViewById(R.id.checkBox2)).isChecked());
		assertTrue(((CheckBox) options.findViewById(R.id.checkBoxsons)).isChecked());
		((CheckBox) options.findViewById(R.id.checkBoxsons)).performClick();
		assertEquals("non", lire("sons.ini"));
		// A fresh screen reads "non" back and shows the box unchecked.
		assertFalse(((CheckBox) options().findViewById(R.id.checkBoxsons)).isChecked());
	}

	@Test
	public void dureeDeValiditeEnMinutesEnregistreeEtReaffichee() throws Exception {
		Options options = options();
		EditText champ = options.findViewById(R.id.editTextDurreValiditeCache);
		// With no saved value the field shows 0.
		assertEquals("0", champ.getText().toString());
		champ.setText("5");
		options.findViewById(R.id.buttonvalidvaliditecache).performClick();
		assertEquals("5", lire("duree_validite_cache.ini"));
		assertEquals("5", champ.getText().toString());
		champ.setText("");
		options.findViewById(R.id.buttonvalidvaliditecache).performClick();
		// An empty entry is ignored: the file keeps 5 and a new screen still shows 5.
		assertEquals("5", lire("duree_validite_cache.ini"));
		assertEquals("5", ((EditText) options().findViewById(R.id.editTextDurreValiditeCache)).getText().toString());
	}

	@Test
	public void validiteSaisieDansOptionsAppliqueeAuxDocumentsEnMinutes() throws Exception {
		Options options = options();
		((EditText) options.findViewById(R.id.editTextDurreValiditeCache)).setText("5");
		options.findViewById(R.id.buttonvalidvaliditecache).performClick();
		servi("doc.txt", "Serveur");
		DocumentsTest.documentDeLIndex("nom = Doc", "url = " + URL + "doc.txt");
		ecrire("cache_document__cat1_scat2_zone3_doc4.tmp", "Cache");
		long maintenant = System.currentTimeMillis() / 60000;
		// A cache saved 4 minutes ago is inside the 5-minute validity, so the cached text is shown
		// unchanged.
		ecrire("time_save_cache_document__cat1_scat2_zone3_doc4.txt", String.valueOf(maintenant - 4));
		assertEquals("Cache", DocumentsTest.texte(DisplayDocumentTexte.class));
		// At 6 minutes it is stale, so the server text, with the screen's trailing space, replaces
		// it.
		ecrire("time_save_cache_document__cat1_scat2_zone3_doc4.txt", String.valueOf(maintenant - 6));
		assertEquals("Serveur ", DocumentsTest.texte(DisplayDocumentTexte.class));
	}

	@Test
	public void viderLeCacheEtReinitialiserApresUnOuiPuisRelancerSplash() throws Exception {
		// Counter files that must survive both clearing and resetting; each starts at "3".
		String[] compteurs = {"util_1.dat", "install_1.dat", "nb_clic_glg_banniere.dat", "nb_clic_glg_interstil.dat", "compteur_connexions_off.dat", "compteur_connexions_on.dat"};
		for (String f : compteurs) ecrire(f, "3");
		// Three cache files that clearing must remove, and sons.ini, a setting that clearing
		// keeps.
		for (String f : new String[] {"cache_document_x.tmp", "time_save_cache_document_x.txt", "cache_miniature_y.png", "sons.ini"}) ecrire(f, "a");
		Options options = options();
		options.findViewById(R.id.buttonvidecache).performClick();
		assertEquals("Voulez-vous vider le cache ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering no deletes nothing and starts no screen.
		repondre(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(fichier("cache_document_x.tmp").exists());
		assertNull(shadowOf(options).getNextStartedActivity());
		options.findViewById(R.id.buttonvidecache).performClick();
		repondre(DialogInterface.BUTTON_POSITIVE);
		assertFalse(fichier("cache_document_x.tmp").exists() || fichier("time_save_cache_document_x.txt").exists() || fichier("cache_miniature_y.png").exists());
		assertEquals("a", lire("sons.ini"));
		// After yes, Splash is started again.
		assertEquals(Splash.class.getName(), ecranSuivant(options));

		options.findViewById(R.id.buttonreinitialiser).performClick();
		repondre(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(fichier("sons.ini").exists());
		options.findViewById(R.id.buttonreinitialiser).performClick();
		// Resetting removes settings such as sons.ini, while the counters keep their value 3.
		repondre(DialogInterface.BUTTON_POSITIVE);
		assertFalse(fichier("sons.ini").exists());
		for (String f : compteurs) assertEquals("3", lire(f));
		assertEquals("L'application a été réinitialisée", ShadowToast.getTextOfLatestToast());
		assertEquals(Splash.class.getName(), ecranSuivant(options));
	}

	@Test
	public void rechargerLIndexRelanceSplashAvecLaDateA0() throws Exception {
		// A recent download time; the button writes 0, so Splash's BesoinTelecharger sees an old
		// index and downloads again.
		ecrire("time_last_download_index.txt", "29000000");
		Options options = options();
		options.findViewById(R.id.buttonindex).performClick();
		assertEquals("0", lire("time_last_download_index.txt"));
		assertEquals(Splash.class.getName(), ecranSuivant(options));
	}

	@Test
	public void consoleDeDiagnostic() throws Exception {
		Options options = options();
		EditText saisie = options.findViewById(R.id.editText1);
		TextView console = options.findViewById(R.id.textViewDebug);
		// The input field stays hidden until button1 is first clicked.
		assertEquals(View.INVISIBLE, saisie.getVisibility());
		options.findViewById(R.id.button1).performClick();
		assertEquals(View.VISIBLE, saisie.getVisibility());
		// A wrong password only gives a toast and a prompt on the console.
		commande(options, "devine");
		assertEquals("Acces denied", ShadowToast.getTextOfLatestToast());
		assertEquals("Enter diagnostic password", console.getText().toString());
		// The accepted password unlocks the console, which answers with a version banner.
		commande(options, "suriname");
		assertTrue(console.getText().toString().startsWith("CORE VERSION : 1.0"));
		// SAVE;name;text; writes the text into the named private file.
		commande(options, "SAVE;note.txt;bonjour;");
		assertEquals("bonjour", lire("note.txt"));
		// a file name holding another command's word runs SAVE alone
		commande(options, "SAVE;open_index.ini;91;");
		assertEquals("91", lire("open_index.ini"));
		assertTrue(fichier("note.txt").exists());
		// No dialog means the command ran without an error.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		commande(options, "OPEN;note.txt;");
		// OPEN;name; shows the file's content on the console.
		assertEquals("bonjour", console.getText().toString());
		commande(options, "LIST");
		assertTrue(console.getText().toString().startsWith("version : 1.0"));
		// LIST prints each file's path followed by a blank line and its content.
		assertTrue(console.getText().toString().contains(fichier("note.txt").getPath() + "\n\nbonjour"));
		commande(options, "DEL");
		assertEquals("", console.getText().toString());
		commande(options, "NOPUB");
		assertEquals("nopub", lire("status_affichage_pub.ini"));
		commande(options, "PUB");
		assertEquals("pub", lire("status_affichage_pub.ini"));
		commande(options, "DEBUG");
		assertEquals("debug", lire("status_debug.ini"));
		// DEBUG and EXIT each write the debug flag, "debug" or "non", and restart Splash.
		assertEquals(Splash.class.getName(), ecranSuivant(options));
		commande(options, "EXIT");
		assertEquals("non", lire("status_debug.ini"));
		assertEquals(Splash.class.getName(), ecranSuivant(options));
		// A SAVE missing its fields opens a dialog titled ERREUR instead of throwing.
		commande(options, "SAVE;x");
		AlertDialog erreur = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ERREUR", shadowOf(erreur).getTitle().toString());
		commande(options, "INDEX=3");
		// INDEX=n writes n into external_index_impose.ini, which Splash's onCreate prefers over
		// num_volume.
		assertEquals("3", lire("external_index_impose.ini"));
		assertFalse(fichier("note.txt").exists());
		assertEquals(Splash.class.getName(), ecranSuivant(options));
	}

	static void commande(Options options, String texte) {
		((EditText) options.findViewById(R.id.editText1)).setText(texte);
		// Commands go through the same button that first reveals the field.
		options.findViewById(R.id.button1).performClick();
	}
}

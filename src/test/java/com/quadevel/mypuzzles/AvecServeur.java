/*
 * Base class for Robolectric tests: a ServeurJeu is created on a fresh temporary folder before
 * each test and stopped after it. The helpers write files into that folder, read and write the
 * app's private fichiers_utilisateur files, build a remote_ini.ini index from readable entries,
 * turn the network off, and poll the main looper until a condition holds.
 */
package com.quadevel.mypuzzles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quadevel.serveur.ServeurJeu;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Each test runs against the game-server stand-in, serving a folder of its own.
@RunWith(RobolectricTestRunner.class)
public abstract class AvecServeur {
	/**
	 * Base of every served file; tests append the relative path given to servi.
	 */
	static final String URL = "http://localhost:8765/";
	@Rule public TemporaryFolder www = new TemporaryFolder();
	ServeurJeu serveur;

	@Before
	public void demarrerServeur() throws IOException {
		serveur = new ServeurJeu(www.getRoot());
	}

	@After
	public void arreterServeur() {
		serveur.arreter();
	}

	void servi(String chemin, String texte) throws IOException {
		File f = new File(www.getRoot(), chemin);
		// Creates any missing folders, so a nested path can be served as well.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), texte.getBytes(StandardCharsets.UTF_8));
	}

	static File fichier(String nom) {
		return new File(RuntimeEnvironment.getApplication().getDir("fichiers_utilisateur", Context.MODE_PRIVATE), nom);
	}

	static void ecrire(String nom, String texte) throws IOException {
		Files.write(fichier(nom).toPath(), texte.getBytes(StandardCharsets.UTF_8));
	}

	static String lire(String nom) {
		try {
			// An absent file reads as "", as in the app's own LectureFichier, but line breaks are
			// kept here.
			return fichier(nom).exists() ? new String(Files.readAllBytes(fichier(nom).toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// remote_ini.ini from "key = value" entries
	static void index(String... entrees) throws IOException {
		StringBuilder contenu = new StringBuilder();
		// E.g. "nom = X" becomes "<nom> = X;\n", the form LectureStringRemoteParametre searches
		// for; only the first " = " is rewritten.
		for (String e : entrees) contenu.append("<").append(e.replaceFirst(" = ", "> = ")).append(";\n");
		ecrire("remote_ini.ini", contenu.toString());
	}

	static void horsLigne() {
		// Marks the default network inactive in the shadow for the rest of the test.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
	}

	// the downloads run on real threads and post back to the main looper
	static void attendre(BooleanSupplier condition) {
		// 200 rounds of 50 ms give the 10 s limit; idling before each check runs the onPostExecute
		// callbacks that the background threads posted.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met within 10 s");
	}
}

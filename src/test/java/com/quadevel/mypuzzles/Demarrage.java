/*
 * Prints rather than asserts, so it passes whatever the index lists, even nothing.
 */
package com.quadevel.mypuzzles;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quadevel.serveur.ServeurJeu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start command (README): the game-server stand-in on its sample data, then Splash launched as
// Android's launcher does, with Robolectric as the host; prints the screen once the index is listed.
@RunWith(RobolectricTestRunner.class)
public class Demarrage {
	@Test
	public void demarrer() throws Exception {
		ServeurJeu serveur = new ServeurJeu(new File("stubs/serveur/donnees"));
		try {
			Intent lancement = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Splash splash = Robolectric.buildActivity(Splash.class, lancement).setup().get();
			LinearLayout liste = splash.findViewById(R.id.listeDocuments);
			// Up to 100 waits of 100 ms, idling the main looper so the index task's callback can
			// add buttons; it stops at the first button.
			for (int i = 0; i < 100 && liste.getChildCount() == 0; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("\n=== " + splash.getTitle() + " ===");
			for (int i = 0; i < liste.getChildCount(); i++) System.out.println("[ " + ((Button) liste.getChildAt(i)).getText() + " ]");
			System.out.println();
		} finally {
			// In finally, so the server is stopped even when building the screen throws.
			serveur.arreter();
		}
	}
}

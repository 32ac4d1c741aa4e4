/*
 * Sends one line of statistics to a server as part of a GET request, then stops. onStartCommand
 * builds the URL from the url_stats string resource followed by the raw content of
 * ligne_parametres_stats. EnvoiTask issues the request off the main thread, and only the reply
 * status is awaited: the body is never read.
 */
package com.quadevel.mypuzzles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//envoi de la ligne de stats (ligne_parametres_stats) au serveur : GET url_stats + ligne
public class ServiceEnvoiStats extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Read on the main thread; if the file is absent this is an empty string, so only the bare
		// resource URL is requested.
		String ligne_parametres = LectureFichier("ligne_parametres_stats");
		new EnvoiTask().execute(getString(R.string.url_stats) + ligne_parametres);
		return START_NOT_STICKY;
	}

	//envoi hors du thread principal
	private class EnvoiTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... urls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
				conn.setReadTimeout(20000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				// getResponseCode is what sends the request and waits for the reply; the code
				// itself is discarded.
				conn.getResponseCode();
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reached whether the request worked or not, since doInBackground catches its own
			// IOException.
			stopSelf();
		}
	}

	/**
	 * Lines are joined without breaks, so a multi-line file still becomes a single piece of the
	 * URL; a missing file gives "".
	 */
	private String LectureFichier(String nomFichier) {
		File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
		File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
		String monText = "";
		if (newfile.exists()) {
			BufferedReader input = null;
			try {
				input = new BufferedReader(new InputStreamReader(new FileInputStream(newfile)));
				StringBuffer buffer = new StringBuffer();
				String line;
				while ((line = input.readLine()) != null) buffer.append(line);
				monText = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return monText;
	}
}

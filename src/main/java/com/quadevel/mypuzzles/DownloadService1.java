/*
 * Downloads one file in the background into the private fichiers_utilisateur directory, taking its
 * URL and target name from two small files in that same directory. onStartCommand reads both
 * parameters on the main thread and hands them to DownloadTask. The task streams the bytes to disk
 * and, on success or failure, writes "libre" into downloadservice1_occupation. onPostExecute then
 * stops the service, so the files in that directory are the only state shared with the rest of the
 * app.
 */
package com.quadevel.mypuzzles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

//telechargement de downloadservice1_url_to_download dans fichiers_utilisateur sous downloadservice1_nm_fichier,
//puis liberation de downloadservice1_occupation
public class DownloadService1 extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Argument order matters: doInBackground reads params[0] as the URL and params[1] as the
		// file name. A missing parameter file reads as an empty string.
		new DownloadTask().execute(LectureFichier("downloadservice1_url_to_download"), LectureFichier("downloadservice1_nm_fichier"));
		// If the process is killed, the system does not restart the service with this command, so
		// an interrupted download is not retried here.
		return START_NOT_STICKY;
	}

	//telechargement hors du thread principal, en octets (images)
	private class DownloadTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			// The stored name is used as a path under the private directory, so the same name
			// always lands on the same file.
			File fichier = new File(dir.getAbsolutePath() + File.separator + params[1]);
			InputStream input = null;
			OutputStream output = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
				// A connect that takes over 15 s, or a gap of over 20 s between reads, raises an
				// IOException, which takes the delete branch below.
				conn.setReadTimeout(20000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				input = conn.getInputStream();
				output = new FileOutputStream(fichier);
				byte[] buffer = new byte[8192];
				// read may return fewer bytes than the buffer holds, so only nb bytes are written
				// each round; -1 marks the end of the stream.
				int nb;
				while ((nb = input.read(buffer)) != -1) output.write(buffer, 0, nb);
			} catch (IOException e) {
				e.printStackTrace();
				//pas de fichier partiel : il serait pris pour deja telecharge
				fichier.delete();
			} finally {
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Sits in finally so the marker is released on every path, including a failed or
				// timed-out download.
				EcritureFichier("downloadservice1_occupation", "libre");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground has returned, so the service stops only
			// once the file and the marker are written.
			stopSelf();
		}
	}

	/**
	 * Overwrites the named file with the text in the platform default charset; any failure is
	 * printed and swallowed, so callers never learn that a write failed.
	 */
	private void EcritureFichier(String nomFichier, String monText) {
		BufferedWriter writer = null;
		try {
			File dir = getDir("fichiers_utilisateur", Context.MODE_PRIVATE);
			File newfile = new File(dir.getAbsolutePath() + File.separator + nomFichier);
			newfile.createNewFile();
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newfile)));
			writer.write(monText);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the file's lines with their breaks removed, or returns an empty string if the file is
	 * absent or unreadable; e.g. a file holding "a\nb\n" reads as "ab".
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

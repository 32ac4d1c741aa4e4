// Stand-in for the game's server, which can't be had here: serves the files of a folder over HTTP
// on localhost:8765 (url_index and the URLs that the index names) and keeps the stats lines that
// arrive on the path of url_stats.
package com.quadevel.serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServeurJeu {
	public final List<String> lignes_stats = new CopyOnWriteArrayList<String>();
	final HttpServer serveur;

	public ServeurJeu(final File dossier) throws IOException {
		serveur = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		serveur.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange echange) throws IOException {
				String chemin = echange.getRequestURI().getPath();
				File fichier = new File(dossier, chemin);
				byte[] reponse = new byte[0];
				int code = 200;
				if (chemin.startsWith("/stats/")) lignes_stats.add(chemin.substring("/stats/".length()));
				else if (fichier.isFile()) reponse = Files.readAllBytes(fichier.toPath());
				else code = 404;
				echange.sendResponseHeaders(code, reponse.length == 0 ? -1 : reponse.length);
				OutputStream sortie = echange.getResponseBody();
				sortie.write(reponse);
				sortie.close();
			}
		});
		serveur.start();
	}

	public void arreter() {
		serveur.stop(0);
	}
}

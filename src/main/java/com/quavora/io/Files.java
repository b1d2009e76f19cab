package com.quavora.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Files {
	public static final String LOG_DIR = "logs/";

	// Crea la carpeta si no existe
	public static void setDir(String dir) {
		new File(dir).mkdirs();
	}

	// Agrega el texto al final del archivo
	public static void write2File(String text, String path) {
		// The true flag appends; an IOException is printed to standard output and never reaches
		// the caller.
		try (FileWriter writer = new FileWriter(path, true)) {
			writer.write(text);
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}
}

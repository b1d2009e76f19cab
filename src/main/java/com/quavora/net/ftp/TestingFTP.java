/*
 * Runs one sample session: connects to the host from the ftp.server property or a fixed default,
 * logs in, changes directory, prints each listed name and logs out.
 */
package com.quavora.net.ftp;

public class TestingFTP {

	public static void main(String[] args) {
		// Conexion a ftp y listado del directorio remoto
		FTPConnection ftp = new FTPConnection();
		ftp.connect(System.getProperty("ftp.server", "203.0.113.10"));
		ftp.login("FTP_USER", "FTP_PASSWORD");
		ftp.cwd("/Black/Importados/salidas/");
		if (ftp.ls() == null) {
			System.out.println("Regreso nulo");
		} else {
			for (String file : ftp.ls()) {
				System.out.print(file + ", ");
			}
		}
		ftp.logout();
	}
}

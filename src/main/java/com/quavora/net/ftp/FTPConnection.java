/*
 * Wraps an Apache Commons Net FTPClient for one session at a time. connect builds the client and
 * checks the greeting, and login sends the credentials and enters passive mode. Later calls list,
 * delete, create or change directories, or move a single file between the paths set by
 * setLocalFile and setRemoteFile. connect must run first, because it creates the client that every
 * other method uses. Failures are mostly caught rather than thrown: they are written to ftp.log in
 * Files.LOG_DIR with the date from Calendario and the method name, printed, and turned into a
 * false or null result or a plain return.
 */
package com.quavora.net.ftp;

import com.quavora.io.Files;
import com.quavora.misc.Calendario;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public final class FTPConnection {
	/**
	 * storeFile is never set true; binaryTransfer is set by setBinary; error is set by login but
	 * read by no method here.
	 */
	private boolean storeFile = false;
	private boolean binaryTransfer = false;
	private boolean error = false;
	private String server;
	private String username;
	private String password;
	/**
	 * An empty string means not set: isValid refuses upload and download until both remote and
	 * local are non-empty.
	 */
	private String remote = "";
	private String local = "";
	private FTPClient ftp;
	/**
	 * Only ls reads this field. mkdir and cwd take a parameter of the same name that shadows it,
	 * so they neither use nor change it.
	 */
	private String directory = "";

	public void setRemoteFile(String filename) {
		this.remote = filename;
	}

	public void setLocalFile(String filename) {
		this.local = filename;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * Returns true once the server greets with a 2xx reply; a refused greeting or an IOException is
	 * logged and returns false, leaving ftp set but unconnected.
	 */
	public boolean connect(String server) {
		this.server = server;
		// try to connect
		this.ftp = new FTPClient();
		try {
			ftp.connect(server);
			System.out.println("Connected to " + server + ".");
			// The greeting reply decides success. isPositiveCompletion accepts codes 200 to 299,
			// so a 220 service-ready passes while a 421 service-not-available takes the refusal
			// branch.
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				// In every handler in this class, Files.setDir points Files at the log directory
				// before write2File writes a line tagged with the date and method name to ftp.log
				// there.
				Files.setDir(Files.LOG_DIR);
				Files.write2File("FTP " + Calendario.getToday()
						+ " (FTPConnection.connect) error: "
						+ this.server + " refused connection.: \r\n",
						Files.LOG_DIR + "ftp.log");

				System.err.println("FTP server refused connection.");
				return false;
			}
			return true;
		} catch (IOException e) {
			// The socket may or may not have opened before the exception. disconnect runs only if
			// it did, and a second failure there is dropped so that the first one is what gets
			// logged.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					// do nothing
				}
			}
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.connect) error: "
					+ this.server + ".: \r\n", Files.LOG_DIR + "ftp.log");
			System.err.println("Could not connect to server: " + server + "");
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " NullException(FTPConnection.connect) error: "
					+ e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());

		}
		return false;
	}

	/**
	 * Switches the connection to binary file type, so files go up and come down byte for byte.
	 */
	public void setBinary() {
		// The flag is set before the call, so it stays true even when setFileType fails, and the
		// check below always passes.
		binaryTransfer = true;
		try {
			if (binaryTransfer) {
				// This needs connect to have run, since ftp is only created there; called earlier,
				// it reaches the NullPointerException branch.
				ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
				// binary mode
			}
		} catch (IOException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.setBinary) error: "
					+ e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " NullException(FTPConnection.setBinary) error: "
					+ e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());

		}
	}

	public void logout() {
		try {
			// logout sends QUIT. If that throws, the outer catch logs it and the disconnect below
			// is skipped.
			ftp.logout();
			// The check keeps disconnect from being called on a client that never connected or is
			// already closed.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP " + Calendario.getToday()
							+ " IOException(FTPConnection.logout) error: "
							+ f.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
					System.out.println(f.toString());
				} catch (NullPointerException e) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP " + Calendario.getToday()
							+ " NullException(FTPConnection.logout) error: "
							+ e.toString() + "\r\n", Files.LOG_DIR
							+ "ftp.log");
					System.out.println(e.toString());

				}
			}
		} catch (IOException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.logout) error: "
					+ e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " NullException(FTPConnection.logout) error: "
					+ e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());
		}
	}

	/**
	 * Credentials are kept in fields; returns true only when the server accepts them. error is also
	 * set on a rejected login or I/O failure, but no method here reads it.
	 */
	public boolean login(String user, String pass) {
		this.username = user;
		this.password = pass;

		// try to login
		try {
			// A rejected login sends QUIT right away and falls through to return false. An
			// IOException from that logout lands in the catches below.
			if (!ftp.login(username, password)) {
				ftp.logout();
				error = true;
			} else {
				Files.setDir(Files.LOG_DIR);
				Files.write2File("FTP " + Calendario.getToday()
						+ " (FTPConnection.login) Sistema Remoto: "
						+ ftp.getSystemName() + "\r\n", Files.LOG_DIR
						+ "ftp.log");
				System.out.println("FTP " + Calendario.getToday()
						+ " Sistema Remoto " + ftp.getSystemName());
				// Passive mode is set only after a successful login, so each later storeFile,
				// retrieveFile or listNames has the client open the data connection to a port the
				// server names.
				ftp.enterLocalPassiveMode();
				return true;
			}
		} catch (FTPConnectionClosedException e) {
			this.error = true;
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " ConnClosedExc(FTPConnection.login): " + e.toString(),
					Files.LOG_DIR + "ftp.log");
			System.err.println("Server closed connection.");
			e.printStackTrace();
		} catch (IOException e) {
			// Unlike the other failures here, a plain IOException is only printed as a stack trace
			// and is not written to ftp.log.
			this.error = true;
			e.printStackTrace();
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " NullException(FTPConnection.login): " + e.toString()
					+ "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());

		}
		return false;
	}

	// Método encargado de llamar al método ftpclient para subir al servidor
	public void upload() {
		// Both file names must be set first; otherwise the session is disconnected instead of
		// transferring.
		if (isValid()) {
			// try-with-resources closes the local file whether storeFile returns or throws. A
			// missing local file surfaces as an IOException from the constructor, before anything
			// is sent.
			try (InputStream input = new FileInputStream(local)) {
				// A transfer the server rejects is logged with its reply.
				if (!ftp.storeFile(remote, input)) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP " + Calendario.getToday()
							+ " (FTPConnection.upload) error: " + remote + " " + local
							+ " " + ftp.getReplyString() + "\r\n", Files.LOG_DIR + "ftp.log");
					System.out.println("Error al subir archivo a ftp "
							+ ftp.getReplyString());
				}

			} catch (IOException e) {
				Files.setDir(Files.LOG_DIR);
				Files.write2File("FTP " + Calendario.getToday()
						+ " IOException(FTPConnection.upload) error: " + remote
						+ " " + local + " " + e.toString() + "\r\n",
						Files.LOG_DIR + "ftp.log");
				System.out.println("Error al subir archivo a ftp "
						+ e.toString());
			} catch (NullPointerException e) {
				Files.setDir(Files.LOG_DIR);
				Files.write2File("FTP " + Calendario.getToday()
						+ " NullException(FTPConnection.upload) error: "
						+ remote + " " + local + " " + e.toString() + "\r\n",
						Files.LOG_DIR + "ftp.log");
				System.out.println(e.toString());
			}
		} else {
			System.out
					.println("Especifique el nombre de los archivos que desea subir.");
			// With no names set, the session ends by disconnect alone, with no QUIT sent, so a
			// later transfer needs connect and login again.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP IOException(FTPConnection.upload) error: "
							+ f.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
					System.out.println("Error al subir archivo a ftp "
							+ f.toString());
				} catch (NullPointerException e) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP NullException(FTPConnection.upload) error: "
							+ e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
					System.out.println(e.toString());
				}
			}
		}
	}

	// Método encargado de llamar al método ftpclient para bajar del ftp
	public void download() {
		if (isValid()) {
			// Opening the output stream creates or truncates the local file before the transfer
			// starts, so a failed retrieve can leave an empty file; it is logged as in upload.
			try (OutputStream output = new FileOutputStream(local)) {
				// retrieveFile returns false on a negative server reply, for example a 550 for a
				// missing remote file, and that reply text is logged.
				if (!ftp.retrieveFile(remote, output)) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP " + Calendario.getToday()
							+ " (FTPConnection.download) error: " + remote + " " + local
							+ " " + ftp.getReplyString() + "\r\n", Files.LOG_DIR + "ftp.log");
					System.out.println(ftp.getReplyString());
				}

			} catch (IOException e) {
				Files.setDir(Files.LOG_DIR);
				Files.write2File("FTP " + Calendario.getToday()
						+ " IOException(FTPConnection.download) error: "
						+ remote + " " + local + " " + e.toString() + "\r\n",
						Files.LOG_DIR + "ftp.log");

				System.out.println(e.toString());
			} catch (NullPointerException e) {
				Files.setDir(Files.LOG_DIR);
				Files.write2File("FTP " + Calendario.getToday()
						+ " IOException(FTPConnection.download) error: "
						+ remote + " " + local + " " + e.toString() + "\r\n",
						Files.LOG_DIR + "ftp.log");
				System.out.println(e.toString());
			}
		} else {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " nombre de archivos que desea bajar no especificado. \r\n ",
					Files.LOG_DIR + "ftp.log");
			System.out.println("FTP  " + Calendario.getToday()
					+ " Especifique el nombre de los archivos que desea bajar.");
			// As in upload, a missing name closes the session without sending QUIT.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException f) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP " + Calendario.getToday()
							+ " IOException(FTPConnection.download) error: "
							+ f.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
				} catch (NullPointerException e) {
					Files.setDir(Files.LOG_DIR);
					Files.write2File("FTP " + Calendario.getToday()
							+ " NullException(FTPConnection.download) error: "
							+ e.toString() + "\r\n", Files.LOG_DIR
							+ "ftp.log");
					System.out.println(e.toString());
				}
			}
		}
	}

	// Método encargado de llamar al método ftpclient para listar los archivos
	// del directorio
	public String[] ls() {
		try {
			// The server resolves the path against its current working directory, so a relative
			// directory depends on earlier cwd calls; the default empty directory is passed
			// unchanged.
			return ftp.listNames(directory);
		} catch (IOException e) {
			// On failure the caller gets null, as from listNames when the server refuses the list.
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.ls) error: " + directory
					+ " " + e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());
			return null;
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " NullException(FTPConnection.ls) error: " + directory
					+ " " + e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());

			return null;
		}
	}

	// Método encargado de llamar al método ftpclient para borrar un archivo del
	// ftp
	public boolean rm(String file) {
		try {
			// deleteFile is true only on a positive completion reply, and the server resolves the
			// name against the working directory. Any failure, whether thrown or refused by the
			// server, ends as false.
			return ftp.deleteFile(file);
		} catch (IOException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.rm) error: " + file + " "
					+ e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " NullException(FTPConnection.rm) error: " + file + "\r\n",
					Files.LOG_DIR + "ftp.log");
			System.out.println(e.toString());
		}
		return false;
	}

	// Método encargado de llamar al método ftpclient para crear un directorio
	// en el servidor
	public boolean mkdir(String directory) {
		try {
			// This uses the parameter, not the directory field, which stays unchanged. The result
			// is true only on a positive server reply.
			return ftp.makeDirectory(directory);
		} catch (IOException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.mkdir) error: " + directory
					+ " " + e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.mkdir) error: "
					+ e.toString());
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " NullException(FTPConnection.mkdir) error: " + directory
					+ " " + e.toString() + "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.mkdir) error: "
					+ e.toString());
		}
		return false;
	}

	// Método encargado de llamar al método ftpclient para cambiar de directorio
	public boolean cwd(String directory) {
		try {
			// The server's reply decides the result. The new working directory then applies to
			// relative paths in upload, download, ls, rm and mkdir.
			if (!ftp.changeWorkingDirectory(directory)) {
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.cwd) error: " + e.toString()
					+ "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.cwd) error: " + e.toString());
		} catch (NullPointerException e) {
			Files.setDir(Files.LOG_DIR);
			Files.write2File("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.cwd) error: " + e.toString()
					+ "\r\n", Files.LOG_DIR + "ftp.log");
			System.out.println("FTP " + Calendario.getToday()
					+ " IOException(FTPConnection.cwd) error: " + e.toString());
		}
		// This line is reached only after one of the caught exceptions.
		return false;
	}

	// Metodo encargado de checar si se enviaron los atributos necesarios antes
	// de llamar al metodo DOWNLOAD o UPLOAD
	private boolean isValid() {
		// Only the exact empty string counts as missing, so a name made of spaces passes, and the
		// transfer is left to fail at the server or the file system.
		if (remote.equals("") || local.equals("")) {
			return false;
		}
		return true;
	}
}

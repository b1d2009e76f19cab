/*
 * Runs FTPConnection against an in-memory FakeFtpServer whose fake Unix file system holds one
 * folder with two small text files. Helpers log the client in, capture what a call prints to
 * standard output, take only the lines a call appends to the shared ftp.log, and read back the
 * bytes the fake server stored. Tests assert on return values, console text and log text, since
 * failing calls report instead of throwing.
 */
package com.quavora.net.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.command.StaticReplyCommandHandler;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FTPConnectionTest {
	private static final String DIR = "/Black/Importados/salidas";
	/**
	 * Fully qualified because java.nio.file.Files is imported here under the same simple name.
	 */
	private static final Path LOG = Paths.get(com.quavora.io.Files.LOG_DIR + "ftp.log");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new test instance per test, so each test starts with a fresh server, file
	 * system and connection.
	 */
	private FakeFtpServer server = new FakeFtpServer();
	private FileSystem fs = new UnixFakeFileSystem();
	private FTPConnection ftp = new FTPConnection();

	@Before
	public void startServer() {
		fs.add(new DirectoryEntry(DIR));
		fs.add(new FileEntry(DIR + "/a.txt", "uno"));
		fs.add(new FileEntry(DIR + "/b.txt", "dos"));
		// The client connects by host name alone, so the fake server listens on the standard FTP
		// port.
		server.setServerControlPort(FTP.DEFAULT_PORT);
		server.addUserAccount(new UserAccount("FTP_USER", "FTP_PASSWORD", "/"));
		server.setFileSystem(fs);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void open() {
		ftp.connect("localhost");
		ftp.login("FTP_USER", "FTP_PASSWORD");
	}

	/**
	 * System.out is restored in finally, so a throwing action cannot leave output redirected for
	 * later tests.
	 */
	private static String printed(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return buffer.toString();
	}

	/**
	 * Returns only the bytes appended during the action; with 120 bytes before and 150 after it
	 * returns the last 30, and a missing log counts as 0 bytes.
	 */
	private static String logged(Runnable action) throws Exception {
		int start = Files.exists(LOG) ? Files.readAllBytes(LOG).length : 0;
		action.run();
		byte[] log = Files.readAllBytes(LOG);
		return new String(log, start, log.length - start);
	}

	private byte[] stored(String path) throws Exception {
		return ((FileEntry) fs.getEntry(path)).createInputStream().readAllBytes();
	}

	@Test
	public void mainPrintsTheNamesInTheFolder() {
		System.setProperty("ftp.server", "localhost");
		String out = printed(() -> TestingFTP.main(new String[0]));
		System.clearProperty("ftp.server");
		// Each listed name is printed followed by ", ".
		assertTrue(out, out.contains("a.txt, ") && out.contains("b.txt, "));
	}

	@Test
	public void uploadStoresTheLocalFileOnlyWhenBothNamesAreSet() throws Exception {
		open();
		String out = printed(ftp::upload);
		assertTrue(out.contains("Especifique el nombre de los archivos que desea subir."));
		// The root still holds only the seeded folder, so nothing was uploaded without both names.
		assertEquals(1, fs.listFiles("/").size());

		File local = tmp.newFile("local.txt");
		Files.write(local.toPath(), "contenido".getBytes());
		open();
		ftp.setLocalFile(local.getPath());
		ftp.setRemoteFile("/subido.txt");
		ftp.upload();
		assertEquals("contenido", new String(stored("/subido.txt")));
		ftp.setRemoteFile("/no/existe/subido.txt");
		// The parent folders do not exist, so the upload fails and its log line names that path.
		assertTrue(logged(ftp::upload).contains("(FTPConnection.upload) error: /no/existe/"));
	}

	@Test
	public void binaryFileGoesUpByteForByteAfterSetBinary() throws Exception {
		// Carriage return, line feed, zero and 255 are the bytes an ASCII-mode transfer could
		// change, so setBinary comes before the upload.
		byte[] bytes = { 1, 13, 10, 2, 10, 0, (byte) 255 };
		File local = tmp.newFile("binario.bin");
		Files.write(local.toPath(), bytes);
		open();
		ftp.setBinary();
		ftp.setLocalFile(local.getPath());
		ftp.setRemoteFile("/binario.bin");
		ftp.upload();
		assertTrue(Arrays.equals(bytes, stored("/binario.bin")));
	}

	@Test
	public void downloadWritesTheRemoteFileLocally() throws Exception {
		// The local file is not created first, so download itself must create it.
		File local = new File(tmp.getRoot(), "bajado.txt");
		open();
		ftp.setRemoteFile(DIR + "/a.txt");
		ftp.setLocalFile(local.getPath());
		ftp.download();
		assertEquals("uno", new String(Files.readAllBytes(local.toPath())));
		ftp.setRemoteFile(DIR + "/no.txt");
		assertTrue(logged(ftp::download).contains("(FTPConnection.download) error: " + DIR));
	}

	@Test
	public void lsCwdMkdirAndRmActOnTheServer() {
		open();
		ftp.setDirectory(DIR);
		String[] names = ftp.ls();
		Arrays.sort(names);
		assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(names));
		assertTrue(ftp.cwd(DIR));
		assertFalse(ftp.cwd("/no/existe"));
		assertTrue(ftp.mkdir("/nuevo"));
		assertTrue(fs.isDirectory("/nuevo"));
		// A second mkdir on an existing folder, like a second rm below, returns false.
		assertFalse(ftp.mkdir("/nuevo"));
		assertTrue(ftp.rm(DIR + "/a.txt"));
		assertFalse(fs.exists(DIR + "/a.txt"));
		assertFalse(ftp.rm(DIR + "/a.txt"));
	}

	@Test
	public void errorsAreLoggedAndReturnedNotThrown() throws Exception {
		// ls before connecting logs a null error, a bad password only returns false, and once the
		// server stops both ls and connect log IOExceptions.
		String added = logged(() -> {
			assertNull(ftp.ls());
			assertTrue(ftp.connect("localhost"));
			assertFalse(ftp.login("FTP_USER", "mala"));
			open();
			server.stop();
			assertNull(ftp.ls());
			assertFalse(ftp.connect("localhost"));
		});
		assertTrue(added.contains("NullException(FTPConnection.ls)"));
		assertTrue(added.contains("IOException(FTPConnection.ls)"));
		assertTrue(added.contains("IOException(FTPConnection.connect)"));
	}

	@Test
	public void refusedGreetingReturnsFalse() {
		// The server answers the connection with 530 instead of its usual greeting, so connect
		// must report failure.
		server.setCommandHandler(CommandNames.CONNECT,
				new StaticReplyCommandHandler(FTPReply.NOT_LOGGED_IN, "No"));
		assertFalse(ftp.connect("localhost"));
	}
}

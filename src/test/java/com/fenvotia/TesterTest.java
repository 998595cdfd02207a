/*
 * Runs Tester end to end. Each run generates a new key and writes the key files and
 * config.properties into the working directory. It encrypts two plain files, moves the result into
 * the decryption source and adds a signed message there. Then it decrypts, and the tests check the
 * outcome.
 */
package com.fenvotia;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.api.OpenPGPKey;
import org.bouncycastle.openpgp.api.bc.BcOpenPGPApi;
import org.junit.Test;

public class TesterTest {

	/**
	 * Temporary directory of the latest run, read by the tests after run returns.
	 */
	Path dir;

	void run(String pass) throws Exception {
		// Version 4 key with Ed25519 signing and X25519 encryption, locked with passphrase "pw".
		OpenPGPKey key = new BcOpenPGPApi().generateKey(4).ed25519x25519Key("t").build("pw".toCharArray());
		Files.write(Path.of("esm_private.txt"), key.getEncoded());
		Files.writeString(Path.of("public.txt"), key.toCertificate().toAsciiArmoredString());
		dir = Files.createTempDirectory(Path.of("."), "t");
		Files.writeString(Files.createDirectories(dir.resolve("in")).resolve("a"), "a");
		Files.writeString(dir.resolve("in/b"), "b");
		// Both destinations point at e/; pass is written as the decryption passphrase.
		Files.writeString(Path.of("config.properties"), "file.location.source.dec=" + dir + "/in\nfile.location.enc.destination=" + dir + "/e/\nfile.location.source=" + dir + "/d\nfile.location.decryption.destination=" + dir + "/e/\ndecryption_passphrase=" + pass);
		assertTrue(Tester.encrypt());
		// Moves the first entry of e to the path d, the decryption source.
		Files.move(dir.resolve("e").toFile().listFiles()[0].toPath(), dir.resolve("d"));
		// Adds "s", signed and encrypted to the same key.
		OutputStream s = new BcOpenPGPApi().signAndOrEncryptMessage().addKeyPassphrase("pw".toCharArray()).addSigningKey(key).addEncryptionCertificate(key).open(new FileOutputStream(dir + "/d/s"));
		s.write('s');
		s.close();
		Tester.decrypt();
	}

	@Test
	public void encryptedFilesDecryptToTheOriginals() throws Exception {
		run("pw");
		assertEquals(Set.of("a", "b", "s"), Set.of(dir.resolve("d").toFile().list()));
		Set<String> texts = new HashSet<>();
		for (File f : dir.resolve("e").toFile().listFiles()) {
			texts.add(Files.readString(f.toPath()));
		}
		assertEquals(Set.of("a", "b", "s"), texts);
	}

	/**
	 * The config passphrase "no" does not unlock the key made with "pw".
	 */
	@Test(expected = PGPException.class)
	public void decryptFailsOnWrongPassphrase() throws Exception {
		run("no");
	}
}

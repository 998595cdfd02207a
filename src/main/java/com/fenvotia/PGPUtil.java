/*
 * Encrypts files to an OpenPGP public key and decrypts them with a passphrase-protected secret
 * key, using Bouncy Castle. readPublicKey picks the encryption key that encryptFile needs.
 * encryptFile layers optional ASCII armor, AES-256 encryption, ZIP compression and a binary
 * literal packet. decryptFile reverses these layers and writes the cleartext only after the
 * integrity check passes.
 */
package com.fenvotia;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.*;
import org.bouncycastle.openpgp.operator.bc.*;
import org.bouncycastle.util.io.Streams;

import static org.bouncycastle.openpgp.PGPUtil.getDecoderStream;

public class PGPUtil {

	public static PGPPublicKey readPublicKey(InputStream in) throws Exception {
		// getDecoderStream accepts armored or binary input; rings and keys are scanned in order,
		// so the first encryption-capable key found is returned.
		for (PGPPublicKeyRing ring : new BcPGPPublicKeyRingCollection(getDecoderStream(in))) {
			for (PGPPublicKey key : ring) {
				if (key.isEncryptionKey()) {
					return key;
				}
			}
		}
		throw new PGPException("No encryption key");
	}

	public static void encryptFile(OutputStream out, String fileName, PGPPublicKey encKey, boolean armor, boolean withIntegrityCheck) throws Exception {
		if (armor) {
			// The armor wrapper is the outermost layer and is closed last, so its trailer follows
			// all encrypted data.
			out = new ArmoredOutputStream(out);
		}
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(withIntegrityCheck));
		enc.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encKey));
		// The 64 KiB buffer makes the generator write partial-length packets, so the total size
		// need not be known up front.
		OutputStream encOut = enc.open(out, new byte[1 << 16]);
		PGPCompressedDataGenerator comp = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
		org.bouncycastle.openpgp.PGPUtil.writeFileToLiteralData(comp.open(encOut), PGPLiteralData.BINARY, new File(fileName));
		// Layers close innermost first, each finishing its own packet; closing out also closes the
		// caller's stream.
		comp.close();
		encOut.close();
		out.close();
	}

	public static void decryptFile(InputStream in, OutputStream out, InputStream keyIn, char[] passwd) throws Exception {
		PGPSecretKeyRingCollection keys = new BcPGPSecretKeyRingCollection(getDecoderStream(keyIn));
		// The first object must be an encrypted data list whose entries are all public-key
		// encrypted, or a cast fails.
		for (PGPEncryptedData data : (PGPEncryptedDataList) new BcPGPObjectFactory(getDecoderStream(in)).nextObject()) {
			PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData) data;
			PGPSecretKey key = keys.getSecretKey(pbe.getKeyID());
			if (key != null) {
				// A wrong passphrase makes extractPrivateKey throw PGPException.
				PGPPrivateKey privateKey = key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passwd));
				PGPObjectFactory factory = new BcPGPObjectFactory(pbe.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey)));
				Object message = factory.nextObject();
				if (message instanceof PGPCompressedData) {
					factory = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream());
					message = factory.nextObject();
				}
				// A one-pass signature list is skipped, not verified.
				if (message instanceof PGPOnePassSignatureList) {
					message = factory.nextObject();
				}
				// The literal data must be read to its end before verify, because the integrity
				// check sits after the data.
				byte[] clear = Streams.readAll(((PGPLiteralData) message).getInputStream());
				// Data without integrity protection is rejected as well, and nothing reaches out.
				if (!pbe.isIntegrityProtected() || !pbe.verify()) {
					throw new PGPException("Integrity check failed");
				}
				out.write(clear);
				return;
			}
		}
		// Reached when none of the recipient key IDs is in the secret key collection.
		throw new PGPException("No secret key");
	}
}

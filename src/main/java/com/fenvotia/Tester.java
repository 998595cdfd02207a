/*
 * Command-line tool that PGP-encrypts or decrypts every file in a folder named in
 * ./config.properties, leaving the cryptography to PGPUtil. main runs decrypt when the first
 * argument is "decrypt" and encrypt otherwise, and prints the stack trace of any exception instead
 * of rethrowing it. Each path loads the config first, then opens a new key stream for each file.
 */
package com.fenvotia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Tester {
	
	/**
	 * Relative paths, so key files are resolved against the working directory.
	 */
	private static final String E_KEY_FILE = "./public.txt";
	private static final String D_KEY_FILE_PIN="./pin_private.txt";
	private static final String D_KEY_FILE_SU="./switch_private.txt";
	private static final String D_KEY_FILE_EMB="./esm_private.txt";
	
	public static void main(String[] args) {
		try {
			if (args.length > 0 && args[0].equals("decrypt")) {
				Tester.decrypt();
			} else {
				Tester.encrypt();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean decrypt() throws Exception{
		Properties prop = new Properties();
		
		InputStream input = new FileInputStream("./config.properties");

		// load a properties file
		if (input != null) {
			prop.load(input);
		} else {
			System.out.println("Sorry, unable to load config.properties");
		}

		String inputFileLoc = prop.getProperty("file.location.source");
		File folder = new File(inputFileLoc);
		// The millisecond timestamp goes into output names so that successive runs do not collide.
		DateFormat df = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss-SSS");

		String decDestPath = prop.getProperty("file.location.decryption.destination");
		System.out.println("decSourcePath-----------" + decDestPath);
		for (final File inputFile : folder.listFiles()) {
			System.out.println("file name--------" + inputFile);
			
			FileInputStream in = new FileInputStream(inputFile);
			
			
			// Only the private key file named by D_KEY_FILE_EMB is used, reopened for each file.
			FileInputStream keyIn = new FileInputStream(D_KEY_FILE_EMB);
			
			// decDestPath is joined directly to the prefix, so it needs its own trailing
			// separator; two files finished in the same millisecond get the same name.
			FileOutputStream out = new FileOutputStream(decDestPath + "Input_File_clear" + df.format(new Date(System.currentTimeMillis())) + ".txt");
			
			// If decryption_passphrase is absent, getProperty returns null and toCharArray throws
			// NullPointerException.
			PGPUtil.decryptFile(in, out, keyIn, prop.getProperty("decryption_passphrase").toCharArray());

			System.out.println("end");
			
			out.close();
			keyIn.close();
			in.close();

		}
		return true;
	}
	
	public static boolean encrypt() throws Exception{
		boolean asciiArmored = false;
		boolean integrityCheck = true;
		
		Properties prop = new Properties();
		InputStream input = new FileInputStream("./config.properties");

		if (input != null) {
			prop.load(input);
		} else {
			System.out.println("Sorry, unable to load config.properties");
		}

		String inputFileLoc = prop.getProperty("file.location.source.dec");
		File folder = new File(inputFileLoc);

		DateFormat df = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss-SSS");
		String encDestPath = prop.getProperty("file.location.enc.destination");
		// Each run writes into its own timestamped subfolder, and mkdirs also creates any missing
		// parent folders.
		String encDestination = encDestPath + df.format(new Date(System.currentTimeMillis()));
		File encDestFile = new File(encDestination);
		encDestFile.mkdirs();
		boolean checkProcess = false;
		for (final File inputFile : folder.listFiles()) {

			String inputFileName = inputFile.getName();
			InputStream keyIn = new FileInputStream(new File(E_KEY_FILE));
			FileOutputStream out =  new FileOutputStream(encDestination + "/" + inputFileName);

			// Output is binary rather than ASCII-armored, with an integrity check, and keeps the
			// source file's name.
			PGPUtil.encryptFile(out, folder+"/"+inputFileName, PGPUtil.readPublicKey(keyIn), asciiArmored, integrityCheck);

			out.close();
			keyIn.close();
			checkProcess = true;
		}
		// Returns true only if at least one file was processed, so an empty folder returns false.
		return checkProcess;
	}
	
	
}

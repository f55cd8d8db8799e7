/*
 * Checks whether a registration plate appears in hashed plate lists kept as text files in one
 * directory, and fills that directory by extracting zip archives. A lookup hashes the fixed prefix
 * sel plus the plate with SHA-1 and encodes the result in Base64. The first Base64 character picks
 * one file, and the first ten characters are compared against each line of it. Only hash prefixes
 * are read; the plate itself is never compared as text. Files extracted by integre are what
 * checkImmatriculation later reads.
 */
package com.telroren.logipol.android.logipolve.util;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FVV
{
    /**
     * Directory holding the FVV_PREMIER_CARACTERE_*.txt files; the constructor creates it when
     * absent.
     */
    private File dirFVV = null;
    /**
     * When set through setDebug, lookups print the directory, the full hash, the prefix and the
     * chosen file number to standard output.
     */
    private boolean debug = false;

    /**
     * Prepended to the plate before hashing, so file lines only match hashes built with this exact
     * prefix.
     */
    private String sel = "5fDt6";

    public FVV(File fvv)
    {
        dirFVV = fvv;
        if (!(dirFVV.exists())) dirFVV.mkdirs();
    }

    public void setDebug()
    {
        debug = true;
    }

    /**
     * Returns true only when the plate's ten-character hash prefix equals a whole line of the
     * selected file. A missing file, a hashing failure or a read error gives false unless a match
     * was already found.
     */
    public boolean checkImmatriculation(String immatriculation)
    {
        boolean plaqueTrouvee = false;

        if (dirFVV == null) return false;

        String plaqueSaltee = sel + immatriculation;
        String hashPlaqueSaltee = "erreur";
        char premierCar = 'e';
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The plate is hashed exactly as given, so a change in case or spacing gives a
            // different hash.
            byte[] hashPlaque = md.digest(plaqueSaltee.getBytes("UTF-8"));
            String hashComplet = Base64.encodeToString(hashPlaque, Base64.NO_WRAP);
            premierCar = hashComplet.charAt(0);
            // SHA-1 yields 20 bytes, which Base64 turns into 28 characters, so the ten-character
            // prefix always exists.
            hashPlaqueSaltee = hashComplet.substring(0, 10);

            if (debug)
            {
                System.out.println("---------------------------------");
                System.out.println("Répertoire : " + dirFVV);
                System.out.println(immatriculation + " ---> " + hashComplet);
                System.out.println("      " + hashPlaqueSaltee);
                System.out.println("      " + (int) premierCar);
                System.out.println("---------------------------------");
            }

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }

        // The first character's code names the file: a hash starting with 'A' reads
        // FVV_PREMIER_CARACTERE_65.txt, so each lookup scans one file out of at most 64.
        File fichierFVV = new File(dirFVV, "FVV_PREMIER_CARACTERE_" + (int) premierCar + ".txt");
        if (fichierFVV.exists())
        {
            if (debug) System.out.println("---> on recherche .... " + immatriculation);
            try
            {
                InputStream ips = new FileInputStream(fichierFVV);
                InputStreamReader ipsr = new InputStreamReader(ips);
                BufferedReader br = new BufferedReader(ipsr);
                String ligne;
                while ((ligne = br.readLine()) != null)
                {
                    // A line must equal the prefix exactly; a trailing space or a different case
                    // does not match.
                    if (!ligne.equals(hashPlaqueSaltee)) continue;
                    plaqueTrouvee = true;
                    if (debug)
                    {
                        System.out.println("On a trouver la plaque .... " + immatriculation);
                    }
                    break;
                }
                br.close();
                ips.close();
            } catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }

        return plaqueTrouvee;

    }

    /**
     * Extracts the archive into the lookup directory; an existing file with the same name is
     * overwritten by FileOutputStream.
     */
    public void integre(File fichierZip) throws IOException
    {
        if (dirFVV != null) unzip(fichierZip, dirFVV);
    }

    private void unzip(File zipFileName, File path) throws ZipException, IOException
    {
        ZipFile zipfile = new ZipFile(zipFileName);
        ZipEntry entry;
        Enumeration zipfileEntries = zipfile.entries();
        while (zipfileEntries.hasMoreElements())
        {
            entry = (ZipEntry) zipfileEntries.nextElement();
            String currentEntry = entry.getName();

            // The check below compares canonical paths with a trailing separator, so a sibling
            // such as .../fvvX does not count as inside .../fvv, and the target directory itself
            // is not accepted as a destination.
            File destFile = new File(path, currentEntry);
            // On ignore les entrées qui sortiraient du répertoire cible
            if (!destFile.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator))
            {
                continue;
            }
            if (entry.isDirectory())
            {
                destFile.mkdirs();
                continue;
            }

            InputStream is = zipfile.getInputStream(entry);
            FileOutputStream fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int read = 0;
            // read returns -1 at the end of the entry; each chunk of up to 1024 bytes is written
            // as soon as it is read.
            while ((read = is.read(buffer)) >= 0)
            {
                fos.write(buffer, 0, read);
            }
            is.close();
            fos.close();
        }
        zipfile.close();
    }
}

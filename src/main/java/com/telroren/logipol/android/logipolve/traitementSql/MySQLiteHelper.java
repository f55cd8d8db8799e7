package com.telroren.logipol.android.logipolve.traitementSql;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telroren.logipol.android.logipolve.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = "LOGIPOL_PVE_DB";

    /**
     * Raising this number sends every existing database through onUpgrade on its next open.
     */
    private static final int DATABASE_VERSION = 24;
    private static final String DATABASE_NAME = null;

    private Context context;

    // Variable pour recuperer le fichier SQL pour creer la database
    private String pathDbFile = Constants.DIR_PVE + "/fichierNatinf.sql";

    public MySQLiteHelper(Context context, String nomRef) {
        super(context, nomRef, null, DATABASE_VERSION);
        this.context = context;
        Log.d(TAG,"on passe la");
    }



    /**
     * Creation de la base avec les tables de donnees
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        Log.d(TAG,"on créé la table " + database.toString());

        BufferedReader br = null;

        try {
            // The SQL file is read from Constants.DIR_PVE. If it is missing, the IOException is
            // caught below and the database is left without tables.
            br = new BufferedReader(new FileReader(pathDbFile));   // recuperation fichier SQL

            boolean commandesRestantes = true;
            while (commandesRestantes) {

                // Recuperation de la commande (on ne prend pas en compte les # et on concatene toutes les lignes d'une commande jusqu'al ;)
                String command = getCommandFromFile(br);
                if (command != null) {

                    Log.d(TAG,"Commande : " + command);
                    // A command still holding ");" carries several statements run together on one
                    // line. Splitting on ");" drops each closing parenthesis, which is put back.
                    // For example, "insert into T values (1);insert into T values (2)" runs as
                    // "insert into T values (1)" and then "insert into T values (2)".
                    if (command.contains(");")) {

                        for (String commandPiece : command.split("\\);")) {

                            if (commandPiece.endsWith(";")) commandPiece = commandPiece.substring(0, commandPiece.length() - 1);
                            if (!commandPiece.endsWith(")")) commandPiece += ")";
                            database.execSQL(commandPiece);
                        }
                    }
                    else {

                        database.execSQL(command); // Execute la commande
                    }
                } else {
                    commandesRestantes = false;
                }
            }
        } catch (SQLException | IOException e) {
            // A failing statement stops the whole load. The statements already executed stay in
            // the database, and the error is only printed.
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                    // The file is deleted once it has been opened, whether or not all statements
                    // succeeded, so a later onCreate finds no file.
                    new File(pathDbFile).delete();      // Suppression du fichier SQL
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Suppression de la base si la version de la nouvelle base est differente
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        removeDb(context, getDatabaseName());  // suppression de la base si la version est differente (ie une nouvelle a ete updatee)
        // Rebuilds from the SQL file into the database passed in, so the file must be present
        // again.
        onCreate(database);    // Creation de la base
    }

    /**
     * Suppression de la base
     */
    public void removeDb(Context context, String nomRef){

        String [] databaseList = context.databaseList();
        for(String db : databaseList){
            // Deletes only a database with exactly this name among the application's databases. An
            // unknown name does nothing.
            if(db.equals(nomRef)){
                context.deleteDatabase(nomRef);
                Log.d(TAG, "removeDb: base supprimée " + nomRef );
            }
        }

    }

    /**
     * Recuperation de la commande en fonction du ;
     */
    private String getCommandFromFile(BufferedReader bufferedReader) throws IOException {
        // @TODO exception if file is not OK
        StringBuilder command = new StringBuilder();
        String ligne;

        ligne = bufferedReader.readLine();

        // Empty lines and lines starting with # are skipped. Lines are joined with no separator,
        // so a statement split over lines needs its own spaces at the line ends. The first line
        // ending with ";" closes the command, and that ";" is dropped.
        while (ligne != null) {
            if (!ligne.equals("")) {
                if (ligne.startsWith("#"))
                    ligne = bufferedReader.readLine(); //on ignore
                else {
                    if (ligne.endsWith(";")) {
                        command.append(ligne.substring(0, ligne.length() - 1));
                        break;
                    } else {
                        command.append(ligne);
                        ligne = bufferedReader.readLine();
                    }
                }
            } else {
                ligne = bufferedReader.readLine();
            }
        }

        // null means the end of the file was reached with nothing collected, which ends the loop
        // in onCreate. Text left without a final ";" is still returned as a last command.
        if (command.length() == 0) {
            return null;
        } else {
            return command.toString();
        }
    }
}

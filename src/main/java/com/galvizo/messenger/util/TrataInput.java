/*
 * Saves and loads the shared SmartData as the XML file Statics.fileName inside the app-private
 * directory Statics.fileDir, using Simple XML's Persister, and holds shared date patterns.
 * WS_GET_MESSAGE calls WriteXML at the end of every fetch. ReadXML swaps in the stored object only
 * when the file has content and parses.
 */
package com.galvizo.messenger.util;

import android.content.Context;
import android.util.Log;

import com.galvizo.messenger.xml.SmartData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TrataInput {

    public static SimpleDateFormat sdfDATABDV = new SimpleDateFormat("dd/MM/yyyy");
    public static SimpleDateFormat sdfDATABDVSave = new SimpleDateFormat("dd-MM-yyyy");
    public static SimpleDateFormat sdfDATACountDown = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat sdfShortDATACountDown = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat sdfTIMESTAMPCOMPLETOVIEW = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Synchronized on the TrataInput class, so two saves never write the file at the same time;
     * ReadXML does not take this lock.
     */
    static public synchronized void WriteXML(Context contexto)
    {
        //Access the directory
        //Save to android filesystem
        Log.d("XML","Salvando estado");
        // Context.getDir returns, creating it if needed, a private directory whose name gets an
        // "app_" prefix, so the mkdir call after it finds the directory already there.
        File internalFolder = contexto.getDir(Statics.fileDir, Context.MODE_PRIVATE);
        internalFolder.mkdir();
        File xmlFileSave = new File(internalFolder, Statics.fileName);

        // Persist to files
        Serializer serializer = new Persister();

        try
        {
            // Failures are logged and not rethrown, so callers cannot tell whether the save
            // succeeded.
            serializer.write(Statics.getSmartData(), xmlFileSave);
        }
        catch (Exception erro)
        {
            erro.printStackTrace();
            Log.w("VarWrite","Erro:"+erro.getMessage());
        }

        StringBuilder text = new StringBuilder();
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(xmlFileSave));
            String line;
            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (Exception erro)
        {
            erro.printStackTrace();
            Log.w("VarWrite","Erro:"+erro.getMessage());
        }

    }

    /**
     * Leaves Statics.smartData unchanged when the file is missing, empty or cannot be parsed;
     * otherwise it installs a new object, and references taken earlier keep pointing to the old
     * store.
     */
    static public void ReadXML(Context contexto)
    {

        File internalFolder = contexto.getDir(Statics.fileDir, Context.MODE_PRIVATE);
        internalFolder.mkdir();

        File xmlFileLoad = new File(internalFolder, Statics.fileName);

        StringBuilder text = new StringBuilder();
        try
        {
            // A missing file, as on first run, throws FileNotFoundException here, which is logged
            // and leaves text empty.
            BufferedReader br = new BufferedReader(new FileReader(xmlFileLoad));
            String line;
            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (Exception erro)
        {
            erro.printStackTrace();
            Log.w("VarRead","Erro:"+erro.getMessage());
        }

        if(text.toString() != null && !text.toString().isEmpty()) {
            // Persist to files
            Serializer serializer = new Persister();

            try {
                // Persister parses the file again instead of the text read above; that text only
                // decides whether parsing is tried.
                Statics.setSmartData(serializer.read(SmartData.class, xmlFileLoad));
                Log.d("VarRead","Tamanho: "+ Statics.getSmartData().getMessagesReceivedList().size());
            } catch (Exception erro) {
                erro.printStackTrace();
                Log.w("VarRead2", "Erro:" + erro.getMessage());
            }
        } else {
            Log.d("VarRead","Arquivo invalido... criando novo arquivo...");
        }
    }
}

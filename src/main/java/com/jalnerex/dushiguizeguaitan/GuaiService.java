/*
 * Serves text files from the app's assets/www folder through a local NanoHTTPD server. serve sends
 * the root path to /login.html and any URI containing ".js" to the asset at that path; every other
 * request gets a plain-text 500. index turns the text from getIndex into a response, or into a 404
 * when reading fails. The asset field must be set before requests arrive, because getIndex opens
 * files through it.
 */
package com.jalnerex.dushiguizeguaitan;

import android.content.res.AssetManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class GuaiService extends NanoHTTPD {
    /**
     * Starts null; the activity assigns it before starting the server.
     */
    AssetManager asset=null;
    public GuaiService(int port) {
        super(port);
    }
    public NanoHTTPD.Response serve(IHTTPSession iHTTPSession) {
        Map<String, String> parms = iHTTPSession.getParms();
        System.out.println(parms);
        System.out.println("iHTTPSession.getUri()=== "+iHTTPSession.getUri());
        String uri=iHTTPSession.getUri();
        if(iHTTPSession.getUri().equals("/")){
            System.out.println("111 "+asset);
            return index("/login.html");
        }
        // The test matches ".js" anywhere in the URI, so "/data.json" passes too; the URI is used
        // as the asset path unchanged, e.g. "/game.js" opens "www/game.js".
        if(uri.contains(".js"))
        {
            System.out.println("222 "+asset);
            return index(uri);
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "500");
    }
    private NanoHTTPD.Response index(String pathFile) {
        String page = getIndex(pathFile);
        if (page == null) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "404");
        }
        // The one-argument form answers with status OK and the HTML MIME type, whatever the file's
        // extension.
        return NanoHTTPD.newFixedLengthResponse(page);
    }

    public String getIndex(String file) {
        StringBuffer sBuffer = new StringBuffer();
        InputStream inputStream = null;
        BufferedReader reader = null;
        InputStreamReader read=null;
        try {
            //读取assets/www下的指定文件，以行的形式读入
            inputStream = asset.open("www"+file);
            read = new InputStreamReader(inputStream);
            reader = new BufferedReader(read);
            String line = null;
            // Only later lines get a "\n" prefix, so "a\nb\n" comes back as "a\nb" and an empty
            // file gives "".
            if ((line = reader.readLine()) != null) {
                sBuffer.append(line);
            }
            while ((line = reader.readLine()) != null) {
                sBuffer.append("\n" + line);
            }
            reader.close();
            read.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A null result makes index answer 404; the finally block still runs first.
            return null;
        } finally {
            // Closes whatever was opened when an exception cut the read short; on the normal path
            // these were already closed above.
            try {
                if (reader != null){
                    reader.close();
                }
                if(read != null){
                    read.close();
                }
                if (inputStream != null){
                    inputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sBuffer.toString();
    }
    
}

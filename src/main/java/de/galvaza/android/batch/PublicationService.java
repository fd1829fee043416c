/*
 * Downloads missing preview images for the publication list that Data holds. The work runs on a
 * background thread, and only when the start intent's flags equal DOIMAGES. doBatch refreshes that
 * list at most every six hours. It caches the list in last.obj under the global cache path and
 * posts MSG_PUBREADY to VerlagActivity's static handler once the list is available. It then
 * fetches the images, storing last.obj again afterwards because doImages fills in container and
 * preview fields on the editions.
 */
package de.galvaza.android.batch;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import de.galvaza.android.Activity.VerlagActivity;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.VerlagsAuswahl;
import de.galvaza.android.digipaper.util.DPMReader;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.FileLogger;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Service that, when started with intent flags equal to DOIMAGES, fetches missing preview images on a
 * background thread.
 */
public class PublicationService extends Service {
    
    private static final String TAG = "PublicationService";

    /**
     * Values for Message.what posted to VerlagActivity.mMessageHandler by sendMessage.
     */
    public static final int MSG_PUBREADY = 1;
    public static final int MSG_IMGREADY = 2;
    
    /**
     * Compared with the whole Intent.getFlags() value, not the flags parameter of onStartCommand,
     * so any extra flag bit on the intent suppresses the image run.
     */
    public static final int DOIMAGES = 1;
    
    private Loader loader = null;

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        int ret = Service.START_NOT_STICKY;

        if ( intent == null ) {
            FileLogger.log (TAG, "start WithOut Intent? ");
            ret = super.onStartCommand(intent, flags, startId);
        }
        else {
            this.loader = (Loader)intent.getSerializableExtra("LOADER");
            FileLogger.log (TAG, "Start "+flags+" startId: "+startId+" Loader: "+(loader != null?Loader.getServiceUrl():"null"));

            // Example: an intent whose flags are exactly 1 starts the image thread; an intent with
            // flags 0 only stores the Loader.
            if ( intent.getFlags() == DOIMAGES ) {
                Thread myThread = new Thread() {
                    @SuppressWarnings("unused")
                    @Override
                    public void run() {
                        try
                        {
                            doImages(Data.getInstance().getPublicationList());
                          
                        } catch ( Throwable e )
                        {
                            FileLogger.log(TAG, "DOIMAGES "+e.getMessage());
                            FileLogger.log(e);
                        }
                    }
                };
                myThread.start();
            }
            // The value from super replaces START_NOT_STICKY in both branches, so the system
            // receives the default restart mode of Service.
            ret = super.onStartCommand(intent, flags, startId);
        }
        return ret;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    

    
    /**
     * Refreshes the publication list unless last.obj is valid and younger than six hours. A
     * missing, unreadable or empty last.obj leads to a fresh download. MSG_PUBREADY is posted in
     * both cases, after the list is stored on the fresh path.
     */
    private void doBatch() throws IOException {
        
        String last = Globals.getCacheGlobalPath()+"last.obj";
        // wenn vorhanden, nur max nach 6 Stunden neu frisch holen
        File lastFile = new File(last);
        if ( lastFile.exists() ) {
            try
            {
              // nur, wenn nicht zu alt
              VerlagsAuswahl ausw = VerlagsAuswahl.createFromFile(lastFile.getAbsolutePath());
              // An incomplete cache is turned into an exception so the catch below treats it like
              // a missing file and the list is fetched again.
              if ( ausw.getUrl() == null || ausw.getContentUrl() == null || ausw.get() == null || ausw.get().size() == 0 )
              {
                  throw new IllegalArgumentException("Cache ungueltig: empty");
              }
              // 1000L*3600*6 is 21,600,000 ms. Example: last.obj modified two hours ago is fresh
              // and the method returns without network access.
              if ( System.currentTimeMillis()-lastFile.lastModified() < 1000L*3600*6 ) {
                  // zu frisch 
                  FileLogger.log(TAG, "exits: nothing to do");
                  sendMessage(MSG_PUBREADY);
                  return;
              }
            } catch ( InvalidClassException e )
            {
                FileLogger.log(e);
                Log.i(TAG, ""+e.getMessage());
            } catch ( Throwable e )
            {
                // alles was schief geht, mache ich wie nicht vorhandene Datei
                Log.i(TAG, ""+e.getMessage());
            }
        }
        long beg = System.currentTimeMillis();   
        
        FileLogger.log(TAG, "batch start... ");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<PublicationList> aPublicationList = null;
        
        {
            // The user name comes from default preferences, with "" when none is stored.
            aPublicationList = Loader.getPublicationList(prefs.getString("user", ""), true);
            Data.getInstance().setPublicationList(aPublicationList);
            FileLogger.log(TAG, "Data set...");

            VerlagsAuswahl myVerlagsAuswahl = new VerlagsAuswahl(aPublicationList, Loader.getServiceUrl(), Loader.getContentUrl() );
            myVerlagsAuswahl.store(Globals.getCacheGlobalPath()+"last.obj");
            
            FileLogger.log(TAG, "write done "+(System.currentTimeMillis()-beg)+"ms");
            sendMessage(MSG_PUBREADY);
            doImages(aPublicationList);
            // Rebuilt and stored again because doImages may have set container, date and preview
            // fields on the editions, which the first store did not include.
            myVerlagsAuswahl = new VerlagsAuswahl(aPublicationList, Loader.getServiceUrl(), Loader.getContentUrl() );
            myVerlagsAuswahl.store(Globals.getCacheGlobalPath()+"last.obj");
            
            FileLogger.log(TAG, "batch done "+(System.currentTimeMillis()-beg)+"ms");
        }
     }

    /**
     * Uses only the last edition of each publication. A missing preview reference is derived from
     * the container's base URL plus "seite1.gif". Each image is downloaded only if its file is
     * absent from the global image cache. Errors add up the values returned by writeToFile and are
     * only logged.
     */
    private void doImages( ArrayList<PublicationList> aPublicationList ) throws IOException
    {
        int errors = 0;
        FileLogger.log(TAG, "start Images... ");
        long beg = System.currentTimeMillis();
        
        DPMReader reader = new DPMReader();
        for ( int i = 0; aPublicationList != null && i < aPublicationList.size(); i++ )
        {
            PublicationList list = aPublicationList.get(i);
            for ( int j = 0; list != null && j < list.getPublications().size(); j++ ) {
                PublicationList.Publication myPub = list.getPublications().get(j);
                ArrayList<PublicationList.Edition> edi = myPub.getEditions();
                if ( edi == null ) continue;
                int last = edi.size()-1;
                if ( myPub == null || last < 0 ) {
                    continue;
                }
                PublicationList.Edition ed = edi.get(last);
                // A container already stored on the publication wins and is pushed into the
                // edition. Otherwise the publication takes the edition's container and date
                // string, so the next pass reuses them.
                if ( myPub.container.length() > 0 ) ed.buildContainer(myPub.container, myPub.datum);
                else 
                {
                    myPub.container = ed.getContainer(Globals.isTablet()?"iPad":"iPhone");
                    myPub.datum = ed.getSysDatumString();
                }
                if ( ed.previewUrl.length() == 0 || ed.getPreviewPath().length() == 0 )
                {
                // have to create the image reference by hand
                    String prevurl = Loader.getBaseUrl(ed.getContainer(Globals.isTablet()?"iPad":"iPhone"))+"seite1.gif";
                    try
                    {
                        // The cache file name is the URL path with every "/" turned into "_" and
                        // every "gif" into "obj". Example: "/a/b/seite1.gif" becomes
                        // "_a_b_seite1.obj".
                        ed.setPreviewPath(new URL(prevurl).getPath().replaceAll("/", "_").replaceAll("gif", "obj"));
                    }
                    catch ( MalformedURLException e )
                    {
                        e.printStackTrace();
                    }
                    // Set even when the URL was malformed; the preview path then stays as it was.
                    ed.setPreviewUrl(prevurl);
                 }
                 if ( !new File(Globals.getCacheGlobalImagePath()+ed.getPreviewPath()).exists() )
                 {
                    errors += reader.writeToFile(ed.getPreviewUrl(), Globals.getCacheGlobalImagePath()+ed.getPreviewPath());
                    FileLogger.log(TAG, "image done: "+ed.getPreviewUrl()+":"+ed.getPreviewPath());
                 }
            }
         }
         FileLogger.log(TAG, "done Images Errors: "+errors+" "+((System.currentTimeMillis()-beg)/1000L)+"ms");
    }


    private void sendMessage( int msg )
    {
        // Nothing is sent while the static handler is null. Message.obtain takes a message from
        // the global pool rather than allocating one.
        if ( VerlagActivity.mMessageHandler != null ) {
        android.os.Message message = android.os.Message.obtain();
            message.what = msg;
            VerlagActivity.mMessageHandler.sendMessage(message);
        }
    }

 }

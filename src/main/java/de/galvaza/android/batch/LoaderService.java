/*
 * Cleans up the on-device edition cache on a low-priority background thread each time the service
 * is started with an intent. A static flag guarded by the class lock ensures only one cleanup runs
 * at a time. A run that finds the flag already set just returns. doBatch first sets a wake-up
 * alarm that broadcasts a reset action to BatchStarter. It then walks the top level of the global
 * cache directory in two passes. The first pass drops the "local" mark from editions older than
 * the "downloadhold" days preference. The second pass removes day-old unmarked edition directories
 * and prunes ten-day-old files under "global". The Loader read from the "LOADER" extra is only
 * used by update, to build download URLs.
 */
package de.galvaza.android.batch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.util.CacheController;
import de.galvaza.android.digipaper.util.Data;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.android.digipaper.util.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class LoaderService extends Service {
    
    private static final String TAG = "LoaderService";
    
    public static final String PUBAUTOMATIC = "Publication";
    /**
     * Taken from the start intent on every onStartCommand, so the latest start decides which
     * content URL update uses.
     */
    public Loader loader = null;
    /**
     * Shared by all threads of this process: volatile so the reset after doBatch is seen by later
     * threads, and set only inside the LoaderService.class lock so two threads cannot both pass
     * the check.
     */
    private static volatile boolean running = false;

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
        
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        int ret = Service.START_NOT_STICKY;

        // A null intent starts no thread and no cleanup.
        if ( intent == null ) return super.onStartCommand(intent, flags, startId);
        this.loader = (Loader)intent.getSerializableExtra("LOADER");
        Log.i(TAG, "Start "+flags+" startId: "+startId+" Loader: "+(loader != null?"OK":"null"));
        
        Thread myThread=new Thread(){
            @SuppressWarnings("unused")
            @Override
            public void run() {
                try {
                    // Check-and-set must be atomic; without the lock two starts could both see
                    // false and run doBatch concurrently.
                    synchronized ( LoaderService.class ) {
                        if ( running ) return;
                        running = true;
                    }
                    doBatch();
                    // Reset on both the normal and the Throwable path so a failed run does not
                    // block every later start.
                    running = false;
                } catch ( Throwable e )
                {
                  running = false;
                  Log.e(TAG, "onStartCommand "+e.getMessage(), e);
                } finally {
                    // Runs also when the thread returned early because another run was active.
                    // Each start id is stopped by its own thread, and the service only stops once
                    // the newest start id is passed.
                    stopSelf(startId);
                }
            }
        };
        // 1= lower priority..
        myThread.setPriority(Thread.MIN_PRIORITY);
        myThread.start();
                
        super.onStartCommand(intent, flags, startId);
        
        return ret;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    
    private void doBatch() throws IOException {
        int zmax = 0;
        
        try {
                Calendar calNow = Calendar.getInstance();
                // nach 2 Sekunden wieder aufwecken
                calNow.add(Calendar.SECOND, 2);
                Intent intent = new Intent(LoaderService.this, BatchStarter.class);
                intent.setAction(BatchStarter.ACTIONRESET);
                // With flags 0 an existing matching PendingIntent is reused, and AlarmManager.set
                // replaces any earlier alarm for it, so repeated runs keep a single pending reset.
                PendingIntent pendingIntent = PendingIntent.getBroadcast( LoaderService.this, BatchStarter.RESETALARM, intent, 0);
                AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), pendingIntent);
                Log.i(TAG, "RESETALARM done");
        }
        catch (Throwable e ) {
                Log.e(TAG, "RESETALARM: "+e.getMessage());
        }
        
        long beg = System.currentTimeMillis();  
        CacheController.getPublicationAutomatic(getSharedPreferences("Download.txt", MODE_PRIVATE));   
        Log.i(TAG, "Loader start: "+Globals.getCacheGlobalPath());
        // A cache path equal to a bare separator is treated as unset, which avoids listing and
        // deleting from the filesystem root.
        if ( Globals.getCacheGlobalPath().equals(File.separator)) {
            Log.i(TAG, "path empty ignoring");
        }
        else {
            // listFiles returns null if the path is not a readable directory; both loops guard for
            // that and then do nothing.
            File[] files = new File(Globals.getCacheGlobalPath()).listFiles();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Map<String, ?> map = CacheController.getCacheEntries(getSharedPreferences("Download.txt", MODE_PRIVATE));

            // Lokale Ausgaben loeschen, die aelter als x Tage sind.
            String holdlokal = prefs.getString("downloadhold", "0");
            // holdlokal is a day count as a string; "0" or empty disables this pass. A non-numeric
            // value throws inside the try and is only logged, once per local entry.
            for ( int i=0; files != null && i < files.length; i++ ) {
                String name = files[ i ].getName();
                // hier nur was machen, wenn was eingetragen ist, sonst sollte man sich selbst kuemmern.
                // Wenns es ne aktive lokale Ausgabe ist und aelter als x, dann lokal loeschen ... globale kommt automatisch.
                if ( holdlokal.length() > 0 && !holdlokal.equals("0") && CacheController.isLocalEntry(map, name) ) {
                    try {
                        int holdlokalint = Integer.parseInt(holdlokal);
                        PublicationList.Edition actEdition = PublicationList.Edition.read(files[ i ].getAbsolutePath()+File.separator+"edition.obj");
                        Date anEdDate = actEdition.getDate();
                        Calendar calNow = Calendar.getInstance();
                        // Example: holdlokal "7" moves calNow back seven days, so an edition dated
                        // ten days ago is before it and loses its local mark.
                        calNow.add(Calendar.DATE, holdlokalint*-1);
                        if ( anEdDate.before(calNow.getTime())) {
                            // CacheEntry nicht mehr lokal halten
                            CacheController.CacheEntry entry = CacheController.getInstance(this).get(actEdition);
                            entry.doLocal = false;
                            CacheController.getInstance(this).set(entry);
                            Log.i(TAG, "Loader lokal: "+actEdition.getDatumString()+" deleted");
                        }
                    } catch ( Throwable e ) {
                        Log.e(TAG, "Loader lokal: "+holdlokal +" "+e.getMessage());
                    }
                }
            }

            // Alte loeschen. aelter als 1 Tag.
            int done = 0;
            // Neu Holmap nach lokal loeschen.
            map = CacheController.getCacheEntries(getSharedPreferences("Download.txt", MODE_PRIVATE));
            for ( int i=0; files != null && i < files.length; i++ ) {
                String name = files[ i ].getName();
                // 86400000 ms is 24 hours. A directory untouched for a day, other than "global",
                // is removed only if no local entry protects it.
                if ( files[ i ].lastModified() < new Date().getTime()-86400000L && files[ i ].isDirectory() && !name.equals("global") ) {
                    if ( !CacheController.isLocalEntry(map, name)) {
                        remove(files[ i ].getAbsolutePath());
                        done++;
                    }
                }
                // Globale Files aelter als 10 Tage werden geloescht, alle werden gezaehlt.
                if ( files[ i ].isDirectory() && name.equals("global") ) {
                    long globalall = 0;
                    long globaldel = 0;
                    File[] globalfiles = files[ i ].listFiles();
                    for ( int j=0; globalfiles != null && j < globalfiles.length; j++ ) {
                        globalall++;
                        // 86400000L*10 is ten days in milliseconds. globaldel counts delete
                        // attempts, not confirmed deletions.
                        if ( globalfiles[ j ].lastModified() < new Date().getTime()-86400000L*10) {
                            globaldel++;
                            globalfiles[ j ].delete();
                        }
                    }
                    Log.i(TAG, "Loader global: "+globalall+"/"+globaldel);
                }

            }
            if ( done > 0 ) {
                Object[] all = map.keySet().toArray();
                for ( int i=0; all != null && i < all.length; i++ ) {
                    if ( all[ i ] instanceof String )
                    {
                        String key = (String)all[ i ];
                        // Each string key is logged with its first "lokal_".length() (6)
                        // characters cut off.
                        Log.i(TAG, "Loader lokal: "+key.substring("lokal_".length())+" "+(System.currentTimeMillis()-beg)+"ms");
                    }
                }
            }
            Log.i(TAG, "Loader done: "+zmax+" "+(System.currentTimeMillis()-beg)+"ms");
        }
    }

   /**
    * Rebuilds the edition's container name for today's date from its current container and date
    * string, changing ed in place. Returns true when that container directory does not exist yet
    * in the global cache.
    */
   private boolean needsUpdate(PublicationList.Edition ed) {
        boolean ret = false;
        String container = ed.getContainer(Globals.isTablet()?"iPad":"iPhone");
        String datum = ed.getSysDatumString();
        ed.setDate(new Date());  
        ed.buildContainer(container, datum);
        
        File cachePath = new File(Globals.getCacheGlobalPath()+File.separator+ed.getContainer(Globals.isTablet()?"iPad":"iPhone"));
        ret = !cachePath.exists();
        return ret;
    }
    
    /**
     * Downloads one edition into the global cache, keyed by its container rebuilt for the current
     * date. ready.txt marks a complete download: a directory with ready.txt is skipped, one
     * without it is filled again. Returns true only when every page was written without error.
     */
    private boolean update( PublicationList.Edition ed ) {
        boolean ret = false;
        long beg = System.currentTimeMillis();
        String container = ed.getContainer(Globals.isTablet()?"iPad":"iPhone");
        String datum = ed.getSysDatumString();
        ed.setDate(new Date());  
        // um den jeweils aktuellen edition.obj zu schreiben, wird das datum lokal auf "aktuell" gesetzt.  
        ed.buildContainer(container, datum);
        Log.i(TAG, "start: "+ed.container);
        // No separator is inserted between the global cache path and the container name.
        String cachepath = new String(Globals.getCacheGlobalPath()+ed.container+File.separator);
        if (  new File(cachepath).exists() && new File(cachepath+"ready.txt").exists()) {
            Log.i(TAG, ed.container+" bereits vorhanden. ignoring");
        }
        else {
            // erneut nur, wenn nicht fertig !
            try {
                new File(cachepath).mkdir();
                // page objekt laden...
                PageList pdfpages = DownloadService.readPages(loader.getContentUrl()+"/"+ed.container+"/");
                Log.i(TAG, "Pages: "+ed.container+" "+pdfpages.getPages().size()+":"+(System.currentTimeMillis()-beg)+"ms");
                // in den globalen cache legen...
                pdfpages.store(cachepath+"digiPaper.obj");
                // und die PDFs
                DownloadService.DownloadEntry entry = new DownloadService.DownloadEntry();
                // Pages are written into the same directory that holds digiPaper.obj; remove
                // relies on that file to recognise edition directories.
                long errors = DownloadService.writePages(loader.getContentUrl()+"/"+ed.container+"/", pdfpages, cachepath, true, entry);
                // edition.obj nach dem cache legen
                ed.store(Data.getInstance().getCacheDir()+"edition.obj");
                // ready file schreiben...
                if ( errors == 0 ) {
                    FileOutputStream out = new FileOutputStream(cachepath+"ready.txt");
                    out.write("".getBytes());
                    out.close();
                }
                ret = errors == 0 ? true : false;
                Log.i(TAG, "done: "+ed.container+" "+ret+" "+(System.currentTimeMillis()-beg)+"ms");
              }
            catch ( Throwable e  ) {
                Log.i(TAG, "store error: "+e.getMessage(), e);
            }
        }
        return ret;
    }   

    /**
     * Deletes an edition directory, but only if it contains digiPaper.obj. Only its direct
     * children are deleted before the directory itself, and File.delete does not remove a
     * directory that still has content.
     */
    private void remove( String dir ) {
        // wenn kein digiPaper.obj in einem Unterverzeichnis von cache, wird das Verzeichnis nicht geloescht
        // safety first ist oberstes Gebot...
        File cachePath = new File(dir+File.separator+"digiPaper.obj");
        if ( !cachePath.exists()) {
            Log.i(TAG, "delete: "+dir+" kein ePress Verzeichnis");
            return;
        }
        Log.i(TAG, "delete start: "+dir);
        File cacheDir = new File(dir);
        File[] files = cacheDir.listFiles();
        for ( int i=0; files != null && i < files.length; i++ ) {
            files[ i ].delete();
        }
        cacheDir.delete();
        Log.i(TAG, "delete done: "+dir);
    }



    
}

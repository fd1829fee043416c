/*
 * Archiv keeps saved newspaper pages and articles. Each save first inserts a row into a SQLite
 * table through MySQLiteHelper, then writes the content to "<id>.obj" and a scaled PNG screenshot
 * to "<id>.preview" in a "data" folder under the app's external files directory, so the row id
 * ties the row to its files. One lazily created instance is shared. createData needs open() first
 * because it uses the database field set there, while the store, delete and list methods pair open
 * with close themselves.
 */
package de.galvaza.android.digipaper.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Store Content for the margin-bin
 * Keeps the objects and a preview stored
 * keeps track of a Sqlite-DB
 */
public class Archiv {

	private SQLiteDatabase database;  
	private MySQLiteHelper dbHelper = null;


	
	/**
	 * The order here fixes the cursor indices that cursorToData reads: 0 id, 1 titel, 2 datum, 3
	 * data.
	 */
	private String[] allColumns = { 
			MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_TITEL,
			MySQLiteHelper.COLUMN_DATUM,
			MySQLiteHelper.COLUMN_DATA
	};

	/**
	 * Stays empty until the first getInstance call, and always ends with "/" so file names can be
	 * appended directly.
	 */
	private static String basedir = "";
	
	private static Archiv INSTANCE = null;
	
	private Archiv(Context context){
		dbHelper = new MySQLiteHelper(context);
		basedir = context.getExternalFilesDir(null).getAbsolutePath()+"/data/";
	}

	/**
	 * Only the context of the first call is used for the helper and the base directory; contexts
	 * passed later are ignored.
	 */
	public static Archiv getInstance(Context context){
		if ( INSTANCE == null) INSTANCE = new Archiv(context);
		return INSTANCE;
	}
	
	/**
	 * Store an object an its preview
	 * @param pub Object's collection in publication
	 * @param mPage Object's collection in page
	 * @param data The object to save
	 * @param content The displayed object
	 * @throws IOException
	 */
	public void store(PublicationList.Publication pub,PageList.Page mPage,Object data,View content) throws IOException{
		// Null data means the page's PDF file is copied; any non-null data is labelled
		// "page/text", even if it is not a String.
		String kind="page/pdf";		
		
		if (data!=null){
			kind="page/text";
		}
		
		// The row is inserted before any file is written because its generated id names the .obj
		// and .preview files; the database is closed again before the file work.
		open();
		// The title is an HTML fragment: the ident in bold, then the ressort, then "Seite" and the
		// page number, separated by <br>.
		Item item = createData(
						"<b>"+pub.getIdent()+"</b><br>"+
						mPage.getRessort()+"<br>"+
						"Seite "+mPage.getNummer(),
						Data.getInstance().getDatum().getDatumString(),
						kind);
		close();
		
		if (data==null){
			FileInputStream in=new FileInputStream(mPage.getPath());
			FileOutputStream out=new FileOutputStream(getBaseDir()+item.getId()+".obj");
			IOUtilities.copy(in, out);	
			in.close();out.close(); 
			
			System.out.println("stored: "+getBaseDir()+item.getId()+".obj");
		}
		else if (data instanceof String) {
			String mydata=(String)data;
			try{	
					  // If the stylesheet link is missing, the whole text is only printed, and the
					  // replace below leaves it unchanged.
					  if (mydata.indexOf("<link rel=\"stylesheet\" type=\"text/css\" href=\"digiBook.css\"/>")<0) System.out.println(mydata);
					  // The stylesheet is fetched through the loader's cache and inlined as a
					  // style block, so the stored page carries its own CSS; if fetching fails,
					  // the exception is caught and the text is stored with the link tag as it
					  // was.
					  String css=Data.getInstance().getLoader().getOrSendUrl(
							  Data.getInstance().getCacheDir()+File.separator+"digiBook.css", 
							  Data.getInstance().getLoader().getPageUrl()+"digiBook.css");
					  mydata=mydata.replace("<link rel=\"stylesheet\" type=\"text/css\" href=\"digiBook.css\"/>", "<style type=\"text/css\">\n"+css+"\n</style>\n");
					  System.out.println("stored digiBook.css: "+getBaseDir()+"digiBook.css "+css.length());
				  }
				  catch (Exception e) {
					  System.err.println("digiBook.css: "+Data.getInstance().getLoader().getPageUrl()+":"+e.getMessage());
				  } 
			
			
			FileOutputStream out=new FileOutputStream(getBaseDir()+item.getId()+".obj");
			// getBytes uses the platform default charset.
			out.write(mydata.getBytes());
			out.close(); 	
			
			System.out.println("stored data: "+getBaseDir()+" "+data);
		}
		else {
			// For other types a row and a preview are still created, but no .obj file is written.
			System.out.println("Store: missing Content: "+data.getClass());
		}
		
		// Starts the screenshot after the content file is written; the preview is produced
		// asynchronously, so it may not exist yet when store returns.
		new SingleScreenshotTask(content,getBaseDir()+item.getId()+".preview").start();		
	}
	
	
	/**
	 * Store an object an its preview
	 * @param pub Object's collection in publication
	 * @param mPage Object's collection in page
	 * @param mElem Object's collection in page
	 * @param data The object to save
	 * @param content The displayed object
	 * @throws IOException
	 */
	public void store(PublicationList.Publication pub,PageList.Page mPage,PageList.PageElem mElem,Object data,View content) throws IOException{
		// A Bitmap is stored as PNG with kind "article/image"; everything else is "article/text".
		String kind="article/text";		
		
		if (data instanceof Bitmap){
			kind="article/image";
		}
		
		open();
		Item item = createData(
						"<b>"+pub.getIdent()+"</b><br>"+
						mPage.getRessort()+"<br>"+
						"Seite "+mPage.getNummer()+"<br>"+
						(kind.equals("article/image")?"Bild":"Artikel"),
						Data.getInstance().getDatum().getDatumString(),
						kind);
		close();

		// The file is created before the type check, so data that is neither Bitmap nor String
		// leaves an empty .obj file.
		FileOutputStream out=new FileOutputStream(getBaseDir()+item.getId()+".obj");
		
		if (data instanceof Bitmap){
			((Bitmap)data).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		else if (data instanceof String) {
			String mydata=(String)data;
			try{	
					  if (mydata.indexOf("<link rel=\"stylesheet\" type=\"text/css\" href=\"digiBook.css\"/>")<0) System.out.println(mydata);
					  String css=Data.getInstance().getLoader().getOrSendUrl(
							  Data.getInstance().getCacheDir()+File.separator+"digiBook.css", 
							  Data.getInstance().getLoader().getPageUrl()+"digiBook.css");
					  mydata=mydata.replace("<link rel=\"stylesheet\" type=\"text/css\" href=\"digiBook.css\"/>", "<style type=\"text/css\">\n"+css+"\n</style>\n");
					  System.out.println("stored digiBook.css: "+getBaseDir()+"digiBook.css "+css.length());
				  }
				  catch (Exception e) {
					  System.err.println("digiBook.css: "+Data.getInstance().getLoader().getPageUrl()+":"+e.getMessage());
				  } 
			
			out.write(mydata.getBytes());
		}
		out.close();
		
		System.out.println("stored: "+getBaseDir()+item.getId()+".obj "+kind);
		
		new SingleScreenshotTask(content,getBaseDir()+item.getId()+".preview").start();		
	}
	
	
	/**
	 * Create a preview
	 * @param view content to draw
	 * @param target path of file
	 */
	public class SingleScreenshotTask extends AsyncTask<Void, Void, Bitmap> {
		View view;
		String path;
		Context context;
		String error="";
		/**
		 * Filled on the UI thread in onPreExecute and read by doInBackground; it stays null when
		 * the view had no size.
		 */
		Bitmap bitmap=null;
		
		public SingleScreenshotTask(View view,String target) {
		    this.view = view;
		    this.path=target;
		    // Kept as the application context so the task does not hold the activity's context.
		    this.context = view.getContext().getApplicationContext();
		}

		/**
		 * Executes the task from the UI thread, whatever thread store runs on.
		 */
		public void start() {
		    // AsyncTask.execute must run on the main thread, so posting to the main looper lets
		    // store be called from any thread.
		    new Handler(Looper.getMainLooper()).post(new Runnable() {
		        public void run() {
		            execute();
		        }
		    });
		}

		/**
		 * The view is measured and drawn on the UI thread; a view without a size gets no preview.
		 */
		@Override
		protected void onPreExecute() {
		    if (view.getWidth() > 0 && view.getHeight() > 0) {
		        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(bitmap);
		        view.draw(canvas);
		    }
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
		    if (bitmap == null)
		        return null;
		    
		    try {
		        saveBitmap(bitmap);
		    } catch (IOException e) {
		    	// The message is kept only in this field; the bitmap is still returned.
		    	error=e.getMessage();
		    }
		    
		    return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
		    super.onPostExecute(result);

		    
		}

		private void saveBitmap(Bitmap result) throws IOException {
		    
	    	    // The preview is always 150 px high, with the width scaled to keep the aspect
	    	    // ratio, e.g. 600x900 gives sc≈0.1667 and width 100. A very narrow source, such as
	    	    // 5x1000, truncates to 0, and the 200 px fallback is used instead.
	    	    float sc=150.0f/result.getHeight();
	    	    int width=(int)(result.getWidth()*sc); 
		        Bitmap ac= Bitmap.createScaledBitmap(
		        		result, 
		        		width>0?width:200, 
		        		150, 
		        		false);
		          
	    	  
	    	    FileOutputStream out =new  FileOutputStream(path);
	    	    ac.compress(Bitmap.CompressFormat.PNG, 100, out);
	    	    out.close();
		              
		              
		        System.out.println("stored: "+path+": "+width+":"+result.getWidth()+"x"+result.getHeight()+" "+new File(path).length()+"B");
		}   
	}
	
	/**
	 * Open the database for further operations
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// On first use getWritableDatabase runs onCreate, which creates the table.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Close the database
	 */
	public void close() {
		// Closing the helper closes the database; the field keeps the closed instance until the
		// next open().
		dbHelper.close();
	}

	
	/**
	 * Add a line to the DB for an object
	 * @param titel
	 * @param datum
	 * @param data
	 * @return the stored item
	 */
	public Item createData(String titel,String datum,String data) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_TITEL, titel);
		values.put(MySQLiteHelper.COLUMN_DATUM, datum);
		values.put(MySQLiteHelper.COLUMN_DATA, data);
		// The returned row id is used to read the row back, so the Item carries the id assigned by
		// autoincrement.
		long insertId = database.insert(MySQLiteHelper.TABLE_ARCHIV, null,
				values);
		Cursor cursor = database.query(MySQLiteHelper.TABLE_ARCHIV,
				allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Item newItem = cursorToData(cursor);
		cursor.close();
		return newItem;
	}

	/**
	 * Delete an object from the DB
	 * @param item
	 */
	public void deleteData(Item item) {
		// The method opens and closes the database itself, so callers must not wrap it in
		// open/close.
		long id = item.getId();
		open();
		try{
			System.out.println("Comment deleted with id: " + id);
			database.delete(MySQLiteHelper.TABLE_ARCHIV, MySQLiteHelper.COLUMN_ID
					+ " = " + id, null);
			
			// File deletions only report success as booleans that are logged; a missing preview or
			// object file does not throw.
			boolean prevdel=new File(getBaseDir()+id+".preview").delete();
			boolean sourcedel=new File(getBaseDir()+id+".obj").delete();
			System.out.println("deleted id: "+id+" :"+prevdel+" :"+sourcedel);
		}
		catch (Throwable T) {
			// Any failure is rethrown as SQLException with only the message kept, and finally
			// still closes the database.
			throw new SQLException(T.getMessage());
		}
		finally {
			close();
		}
	}

	/**
	 * Throws FileNotFoundException when no preview was written, for example because the view had
	 * no size; decodeStream returns null for data it cannot decode.
	 */
	public Bitmap getPreview(Item item) throws IOException {
		FileInputStream in=new FileInputStream(getBaseDir()+item.getId()+".preview");
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bm=BitmapFactory.decodeStream(in,null,bitmapOptions);
		in.close();
		return bm;
	}
	
	/**
	 * Only builds the path from the id; it does not check that the file exists.
	 */
	public String getItemPath(Item item) throws IOException {
		return getBaseDir()+item.getId()+".obj";
	}
	
	/**
	 * Read all items
	 * @return List of items
	 */
	public List<Item> getAllData() {
		open();
		List<Item> items = new ArrayList<Item>();

		try{
			// There is no ORDER BY, so the rows come back in the order SQLite returns them.
			Cursor cursor = database.query(MySQLiteHelper.TABLE_ARCHIV,
					allColumns, 
					null,
					null, 
					null, 
					null, 
					null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Item item = cursorToData(cursor);
				items.add(item);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
		}
		catch (Throwable T) {
			throw new SQLException(T.getMessage());
		}
		finally {
			close();
		}
		return items;
	}

	private Item cursorToData(Cursor cursor) {
		Item item = new Item();
		item.setId(cursor.getLong(0));
		item.setTitel(cursor.getString(1));
		item.setDatum(cursor.getString(2));
		item.setData(cursor.getString(3));
		return item;
	}

	
	/**
	 * mkdir creates only the last folder, under the external files directory, and its result is
	 * ignored.
	 */
	private String getBaseDir() {
		if (!new File(basedir).exists()){
			new File(basedir).mkdir();
			System.out.println("generated: "+basedir);
		}	
		return basedir;
	}

	
	/**
	 * Datastructure for an item
	 *
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		
		protected String titel;
		protected String datum;
		protected long id;
		/**
		 * Holds the kind string such as "page/pdf" or "article/image", and toString returns it.
		 */
		protected String data;

		public String getTitel() {
			return titel;
		}

		public void setTitel(String titel) {
			this.titel = titel;
		}

		public String getDatum() {
			return datum;
		}

		public void setDatum(String datum) {
			this.datum = datum;
		}
		
		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		
		@Override
		public String toString() {
			return data;
		}
	}
	

	
	/**
	 * Local DB
	 *
	 */
	public static class MySQLiteHelper extends SQLiteOpenHelper {

	  public static final String TABLE_ARCHIV = "Archiv";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_TITEL = "titel";
	  public static final String COLUMN_DATUM = "datum";
	  public static final String COLUMN_DATA = "data";

	  private static final String DATABASE_NAME = "Archiv.db";
	  
	  private static final int DATABASE_VERSION = 1;

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_ARCHIV + "(" + COLUMN_ID
	      + " integer primary key autoincrement, " + COLUMN_TITEL
	      + " text not null,"+COLUMN_DATUM+" text not null," + COLUMN_DATA
	      + " text null);";

	  public MySQLiteHelper(Context context) {
		  
	    // An absolute path is passed as the name, so the database file sits in the external files
	    // directory next to the "data" folder.
	    super(context, context.getExternalFilesDir(null).getAbsolutePath()+"/"+DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    // _id autoincrements; titel and datum must not be null, data may be.
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Only logs the message; no table is dropped or recreated.
	    Log.w(MySQLiteHelper.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	  }	  

	} 

}

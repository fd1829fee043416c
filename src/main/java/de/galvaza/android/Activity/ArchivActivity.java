/*
 * Lists the items held in the local archive with title, date and preview image, letting the user
 * open or delete each one. Loading is split over BaseActivity's hooks: NoDrawingExecute reads
 * every item from Archiv into mItems, and TaskDone binds whatever mItems then holds to a new
 * adapter and puts the count in the title. TaskStart is called from onCreate and again after each
 * delete, so the list is rebuilt whole rather than edited in place.
 */
package de.galvaza.android.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.util.Archiv;
import de.galvaza.android.digipaper.util.Globals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchivActivity extends BaseActivity {

	private static final int IntentKonfig = 1;
	private static final String TAG = "ArchivActivity";

	protected Handler mHandler = new Handler();

	protected ListView mList = null;

	/**
	 * Replaced as a whole by NoDrawingExecute; the adapter is handed this same list reference
	 * rather than a copy.
	 */
	private List<Archiv.Item> mItems = new ArrayList<Archiv.Item>();
	protected int errors = 0;

	/**
	 * Row for one archive entry, inflating archivitem into itself; title and date are parsed as
	 * HTML, a tap on either opens the entry, and the delete icon asks for confirmation.
	 */
	public class LocalEntryView extends LinearLayout {

		@SuppressWarnings("unused")
		private String url = "";

		private TextView mName;
		private TextView mNumber;
		private ImageView mPreview = null;
		private ImageView mDelete = null;

		private Archiv.Item mEntry = null;

		public LocalEntryView(Context context, final Archiv.Item entry) {

			super(context);
			this.setOrientation(VERTICAL);

			mEntry = entry;
			LayoutInflater li = LayoutInflater.from(context);

			li.inflate(R.layout.archivitem, this);

			mName = (TextView) findViewById(R.id.titel);
			mNumber = (TextView) findViewById(R.id.datum);
			mDelete = (ImageView) findViewById(R.id.delete);
			mPreview = (ImageView) findViewById(R.id.preview);

			mName.setText(Html.fromHtml(entry.getTitel()));
			mNumber.setText(Html.fromHtml(entry.getDatum()));

			// A missing preview leaves the image empty and only logs the entry id.
			try {
				mPreview.setImageBitmap(Archiv.getInstance(
						ArchivActivity.this).getPreview(entry));
			} catch (IOException e) {
				System.err.println("Preview not found: " + entry.getId());
			}

			mDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// Only errors raised while building and showing the dialog reach this
						// catch; the deletion itself runs later from the dialog's OK button.
						deleteItem(entry, LocalEntryView.this);
					} catch (Throwable e) {
						Toast.makeText(ArchivActivity.this,
								"Fehler: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();

					}
				}
			});

			mNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						startItem(mEntry);
					} catch (Throwable e) {
						Toast.makeText(ArchivActivity.this,
								"Fehler: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();

					}

				}
			});

			mName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						startItem(mEntry);
					} catch (Throwable e) {
						Toast.makeText(ArchivActivity.this,
								"Fehler: " + e.getMessage(), Toast.LENGTH_LONG)
								.show();

					}

				}
			});


			try {
				// Title width is two fifths of the display width in integer pixels, e.g. 1080 * 2
				// / 5 = 432; on failure the trace is printed and the layout width kept.
				mName.setWidth(Globals.getDisplay().widthPixels*2/5);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		public Archiv.Item getEntry() {
			return mEntry;
		}

		@SuppressLint("ResourceAsColor")
		public void markDeleted() {
			mName.setTextColor(R.color.darkgrey);
		}

		public void setNameText(String text) {
			this.mName.setText(text);
		}

		public void setNumberText(String text) {
			this.mNumber.setText(text);
		}

	}

	public class LocalAdapter extends BaseAdapter {

		private List<Archiv.Item> mItems = new ArrayList<Archiv.Item>();
		private Context mContext;

		public LocalAdapter(Context context, List<Archiv.Item> items) {
			super();
			mContext = context;
			mItems = items;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored, so each call builds a new row; a position past the end returns
		 * null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LocalEntryView ret = null;

			if (position >= mItems.size())
				return null;

			final Archiv.Item entry = mItems.get(position);

			ret = new LocalEntryView(mContext, entry);

			return ret;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dataauswahl);

		mList = (ListView) findViewById(R.id.listView1);
		setTitle("Archiv");

		TaskStart();

	}

    @Override
    public void onResume() {
        super.onResume();
        

     }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	
	/**
	 * Always returns true, so the options menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		PreferenceManager.getDefaultSharedPreferences(this);

		return true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean retvalue = super.onCreateOptionsMenu(menu);

        return retvalue;
	
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed=false;

        
        
        switch(item.getItemId()) {
            case android.R.id.home:
                Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                consumed=true;
            break;
            default:
            consumed=super.onOptionsItemSelected(item);

        }
        return consumed;
    }


	@Override
	protected void NoDrawingExecute() {
		// Reads every archived item; the list is only bound to the view later in TaskDone.
		mItems = Archiv.getInstance(this).getAllData();
		System.out.println("Archiv: " + mItems.size());
	}

	@Override
	protected void TaskDone(String ErrorMessage) {
		
		// A fresh adapter over mItems is set on each run, so the rows and count follow the latest
		// read; e.g. three items give the title Archiv (3).
		LocalAdapter adapter = new LocalAdapter(this, mItems);
		mList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		setTitle("Archiv (" + mItems.size() + ")");

		// Only a non-empty message is shown; null or empty means no error.
		if (ErrorMessage != null && ErrorMessage.length() > 0) {
			Toast.makeText(this, "Error: " + ErrorMessage, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Opens ArchivItemActivity with the item passed as the ITEM extra.
	 */
	public void startItem(Archiv.Item myItem) {
		Intent in = new Intent();
		in.setClass(this, ArchivItemActivity.class);
		in.setAction(android.content.Intent.ACTION_VIEW);
		in.putExtra("ITEM", myItem);
		startActivity(in);
	
	}
	
	/**
	 * Asks for confirmation first; only OK deletes the item through Archiv and reruns TaskStart to
	 * reload the whole list, while failures are shown as a toast and logged with the entry id and
	 * title. Cancel just closes the dialog.
	 */
	public void deleteItem(final Archiv.Item myItem, View arg1) {

		
		AlertDialog d = new AlertDialog.Builder(this).setIcon(
				android.R.drawable.ic_dialog_alert).setTitle(
				R.string.delete_alert_title).setPositiveButton(
				R.string.delete_alert_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						
						
						Log.w(TAG, "deleteItem: " + myItem.getId() + " ident: "+ myItem.getTitel()+ " ");

						try {

							Archiv.getInstance(ArchivActivity.this)
									.deleteData(myItem);
							TaskStart();

						

						} catch (Throwable e) {
							Toast.makeText(ArchivActivity.this,
									e.getMessage(), Toast.LENGTH_LONG).show();

							Log.e(TAG, 
									"deleteItem: " + myItem.getId() + " ident: "
										+ myItem.getTitel() + " ",
									e);

						}


					}

				}).setNegativeButton(R.string.delete_alert_Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}

				}).create();

		d.show();
		
		
	}

}

/*
 * A small framework for running work off the UI thread. Subclasses provide NoDrawingExecute, which
 * runs on an AsyncTask background thread, and TaskDone, which runs on the UI thread afterwards
 * with the last error message. TaskStart builds a ProgressTask that shows the spinning dialog from
 * getProgress before the work and dismisses it afterwards. The pausing flag is set in onPause and
 * is only used in log messages.
 */
package de.galvaza.android.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import de.galvaza.android.R;

/**
 * Simple Framework to do Work in the UI and in the Background
 * Class that extends UI Base needs Base Activity
 * 
 */

public abstract class BaseActivity 
extends Activity 
{
	
	private boolean pausing = false; 

	public class ProgressTask 
	extends AsyncTask<String, Void, Boolean> 
	{
		private Context context = null;
		private BaseActivity activity = null;
		private String lastError = "";
		private Dialog mDialog = null;
		
		public ProgressTask(BaseActivity activity) 
		{
			// The activity serves both as the Context for the dialog and as the owner whose hooks
			// are called.
			this.context = this.activity = activity;
			mDialog = getProgress(activity);
		}
	
		protected void onPreExecute()
		{
			try {
				if (mDialog != null)
					mDialog.show();
			} catch (Throwable e)
			{
				Log.e("tag", "error", e);
			} 
		}
		
		protected void onPostExecute(Boolean result) 
		{
			// Called even when doInBackground returned false. lastError stays "" on success and
			// can be null when the exception had no message.
			TaskDone(lastError);
			if (mDialog != null)
			try {
				// Dismissing can throw once the activity window is gone, so the error is caught
				// and logged together with the pausing flag.
				mDialog.dismiss();
				mDialog = null;
			} catch (Throwable e)
			{
				Log.i("tag", pausing+" "+e.getMessage());
			} 
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try
			{
				NoDrawingExecute();
			} catch (Throwable e)
			{
				lastError = e.getMessage();
				Log.e("tag", "error", e);
				return false;
			} 
			return true;
		}
		
		/**
		 * On cancellation only the dialog is closed; TaskDone is not called.
		 */
		protected void onCancelled(Boolean result) {
				if (mDialog != null)
				try {
					mDialog.dismiss();
					mDialog = null;
				} catch (Throwable e)
				{
					Log.i("tag", pausing+" "+e.getMessage());
				} 
			}
			
	}
	
	

	
	@SuppressLint("NewApi")
	protected synchronized void TaskStart()
	{
		// executeOnExecutor exists from API 11 on; the thread pool lets several tasks run side by
		// side instead of one after another.
		if (Build.VERSION.SDK_INT >= 11)
		{
			ProgressTask task = new ProgressTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else
		{
			ProgressTask task = new ProgressTask(this);
			task.execute();
		}		
	}
	
	

	/**
	 * get a progress object for this context
	 * @param context
	 * @return
	 */
	public static Dialog getProgress(Context context)
	{
		Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		alertDialog.setContentView(R.layout.progress);
		ImageView imgView = ((ImageView)alertDialog.findViewById(R.id.progressBar));
		if (imgView != null)
		{
	        // 0 to 3600 degrees is ten turns in 6000 ms, which is 600 ms per turn around the image
	        // centre.
	        RotateAnimation rotate = new RotateAnimation(0, 3600, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        rotate.setDuration(6000);
	        rotate.setRepeatCount(Animation.INFINITE); //Repeat animation indefinitely
	        imgView.startAnimation(rotate);
		} 
		alertDialog.getWindow().setGravity(Gravity.CENTER);
		// The transparent background leaves only the progress layout visible.
		alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	
		return alertDialog;
	}
	
	

	/**
	 * Code in this Method does not really belong into the main Thread
	 * This is called from another thread
	 */
	protected abstract void NoDrawingExecute();

	/**
	 * called after an Operation. on UI Thread.
	 * @param lastError
	 */
	protected abstract void TaskDone(String lastError);

	
	
	@Override
	protected void onPause() {
		// Set before super.onPause, so a dismiss failure logged afterwards shows that the activity
		// was pausing.
		pausing = true;
		super.onPause();
	}
}

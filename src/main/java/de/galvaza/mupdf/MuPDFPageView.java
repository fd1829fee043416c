/*
 * Renders page patches through the native MuPDFCore.drawPage. It uses the file path, position and
 * rectangle of mPage, not the path given to the constructor, which appears only in the cancel log.
 * Renders from all instances are serialised on the shared nativ lock, and none starts once the
 * view is terminating. A missing, empty or failed file leads to an error icon being added to the
 * view shortly afterwards, unless the view is terminating.
 */
package de.galvaza.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.ImageView;

import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.util.Log;

import java.io.File;
import java.io.IOException;

public class MuPDFPageView extends PageView{

	private final String mPdfPath;
	/**
	 * Lock object shared by every instance, so only one native render runs at a time.
	 */
	public static final String nativ = "nativ";

	public MuPDFPageView(Context c, String pdfPath, Point mParentSize) {
		super(c,mParentSize);
		mPdfPath = pdfPath;
	}

	public int hitLinkPage(float x, float y) {
		float scale = mSourceScale * getWidth() / (float) mSize.x;
		float docRelX = (x - getLeft()) / scale;
		float docRelY = (y - getTop()) / scale;

		return 0;
	}

	public static long mCount = 0;
	
	@Override
	protected void drawPage(Bitmap bm, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight) {

		String proc = String.valueOf(Thread.currentThread().getId());
		int page = mPage!=null?mPage.getPosition():0;
		String path = mPage!=null?mPage.getPath():"";
		// Without a page, an empty path is used, and it fails the existence check below.
		PageList.Rect rect = mPage!=null?mPage.getRect():new PageList.Rect();
		
		String pageInfo = new File(path).getName();
		try {
			if (!new File(path).exists()) {
				throw new IOException("not found");
			}
			if (new File(path).length()==0) {
				throw new IOException("empty");
			}
			synchronized (nativ) {
				// Checked inside the lock, so a render that waited behind another one still stops
				// once termination has started.
				if (mIsTerminating) {
					Log.i("PageView","PDF: "+path+" terminating");
					return;
				}
				mCount++;
				Log.i("PageView",proc+" "+page+" count: "+mCount+" PDF: "+pageInfo+" ("+sizeX+"x"+sizeY+") ("+rect.width+"x"+rect.height+") start...");
				if (!MuPDFCore.drawPage(bm, path, sizeX, sizeY,
						patchX, patchY, patchWidth, patchHeight)) {
					throw new IOException("PDF Error");
				}
				Log.i("PageView",proc+" "+page+" count: "+mCount+" PDF: "+pageInfo+" "+sizeX+"x"+sizeY+" done");
			}
		}catch(Throwable th) {
			if (actionHandler!=null && !mIsTerminating){
				// The error icon is posted through actionHandler 10 ms later rather than added
				// here.
				actionHandler.postDelayed(new Runnable() {
					public void run() {
						mErrorView = new ImageView(getContext());
						mErrorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						mErrorView.setImageResource(android.R.drawable.presence_offline);
						addView(mErrorView);
					}
				}, 10);
			}
			Log.e("PageView",proc+" "+page+" "+path+" "+th.getMessage());
		}
		mCount--;
	}

	@Override
	protected void onCancel() {
		Log.i("PageView","PDF: "+mPdfPath+" cancel");
		super.onCancel();
	}

	@Override
	protected LinkInfo[] getLinkInfo() {
		// No link areas are reported for this view.
		return null;
	}

	static private Bitmap mLinkBM = null;
	
	protected Bitmap getLinkBitmap() {
		Bitmap mLinkBM;
		// Decoded once and kept in the static field for all instances; the local variable shadows
		// that field.
		if (MuPDFPageView.mLinkBM!=null) {
			mLinkBM = MuPDFPageView.mLinkBM;
		}else {
			MuPDFPageView.mLinkBM = BitmapFactory.decodeResource(getResources(), R.drawable.www);
			mLinkBM = MuPDFPageView.mLinkBM;
		}
		return mLinkBM;
	}
}

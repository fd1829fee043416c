// Stand-in for the native mupdf renderer (test/start only): a Robolectric shadow of MuPDFCore's
// native methods that renders page 0 of the PDF file with Apache PDFBox.
package de.galvaza.stubs;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import de.galvaza.mupdf.MuPDFCore;

@Implements(MuPDFCore.class)
public class ShadowMuPDFCore {

	@Implementation
	protected static int countPages(String aFileName) {
		boolean interrupted = Thread.interrupted();
		try {
			PDDocument doc = Loader.loadPDF(new File(aFileName));
			try {
				return doc.getNumberOfPages();
			} finally {
				doc.close();
			}
		} catch (IOException e) {
			return 0;
		} finally {
			reinterrupt(interrupted);
		}
	}

	/** Media box of the page in points: {width, height}; {0, 0} if unreadable. */
	@Implementation
	protected static float[] getPageSize(String aFileName, int page) {
		boolean interrupted = Thread.interrupted();
		try {
			PDDocument doc = Loader.loadPDF(new File(aFileName));
			try {
				PDRectangle box = doc.getPage(page).getMediaBox();
				return new float[] { box.getWidth(), box.getHeight() };
			} finally {
				doc.close();
			}
		} catch (IOException e) {
			return new float[] { 0, 0 };
		} finally {
			reinterrupt(interrupted);
		}
	}

	/**
	 * Renders page 0 scaled to pageW x pageH and copies its rectangle (patchX, patchY, patchW,
	 * patchH) into the bitmap from (0,0); false if the file can't be read as PDF.
	 */
	@Implementation
	protected static boolean drawPage(Bitmap bitmap, String aFileName, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH) {
		// like the native code, a render is not stopped by an interrupt (AsyncTask.cancel(true))
		boolean interrupted = Thread.interrupted();
		try {
			PDDocument doc = Loader.loadPDF(new File(aFileName));
			try {
				int w = Math.min(patchW, bitmap.getWidth());
				int h = Math.min(patchH, bitmap.getHeight());
				PDRectangle box = doc.getPage(0).getMediaBox();
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				// PDFBox clears the page with the background colour (default black)
				g.setBackground(Color.WHITE);
				g.clearRect(0, 0, w, h);
				// only the patch of the scaled page is drawn
				g.translate(-patchX, -patchY);
				new PDFRenderer(doc).renderPageToGraphics(0, g, pageW / box.getWidth(), pageH / box.getHeight());
				g.dispose();
				bitmap.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
				return true;
			} finally {
				doc.close();
			}
		} catch (IOException e) {
			System.err.println("ShadowMuPDFCore: " + aFileName + " " + e.getMessage());
			return false;
		} finally {
			reinterrupt(interrupted);
		}
	}

	private static void reinterrupt(boolean interrupted) {
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}

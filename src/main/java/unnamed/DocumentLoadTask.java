/*
 * Opens the PDF of up to two pages on a background thread, then calls back to the page view on the
 * main thread. The background step returns the exception it caught, or null when every page
 * opened.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.reader.renderer.PageView;

import java.io.File;

/**
 * Opens the PDF files of the pages off the main thread, then hands the documents to the PageView,
 * or the error and the index of the page that failed (0 first, 1 second).
 */
public class DocumentLoadTask extends AsyncTask<Void, Void, Throwable> {

    public final Page firstPage, secondPage;
    public final PageView pageView;
    public final PdfiumCore pdfiumCore;
    /**
     * Filled in the background, then read in onPostExecute; a null page leaves its document null.
     */
    public PdfDocument firstDocument, secondDocument;
    public int failedIndex;

    public DocumentLoadTask(Page firstPage, Page secondPage, PageView pageView, PdfiumCore pdfiumCore) {
        this.firstPage = firstPage;
        this.secondPage = secondPage;
        this.pageView = pageView;
        this.pdfiumCore = pdfiumCore;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            // Set before each open so that, if that open throws, failedIndex names the page that
            // failed.
            failedIndex = 0;
            if (firstPage != null) firstDocument = open(firstPage);
            failedIndex = 1;
            if (secondPage != null) secondDocument = open(secondPage);
            return null;
        } catch (Exception e) {
            // The exception is returned, not thrown, so onPostExecute receives it and can report
            // it.
            return e;
        }
    }

    private PdfDocument open(Page page) throws Exception {
        return pdfiumCore.newDocument(ParcelFileDescriptor.open(new File(page.getPdfPath()), ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Override
    protected void onPostExecute(Throwable error) {
        if (error != null) {
            pageView.reportPageError(failedIndex, error);
        } else {
            // A document may be null here when its page was null.
            pageView.onDocumentsLoaded(firstDocument, secondDocument);
        }
    }
}

/*
 * Stands in for com.shockwave.pdfium.PdfDocument of the pdfium-android library, whose native
 * library can't load on the JVM. It holds the document that PDFBox opened for PdfiumCore.
 */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {

    PDDocument document;
    PDFRenderer renderer;
    ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument() {
    }
}

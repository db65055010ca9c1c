/*
 * Shows a PDF from a local path in a PDFView and tells a listener when the fragment leaves its
 * activity. setPdfUrl must be called before the view is created, because onCreateView reads
 * mPdfUrl once and passes it to fromFile, so a later call does not change the document shown.
 */
package com.evmetia.medinav3.shuttle.pdfviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetia.medinav3.R;
import com.pdfview.PDFView;

/**
 * This Fragment shows a PDF file using a PDFView control
 */
public class PdfViewerFragment extends Fragment {
    private CancelledPdfViewListener mCancelledPdfViewListener;

    private String mPdfUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);

        PDFView webViewer = (PDFView) view.findViewById(R.id.mainPdfView);

        webViewer.fromFile(mPdfUrl).show();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every detach is reported as a cancel, whether or not the PDF was read; with no listener
        // set, nothing is reported.
        if (mCancelledPdfViewListener != null) mCancelledPdfViewListener.onCancelled();
    }

    public void setPdfUrl(String mPdfUrl) {
        this.mPdfUrl = mPdfUrl;
    }

    public void setCancelledWebViewListener(CancelledPdfViewListener cancelledWebViewListener){
        this.mCancelledPdfViewListener = cancelledWebViewListener;
    }

    public interface CancelledPdfViewListener {
        void onCancelled();
    }
}

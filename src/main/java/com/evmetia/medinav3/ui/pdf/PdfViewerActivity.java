package com.evmetia.medinav3.ui.pdf;

import android.os.Bundle;

import com.evmetia.medinav3.favorites.ContainerActivity;
import com.evmetia.medinav3.favorites.EmptyParcelable;
import com.evmetia.medinav3.shuttle.pdfviewer.PdfViewerFragment;

/**
 * Shows the PDF file whose path is "pdfFile" in the Bundle under ContainerActivity.getBundleTag().
 */
public class PdfViewerActivity extends ContainerActivity<PdfViewerFragment, EmptyParcelable> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(getBundleTag());
        initializeFragment(PdfViewerFragment.class);
        // PdfViewerFragment reads no arguments; the path must be set before its view is created.
        getFragment().setPdfUrl(bundle.getString("pdfFile"));
    }
}

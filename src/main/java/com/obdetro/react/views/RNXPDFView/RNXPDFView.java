/*
 * Acts as a React Native view manager that creates a PDF viewer widget and loads a document
 * whenever the fileURL prop changes. setFileURL sorts the string by its prefix. Content and file
 * URIs and absolute paths are handed to the viewer as URIs on the calling thread, while http and
 * https addresses are opened as streams on a new background thread. Failures from any branch go to
 * onError, which logs them and, outside production, reports runtime exceptions to the React
 * context.
 */
package com.obdetro.react.views.RNXPDFView;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.a.c_2;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RNXPDFView extends SimpleViewManager<PDFView> implements OnErrorListener {
    private static final String CLASS_NAME = "RNXPDFView";
    private static final String CONTENT_RESOURCE = "(^content://.*)|(^file://.*)";
    private static final String HTTP_RESOURCE = "(^https://.*)|(^http://.*)";
    private static final String FILE_RESOURCE = "file:///";

    private final ReactApplicationContext mReactApplicationContext;

    public RNXPDFView(ReactApplicationContext context) {
        mReactApplicationContext = context;
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @Override
    protected PDFView createViewInstance(ThemedReactContext reactContext) {
        return new PDFView(reactContext, null);
    }

    @ReactProp(name = "fileURL")
    public void setFileURL(final PDFView pdfView, final String fileURL) {
        final String fileUrl = fileURL;
        Logger.info(CLASS_NAME, String.format("FileURL:%s", fileUrl));
        // Covers both a null prop and the empty string.
        if (TextUtils.isEmpty(fileUrl)) {
            onError(new RuntimeException("FileURL is empty!"));
        } else if (fileUrl.matches(CONTENT_RESOURCE)) {
            pdfView.fromUri(Uri.parse(fileUrl)).onError(this).a();
        } else if (fileUrl.startsWith("/")) {
            pdfView.fromUri(Uri.parse(FILE_RESOURCE + fileUrl)).onError(this).a();
        } else {
            // Remote documents are opened off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A string that matches none of the patterns still starts this thread, fails
                    // this check, and the thread ends without loading or reporting anything.
                    if (fileUrl.matches(HTTP_RESOURCE)) {
                        try {
                            final InputStream stream = new URL(fileUrl).openStream();
                            // The callback closes the network stream when it is invoked with a
                            // page number.
                            pdfView.fromStream(stream).a(new c_2() {
                                @Override
                                public void a(int page) {
                                    if (stream != null) {
                                        try {
                                            stream.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                }
                            }).onError(RNXPDFView.this).a();
                        } catch (Exception e) {
                            // Wrapping keeps the message but makes the error a RuntimeException,
                            // so onError forwards it to the React context outside production.
                            onError(new RuntimeException(e.getMessage()));
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onError(Throwable t) {
        Logger.info(CLASS_NAME, t.toString());
        // Only RuntimeExceptions are forwarded, and only when not in production; every other
        // throwable is just logged.
        if (!GlobalEnv.isProduct() && t instanceof RuntimeException) {
            mReactApplicationContext.handleException((RuntimeException) t);
        }
    }
}

// Stand-in for the PDF viewer library's PDFView (no registry serves the library). fromUri or
// fromStream gives a Configurator; its a() loads the document on a background thread: it reads
// the bytes, checks they start with "%PDF-" and counts the page objects ("/Type /Page", not
// "/Pages"), then reports on the main thread the page count to the load listener, or the failure
// (missing or unreadable file, not a PDF, no page) to the error listener. PdfRenderer is not used:
// it needs the platform's native PDF code, which does not run under Robolectric. The pages are not
// drawn.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.a.c_2;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile int mPageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(final Uri uri) {
        return new Configurator(true) {
            @Override
            InputStream open() throws IOException {
                if ("file".equals(uri.getScheme())) {
                    return new FileInputStream(uri.getPath());
                }
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                return in;
            }
        };
    }

    public Configurator fromStream(final InputStream stream) {
        return new Configurator(false) {
            @Override
            InputStream open() {
                return stream;
            }
        };
    }

    /** Counts the pages of a PDF document, or fails when the bytes are not one. */
    static int countPages(byte[] data) throws IOException {
        String text = new String(data, Charset.forName("ISO-8859-1"));
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF document");
        }
        int pages = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        if (pages == 0) {
            throw new IOException("The PDF document has no page");
        }
        return pages;
    }

    public abstract class Configurator {
        private final boolean mOwnsStream;
        private c_2 mOnLoad;
        private OnErrorListener mOnError;

        Configurator(boolean ownsStream) {
            mOwnsStream = ownsStream;
        }

        abstract InputStream open() throws IOException;

        public Configurator a(c_2 onLoad) {
            mOnLoad = onLoad;
            return this;
        }

        public Configurator onError(OnErrorListener onError) {
            mOnError = onError;
            return this;
        }

        /** Loads the document. */
        public void a() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final int pages = countPages(readAll());
                        mPageCount = pages;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                                if (mOnLoad != null) {
                                    mOnLoad.a(pages);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnError != null) {
                                    mOnError.onError(e);
                                }
                            }
                        });
                    }
                }
            }, "PDFView-load").start();
        }

        private byte[] readAll() throws IOException {
            InputStream in = open();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                // A stream given by the caller is left open for the caller to close.
                if (mOwnsStream) {
                    in.close();
                }
            }
        }
    }
}

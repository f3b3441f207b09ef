// Stand-in for the PDF viewer library's load-complete listener, under the shrunk name its caller
// uses (com.github.barteksc.pdfviewer.a.c_2): a(pageCount) is called once a document is loaded.
package com.github.barteksc.pdfviewer.a;

public interface c_2 {
    void a(int pageCount);
}

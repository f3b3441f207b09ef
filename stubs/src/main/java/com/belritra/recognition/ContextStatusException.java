// Stand-in for the Belritra barcode SDK's ContextStatusException: a status the recognition
// context reports (such as a refused licence key), carried as its message.
package com.belritra.recognition;

public class ContextStatusException extends Exception {

    public ContextStatusException(String message) {
        super(message);
    }
}

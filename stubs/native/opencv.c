/*
 * Stand-in for the opencv library that com.syletix.CodeDetector loads before its detector
 * library (beecode_adr). The Java side declares no native method for it, so it holds nothing.
 */

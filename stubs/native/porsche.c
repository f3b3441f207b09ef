/*
 * Stand-in for the library that com.obdetro.react.init.AppInitializer loads at start. The Java
 * side declares no native method for it (the encryption calls go through the Java stand-in
 * EncryptionUtil in stubs/src/main/java), so it holds nothing.
 */

/*
 * Stand-in for React Native's second bridge library (libreactnativejnifb), loaded with
 * libreactnativejni by ReactBridge.staticInit. The Java side reaches none of its natives before
 * the JS engine, so it holds nothing.
 */

/*
 * Stand-in for the C++ runtime library gnustl_shared that HttpDns loads before httpdns_adr.
 * The Java side declares no native method of its own for it, so it holds nothing.
 */

/* Stand-in for libwinpr3, libfreerdp3 and libfreerdp-client3, which can't be had here: RdpNative
 * only needs them to load; librdpwatch-jni.so (rdpwatch_jni.c) does the work. */
int rdpwatch_standin_library;

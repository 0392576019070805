/* Stand-in for GNU libiconv, which NativeActivity loads for the native engine. No registry serves
 * it as a shared library and the engine stand-in calls none of it, so this library is empty. */

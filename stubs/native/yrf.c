/* Stand-in for the native library yrf loaded by VideoDownloaderApplication: empty, it decodes nothing. */

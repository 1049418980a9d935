package com.elvovia.ad;

interface ByteCountListener {

    /**
     * The value is a running total of bytes read.
     */
    void onProgress(final long totalBytesRead);
}

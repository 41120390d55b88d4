/*
 * Connects to the media scanner on construction, asks it to scan the given file once connected,
 * and disconnects when that scan completes; a null MIME type lets the scanner infer it from the
 * file.
 */
package com.dravotor.mls;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
  private File file;
  private MediaScannerConnection msc;

  public MediaScanner(Context context, File file) {
    this.file = file;
    this.msc = new MediaScannerConnection(context, this);
    msc.connect();
  }

  @Override
  public void onMediaScannerConnected() {
    msc.scanFile(file.getAbsolutePath(), null);
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    msc.disconnect();
  }
}

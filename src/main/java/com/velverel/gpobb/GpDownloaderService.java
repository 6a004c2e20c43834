package com.velverel.gpobb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion-file downloader service.
 */
public class GpDownloaderService extends DownloaderService {
}

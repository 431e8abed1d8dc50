package com.brararia.sige;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The downloader's service shared by the games; each game names its alarm receiver.
 */
public abstract class CommonDownloaderService extends DownloaderService {
}

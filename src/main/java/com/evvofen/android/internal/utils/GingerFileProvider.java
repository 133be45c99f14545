package com.evvofen.android.internal.utils;

import android.support.v4.content.FileProvider;

/**
 * Shares the files the keyboard makes (GIFs, stickers, theme images) with other apps by content
 * Uri, under the authority UriFromFileProvider.FILE_PROVIDER_DOMAIN (R.xml.file_provider_paths).
 */
public class GingerFileProvider extends FileProvider {
}

/*
 * Declares the SDK's disk operations, each of which reports its outcome through its return value.
 * Saves, checks and setup give a LoadResult. Reads give a Result carrying the stored string, the
 * parsed ad responses, or an open stream on a cached file. Entries are addressed by CachedFile, by
 * Ad, or by name.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdResponse;
import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdLoadTimeStore;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;

/**
 * The SDK's on-disk store: configs, ad responses, load-time data and the cached resource files.
 */
interface AdFileStore {
    LoadResult saveUserConfig(DeliveryConfig userConfig);

    LoadResult saveResponse(Ad ad);

    LoadResult saveMutableMetaData(AdLoadTimeStore metaData);

    /**
     * Reports the stored size, path and completeness of the file into it.
     */
    LoadResult loadAdFile(CachedFile cachedFile);

    LoadResult saveMediaConfig(MediaConfig mediaConfig);

    void deleteEntry(String name);

    Result<FileOutputStream> openAppendStream(CachedFile cachedFile);

    void deleteResponse(Ad ad);

    Result<FileInputStream> openInputStream(CachedFile cachedFile);

    Collection<String> listCachedNames();

    LoadResult checkSdkVersion();

    LoadResult markSuccess(CachedFile file);

    Result<String> readMediaConfig();

    Result<String> readUserConfig();

    Result<String> readMutableMetaData();

    Result<AdResponse> loadResponses();

    LoadResult createCacheDir();
}

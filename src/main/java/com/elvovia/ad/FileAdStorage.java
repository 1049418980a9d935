/*
 * Reads and writes the SDK's on-disk state: user, media and metadata config text, one JSON file
 * per ad response, and downloaded cached files. Config and response saves delete the old entry and
 * then go through writeAndMark, which syncs the data before adding the marker, so an interrupted
 * save leaves an entry that readers skip. Cached files are instead appended to through
 * openAppendStream and completed later with markSuccess. checkSdkVersion wipes the folder, except
 * the user config, when the stored version differs. createCacheDir is the only method that makes
 * the folder.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import com.elvovia.ad.internal.CachedFile;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.AdResponse;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdLoadTimeStore;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;

/**
 * Keeps SDK files in a "com.elvovia.ad" folder under the app's files directory. An entry counts
 * as complete only when both the file and an empty "<name>_SUCCESS" marker exist. Readers treat
 * anything else as absent.
 */
class FileAdStorage implements AdFileStore {
    /**
     * Used only by loadResponses to turn stored JSON back into Ad objects.
     */
    private final AdParser adParser;

    @Override
    public final LoadResult saveUserConfig(@NonNull DeliveryConfig userConfig) {
        removeEntry("user_config.txt");
        return writeAndMark(userConfig.toString().getBytes(), "user_config.txt");
    }

    @Override
    public final LoadResult saveResponse(Ad ad) {
        removeEntry(responseFileName(ad.id));
        return writeAndMark(ad.json.getBytes(), responseFileName(ad.id));
    }

    @Override
    public final LoadResult saveMutableMetaData(AdLoadTimeStore metaData) {
        removeEntry("ad_mutable_meta_data.csv");
        return writeAndMark(metaData.toString().getBytes(), "ad_mutable_meta_data.csv");
    }

    @Override
    public final LoadResult loadAdFile(CachedFile cachedFile) {
        File file = fileFor(cachedFile.getName());
        FileInputStream fin = null;
        int size;
        try {
            fin = new FileInputStream(file);
            size = (int) fin.getChannel().size();
            byte[] b = new byte[size];
            fin.read(b);
        } catch (FileNotFoundException e) {
            cachedFile.reportLoaded(null, false, 0);
            return LoadResult.success();
        } catch (IOException e) {
            cachedFile.setError(ErrorCode.STORAGE_ERROR);
            return LoadResult.failure(ErrorCode.STORAGE_ERROR);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    return LoadResult.failure(ErrorCode.STORAGE_ERROR);
                }
            }
        }
        // A partial file without a marker still reports its path and size, with isFullyLoaded
        // false.
        boolean isFullyLoaded = new File(file.getAbsoluteFile() + "_SUCCESS").exists();
        cachedFile.reportLoaded(file.getAbsolutePath(), isFullyLoaded, size);
        return LoadResult.success();
    }

    @Override
    public final LoadResult saveMediaConfig(MediaConfig mediaConfig) {
        removeEntry("media_config.json");
        return writeAndMark(mediaConfig.json.getBytes(), "media_config.json");
    }

    @Override
    public final void deleteEntry(String name) {
        fileFor(name + "_SUCCESS").delete();
        fileFor(name).delete();
    }

    @Override
    public final Result<FileOutputStream> openAppendStream(CachedFile cachedFile) {
        final File file = fileFor(cachedFile.getName());
        try {
            FileOutputStream fout = new FileOutputStream(file, true);
            cachedFile.reportOpened(file.getAbsolutePath());
            return Result.createSuccess(fout);
        } catch (FileNotFoundException e) {
            return Result.createError(ErrorCode.STORAGE_FILE_NOT_FOUND_ERROR);
        }
    }

    @Override
    public final void deleteResponse(Ad ad) {
        removeEntry(responseFileName(ad.id));
    }

    @Override
    public final Result<FileInputStream> openInputStream(CachedFile cachedFile) {
        final File file = fileFor(cachedFile.getName());
        try {
            FileInputStream fin = new FileInputStream(file);
            return Result.createSuccess(fin);
        } catch (FileNotFoundException e) {
            return Result.createError(ErrorCode.STORAGE_FILE_NOT_FOUND_ERROR);
        }
    }

    @Override
    public final Collection<String> listCachedNames() {
        final String[] names =
                cacheDir()
                        .list(
                                new FilenameFilter() {

                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        return
                                                !(filename.equals("sdk.version") ||
                                                        filename.endsWith("response.json") ||
                                                        filename.equals("media_config.json") ||
                                                        filename.equals("user_config.txt") ||
                                                        filename.equals("media_user_attribute.txt") ||
                                                        filename.equals("ad_mutable_meta_data.csv") ||
                                                        filename.endsWith("_SUCCESS") ||
                                                        filename.startsWith("pres."));
                                    }
                                });
        return Arrays.asList(names);
    }

    @Override
    public final LoadResult checkSdkVersion() {
        Result<byte[]> b = readFile("sdk.version");
        // The stored version is trimmed before comparing, so a trailing newline still matches.
        if (b.success && new String(b.value).trim().equals("20190516")) {
            return LoadResult.success();
        }

        // On version mismatch, remove all files in the storage directory except the user config.
        for (File f : cacheDir().listFiles()) {
            if (f.getName().equals("user_config.txt")
                    || f.getName().equals("user_config.txt_SUCCESS")) {
                // Keep the user config.
                continue;
            }
            if (!f.delete()) {
                return LoadResult.failure(ErrorCode.STORAGE_ERROR);
            }
        }
        // Written only after the wipe succeeds; a failed write leaves no version file and so
        // triggers another wipe next time.
        return writeAndMark("20190516".getBytes(), "sdk.version");
    }

    @Override
    public final LoadResult markSuccess(CachedFile file) {
        final String name = file.getName();
        final LoadResult result = writeFile(new byte[0], name + "_SUCCESS");
        if (!result.success) {
            return result;
        }
        return LoadResult.success();
    }

    @Override
    public final Result<String> readMediaConfig() {
        // An absent or unmarked config gives a successful empty result, which is distinct from a
        // read failure that returns the error.
        if (!entryExists("media_config.json")) {
            return Result.createSuccess("");
        }
        Result<byte[]> b = readFile("media_config.json");
        if (!b.success) {
            return Result.createError(b.error);
        }
        return Result.createSuccess(new String(b.value));
    }

    @Override
    public final Result<String> readUserConfig() {
        if (!entryExists("user_config.txt")) {
            return Result.createSuccess("");
        }
        Result<byte[]> b = readFile("user_config.txt");
        if (!b.success) {
            return Result.createError(b.error);
        }
        return Result.createSuccess(new String(b.value));
    }

    @Override
    public final Result<String> readMutableMetaData() {
        if (!entryExists("ad_mutable_meta_data.csv")) {
            return Result.createSuccess("");
        }
        Result<byte[]> b = readFile("ad_mutable_meta_data.csv");
        if (!b.success) {
            return Result.createError(b.error);
        }
        return Result.createSuccess(new String(b.value));
    }

    @Override
    public final Result<AdResponse> loadResponses() {
        AdResponse responses = new AdResponse();
        responses.ads = new ArrayList<>();

        File[] files = cacheDir().listFiles();
        for (File f : files) {
            String filename = f.getName();
            if (!filename.endsWith("response.json")) {
                continue;
            }
            Result<byte[]> b = readFile(filename);
            if (!b.success) {
                // file read error: delete the corresponding files.
                removeEntry(filename);
                continue;
            }

            try {
                final Ad ad = adParser.parseAd(new String(b.value));
                responses.ads.add(ad);
            } catch (JSONException | AdException e) {
                removeEntry(filename);
            }
        }
        return Result.createSuccess(responses);
    }

    /**
     * Writes the data, then the empty marker; if either step fails, both files are removed so no
     * half-written entry survives. Example: the data is written, the marker write fails, the entry
     * is removed and the marker's failure is returned.
     */
    private LoadResult writeAndMark(byte[] data, String name) {
        final LoadResult res = writeFile(data, name);
        if (!res.success) {
            removeEntry(name);
            return res;
        }
        final LoadResult result = writeFile(new byte[0], name + "_SUCCESS");
        if (!result.success) {
            removeEntry(name);
            return result;
        }
        return LoadResult.success();
    }
    private final Context context;

    FileAdStorage(Context context, AdParser adParser) {
        this.context = context;
        this.adParser = adParser;
    }

    private LoadResult writeFile(byte[] data, String name) {
        FileOutputStream fout = null;
        try {
            File f = fileFor(name);
            fout = new FileOutputStream(f);
            fout.write(data);
            // Readable by the owner only; failing to set this returns before flush and sync, and
            // finally still closes the stream.
            if (!f.setReadable(true, true)) {
                return LoadResult.failure(ErrorCode.STORAGE_ERROR);
            }
            fout.flush();
            // Sync puts the data on disk before writeAndMark writes the marker, so the marker
            // follows durable data.
            fout.getFD().sync();
            return LoadResult.success();
        } catch (IOException e) {
            return LoadResult.failure(ErrorCode.STORAGE_ERROR);
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                return LoadResult.failure(ErrorCode.STORAGE_ERROR);
            }
        }
    }

    private static String responseFileName(String adId) {
        return adId + ".response.json";
    }

    private Result<byte[]> readFile(String name) {
        FileInputStream fin = null;
        try {
            // An entry missing either its marker or its file is treated as absent, and whatever
            // half remains is deleted.
            if (!entryExists(name)) {
                removeEntry(name);
                return Result.createError(ErrorCode.STORAGE_ERROR);
            }
            fin = new FileInputStream(fileFor(name));
            byte[] b = new byte[(int) fin.getChannel().size()];
            fin.read(b);
            return Result.createSuccess(b);
        } catch (IOException e) {
            return Result.createError(ErrorCode.STORAGE_ERROR);
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                return Result.createError(ErrorCode.STORAGE_ERROR);
            }
        }
    }

    private void removeEntry(String name) {
        fileFor(name + "_SUCCESS").delete();
        fileFor(name).delete();
    }

    private boolean entryExists(String name) {
        return fileFor(name + "_SUCCESS").exists() && fileFor(name).exists();
    }

    private File fileFor(String name) {
        return new File(cacheDir(), name);
    }

    private static final String TAG = "com.elvovia.ad.ai";

    private File cacheDir() {
        return new File(context.getFilesDir(), "com.elvovia.ad");
    }

    @Override
    public final LoadResult createCacheDir() {
        File dir = cacheDir();
        if (dir.exists()) {
            return LoadResult.success();
        }
        if (!dir.mkdirs()) {
            return LoadResult.failure(ErrorCode.STORAGE_ERROR);
        }
        // Readable and executable by all users, writable only by the owner.
        if (!dir.setReadable(true, false)) {
            return LoadResult.failure(ErrorCode.STORAGE_ERROR);
        }
        if (!dir.setWritable(true, true)) {
            return LoadResult.failure(ErrorCode.STORAGE_ERROR);
        }
        if (!dir.setExecutable(true, false)) {
            return LoadResult.failure(ErrorCode.STORAGE_ERROR);
        }
        return LoadResult.success();
    }
}
